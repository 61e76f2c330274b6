/*
 * Read-only holder for the user's groups; there are only getters. One domain string serves the
 * image path of every group entry in data.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Groups of the user; images are paths under domain.
 */
public class GroupsResult extends BaseResult {
    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One group: its id and name, the uid of its creator and a relative image path that needs the
     * outer domain.
     */
    public static class DataBean {
        private String create_uid;
        private String group_id;
        private String group_name;
        private String image;

        public String getCreate_uid() {
            return create_uid;
        }

        public String getGroup_id() {
            return group_id;
        }

        public String getGroup_name() {
            return group_name;
        }

        public String getImage() {
            return image;
        }
    }
}
