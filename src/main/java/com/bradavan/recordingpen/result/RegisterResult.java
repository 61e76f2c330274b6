/*
 * Read-only login or registration answer whose data object carries the user id, a token and a
 * numeric time.
 */
package com.bradavan.recordingpen.result;

/**
 * Login and register answer.
 */
public class RegisterResult extends BaseResult {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String uid;
        private String token;
        /**
         * Kept as a long, unlike the string fields; its unit is not fixed by this code.
         */
        private long time;

        public String getUid() {
            return uid;
        }

        public String getToken() {
            return token;
        }

        public long getTime() {
            return time;
        }
    }
}
