/*
 * Holds one address-book entry: a mobile number, three status flags, and the matched user's id and
 * nickname. All six are strings with plain getters and setters and no checks on their values.
 */
package com.bradavan.recordingpen.beans;

public class AddressBean {

  private String mobile;
  /**
   * The flags are strings, not booleans, so they hold whatever text is supplied and nothing here
   * interprets them.
   */
  private String is_register;
  private String is_invited;
  private String is_friend;
  private String match_uid;
  private String match_nickname;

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

  /**
   * Lists all six fields with values in single quotes; a null field prints as null inside the
   * quotes.
   */
  @Override public String toString() {
    return "AddressBean{" +
        "mobile='" + mobile + '\'' +
        ", is_register='" + is_register + '\'' +
        ", is_invited='" + is_invited + '\'' +
        ", is_friend='" + is_friend + '\'' +
        ", match_uid='" + match_uid + '\'' +
        ", match_nickname='" + match_nickname + '\'' +
        '}';
  }
}
