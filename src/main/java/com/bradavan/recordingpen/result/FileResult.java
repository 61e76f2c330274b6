/*
 * Carries one page of an album's sound files. Each entry holds an id, a name, a creation time, a
 * url and a size, all as strings read through getters.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Page of sound files of an album.
 */
public class FileResult extends BaseResult {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One sound file; size in bytes.
     */
    public static class DataBean {
        private String ctime;
        private String full_name;
        private String id;
        /**
         * A byte count kept as text; for example "2048" has to be parsed before it can be shown as
         * 2 KB.
         */
        private String size;
        private String url;

        public String getCtime() {
            return ctime;
        }

        public String getFull_name() {
            return full_name;
        }

        public String getId() {
            return id;
        }

        public String getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }
    }
}
