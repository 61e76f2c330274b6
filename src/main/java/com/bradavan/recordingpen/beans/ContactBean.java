/*
 * Carries the same six contact fields as AddressBean plus a name, all as strings. The
 * seven-argument constructor is its only constructor, so each instance starts with every field
 * given, though setters can change any of them later.
 */
package com.bradavan.recordingpen.beans;

public class ContactBean {
    private String mobile;
    private String is_register;
    private String is_invited;
    private String is_friend;
    private String match_uid;
    private String match_nickname;

    /**
     * Arguments follow field order with name last; since all are String, swapping two of them
     * still compiles without warning.
     */
    public ContactBean(String mobile, String is_register, String is_invited, String is_friend, String match_uid, String match_nickname, String name) {
        this.mobile = mobile;
        this.is_register = is_register;
        this.is_invited = is_invited;
        this.is_friend = is_friend;
        this.match_uid = match_uid;
        this.match_nickname = match_nickname;
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getIs_register() {
        return is_register;
    }

    public void setIs_register(String is_register) {
        this.is_register = is_register;
    }

    public String getIs_invited() {
        return is_invited;
    }

    public void setIs_invited(String is_invited) {
        this.is_invited = is_invited;
    }

    public String getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(String is_friend) {
        this.is_friend = is_friend;
    }

    public String getMatch_uid() {
        return match_uid;
    }

    public void setMatch_uid(String match_uid) {
        this.match_uid = match_uid;
    }

    public String getMatch_nickname() {
        return match_nickname;
    }

    public void setMatch_nickname(String match_nickname) {
        this.match_nickname = match_nickname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Declared after the methods but still set by the constructor, because a field's position in
     * the class body does not affect constructor assignment.
     */
    private String name;
}
