/*
 * Carries the current user's album list for display. domain is a separate top-level field, and
 * each album entry keeps a relative image path to be joined with it. All fields are read-only
 * through getters.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Albums of the current user; images are paths under domain.
 */
public class AlumResult extends BaseResult {
    /**
     * Read from the answer's top level and shared by every entry in data.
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
     * One album.
     */
    public static class DataBean {
        /**
         * Ids are kept as strings as received, even where they look numeric.
         */
        private String id;
        private String image;
        private String title;

        public String getId() {
            return id;
        }

        public String getImage() {
            return image;
        }

        public String getTitle() {
            return title;
        }
    }
}
