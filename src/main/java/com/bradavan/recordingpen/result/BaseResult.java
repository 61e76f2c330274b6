/*
 * Server status fields: SpecialFragment treats errcode 0 as success and shows errmsg when a
 * request fails.
 */
package com.bradavan.recordingpen.result;

public class BaseResult {
    public int errcode;
    public String errmsg;

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

}
