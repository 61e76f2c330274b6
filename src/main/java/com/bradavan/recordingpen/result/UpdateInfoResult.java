package com.bradavan.recordingpen.result;

/**
 * Answer to a profile change; image is the new avatar address.
 */
public class UpdateInfoResult extends BaseResult {
    /**
     * Sits at the top level, not inside a data object like the other results.
     */
    private String image;

    public String getImage() {
        return image;
    }
}
