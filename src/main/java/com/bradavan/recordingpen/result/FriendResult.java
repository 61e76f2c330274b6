/*
 * Carries the user's friends. Each entry holds a uid, a nickname and a relative image path to be
 * joined with domain, all read-only strings.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Friends of the user; images are paths under domain.
 */
public class FriendResult extends BaseResult {
    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String image;
        private String nickname;
        /**
         * The friend's user id; it is the key for any follow-up request about that friend.
         */
        private String uid;

        public String getImage() {
            return image;
        }

        public String getNickname() {
            return nickname;
        }

        public String getUid() {
            return uid;
        }
    }
}
