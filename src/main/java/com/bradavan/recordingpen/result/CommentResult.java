/*
 * Carries one page of comments on a sound file. Each entry holds the text, the time, the author's
 * nickname and a relative image path. The image path is meant to be joined with the top-level
 * domain.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Page of comments on a sound file; images are paths under domain.
 */
public class CommentResult extends BaseResult {
    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String content;
        /**
         * The time is kept as the raw string received; parsing or formatting is left to the
         * display code.
         */
        private String ctime;
        private String image;
        private String nickname;

        public String getContent() {
            return content;
        }

        public String getCtime() {
            return ctime;
        }

        public String getImage() {
            return image;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
