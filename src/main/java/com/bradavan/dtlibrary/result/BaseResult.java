package com.bradavan.dtlibrary.result;

/**
 * Introduction: 服务器返回的基础结果, errcode 为 0 表示成功
 */
public class BaseResult {
    /**
     * Any non-zero value is a failure, and errmsg then carries the reason.
     */
    public int errcode;
    public String errmsg;
}
