package com.bradavan.recordingpen.result;

/**
 * Answer whose data is one AES-encoded JSON string (contact matches, OSS base params).
 */
public class AddressResult extends BaseResult {
    /**
     * The data is still AES-encoded; it must be decoded before it can be parsed as JSON.
     */
    private String data;

    public String getData() {
        return data;
    }
}
