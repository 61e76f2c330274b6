/*
 * Carries the details of a single group as one data object. It holds the name, id, image address
 * and creator uid, all read-only strings.
 */
package com.bradavan.recordingpen.result;

/**
 * Details of one group; image is a full address.
 */
public class GroupResult extends BaseResult {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String group_name;
        private String id;
        private String image;
        /**
         * The creator's uid; comparing it with the current user's uid tells whether that user
         * created the group.
         */
        private String create_uid;

        public String getGroup_name() {
            return group_name;
        }

        public String getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getCreate_uid() {
            return create_uid;
        }
    }
}
