/*
 * Read-only profile answer whose single data object holds the user's editable profile fields, all
 * kept as strings.
 */
package com.bradavan.recordingpen.result;

/**
 * Profile of the user.
 */
public class UserResult extends BaseResult {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * The profile; sex is "1" for male.
     */
    public static class DataBean {
        /**
         * Birthday text as sent; no date format is parsed here.
         */
        private String birthday;
        private String contact_email;
        private String contact_mobile;
        private String image;
        private String nickname;
        /**
         * Compared as a string, not an int.
         */
        private String sex;

        public String getBirthday() {
            return birthday;
        }

        public String getContact_email() {
            return contact_email;
        }

        public String getContact_mobile() {
            return contact_mobile;
        }

        public String getImage() {
            return image;
        }

        public String getNickname() {
            return nickname;
        }

        public String getSex() {
            return sex;
        }
    }
}
