/*
 * Carries one page of the user's collected sound files. Each entry pairs a file id with its full
 * name, and both are read-only strings.
 */
package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Page of the user's collected sound files.
 */
public class CollectResult extends BaseResult {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        /**
         * The sound file's id as a string; it is the value used to match a collected file.
         */
        private String sound_file_id;
        private String full_name;

        public String getSound_file_id() {
            return sound_file_id;
        }

        public String getFull_name() {
            return full_name;
        }
    }
}
