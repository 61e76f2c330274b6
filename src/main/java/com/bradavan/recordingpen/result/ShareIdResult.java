package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Ids of the sound files shared with the user.
 */
public class ShareIdResult extends BaseResult {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    /**
     * One entry per shared sound file, carrying only its id.
     */
    public static class DataBean {
        private String sound_file_id;

        public String getSound_file_id() {
            return sound_file_id;
        }
    }
}
