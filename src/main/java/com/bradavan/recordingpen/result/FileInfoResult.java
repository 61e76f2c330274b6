/*
 * Carries the details of a single sound file as one data object rather than a list. It holds the
 * name, the comment count, the collect flag, the play url, the album type and the uploader's uid,
 * all as strings.
 */
package com.bradavan.recordingpen.result;

/**
 * Details of one sound file.
 */
public class FileInfoResult extends BaseResult {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * The file; is_collect is "0" or "1".
     */
    public static class DataBean {
        private String full_name;
        /**
         * A count kept as a string; it must be parsed before doing any arithmetic, for example
         * when adding one after a new comment.
         */
        private String comment_total;
        /**
         * A string flag, so a check such as "1".equals(is_collect) is needed rather than a boolean
         * test.
         */
        private String is_collect;
        private String url;
        private String album_type;
        private String file_uid;

        public String getFull_name() {
            return full_name;
        }

        public String getComment_total() {
            return comment_total;
        }

        public String getIs_collect() {
            return is_collect;
        }

        public String getUrl() {
            return url;
        }

        public String getAlbum_type() {
            return album_type;
        }

        public String getFile_uid() {
            return file_uid;
        }
    }
}
