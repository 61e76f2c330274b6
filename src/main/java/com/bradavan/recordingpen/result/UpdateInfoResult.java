package com.bradavan.recordingpen.result;

/**
 * Answer to a profile change; image is the new avatar address.
 */
public class UpdateInfoResult extends BaseResult {
    private String image;

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getImage() {
        return image;
    }
}
