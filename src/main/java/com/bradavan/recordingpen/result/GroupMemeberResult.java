/*
 * Carries a group's members together with a total. Each entry has a nickname used inside the group
 * and a relative image path, to be joined with domain.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Members of a group and their count; images are paths under domain.
 */
public class GroupMemeberResult extends BaseResult {
    private String domain;
    /**
     * A separate string field from the answer, not derived from the length of data, so the two may
     * differ.
     */
    private String member_total;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public String getMember_total() {
        return member_total;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String group_nickname;
        private String image;

        public String getGroup_nickname() {
            return group_nickname;
        }

        public String getImage() {
            return image;
        }
    }
}
