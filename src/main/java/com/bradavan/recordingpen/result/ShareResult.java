/*
 * Read-only list of sound files shared with the user. The single domain is combined with each
 * entry's image path.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Sound files friends shared with the user; images are paths under domain.
 */
public class ShareResult extends BaseResult {
    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One shared file: ctime and the sharer's nickname come from the server as strings, with the
     * file name and sound file id alongside.
     */
    public static class DataBean {
        private String ctime;
        private String full_name;
        private String image;
        private String nickname;
        private String sound_file_id;

        public String getCtime() {
            return ctime;
        }

        public String getFull_name() {
            return full_name;
        }

        public String getImage() {
            return image;
        }

        public String getNickname() {
            return nickname;
        }

        public String getSound_file_id() {
            return sound_file_id;
        }
    }
}
