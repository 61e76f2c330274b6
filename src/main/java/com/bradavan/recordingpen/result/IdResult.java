package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Ids of the sound files of an album.
 */
public class IdResult extends BaseResult {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One entry per sound file; only the id is carried.
     */
    public static class DataBean {
        private String id;

        public String getId() {
            return id;
        }
    }
}
