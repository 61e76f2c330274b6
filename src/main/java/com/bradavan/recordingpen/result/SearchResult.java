/*
 * Read-only holder for a single user match; data is one object, not a list.
 */
package com.bradavan.recordingpen.result;

/**
 * The user found by a search.
 */
public class SearchResult extends BaseResult {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * Found user: display nickname, login username, image and the uid that identifies the user in
     * other calls.
     */
    public static class DataBean {
        private String nickname;
        private String username;
        private String image;
        private String uid;

        public String getNickname() {
            return nickname;
        }

        public String getUsername() {
            return username;
        }

        public String getImage() {
            return image;
        }

        public String getUid() {
            return uid;
        }
    }
}
