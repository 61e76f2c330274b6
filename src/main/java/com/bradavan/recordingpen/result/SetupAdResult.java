package com.bradavan.recordingpen.result;

import java.util.List;

/**
 * Ads shown on the setup screen; images are paths under domain.
 */
public class SetupAdResult extends BaseResult {
    private String domain;
    private List<DataBean> data;

    public String getDomain() {
        return domain;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Each ad carries only its image path; the full address also needs domain.
     */
    public static class DataBean {
        private String image;

        public String getImage() {
            return image;
        }
    }
}
