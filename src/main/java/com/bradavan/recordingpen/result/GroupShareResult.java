/*
 * Read-only holder for one server answer that lists shared sound files. Only getters exist, so
 * nothing here sets the fields. The single domain on the outer object applies to every entry in
 * data.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Sound files shared in a group; images are paths under domain.
 */
public class GroupShareResult extends BaseResult {
    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One shared sound file: who shared it, their nickname in the group, a relative image path and
     * the sound file id.
     */
    public static class DataBean {
        private String full_name;
        private String group_nickname;
        private String image;
        private String sound_file_id;

        public String getFull_name() {
            return full_name;
        }

        public String getGroup_nickname() {
            return group_nickname;
        }

        public String getImage() {
            return image;
        }

        public String getSound_file_id() {
            return sound_file_id;
        }
    }
}
