/*
 * Carries the join applications of a group. Each entry holds an id, a nickname and a status code
 * kept as a string. All fields are read-only through getters.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Join applications of a group.
 */
public class ApplyResult extends BaseResult {
    /**
     * Kept from the answer, although no entry here has an image field to join with it.
     */
    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One application; type "1" pending, "2" agreed, "3" refused.
     */
    public static class DataBean {
        private String id;
        private String nickname;
        /**
         * Compare as a string, for example type.equals("2"), since it is not parsed into a number.
         */
        private String type;

        public String getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getType() {
            return type;
        }
    }
}
