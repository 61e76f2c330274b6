package com.bradavan.recordingpen.beans;

/**
 * OSS base params from the server (decoded JSON): endpoint and bucket. fastjson fills it through
 * the setters.
 */
public class BaseParams {
    /**
     * Null when the JSON lacks the key; fastjson needs the default constructor and setters.
     */
    private String endpoint;
    private String bucket;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }
}
