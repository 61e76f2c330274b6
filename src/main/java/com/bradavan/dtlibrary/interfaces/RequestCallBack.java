package com.bradavan.dtlibrary.interfaces;

/**
 * Introduction: 请求结果回调
 */
public interface RequestCallBack<T> {
    /**
     * errcode == 0
     */
    void onSuccess(T t);

    /**
     * errcode != 0, with the server's errmsg
     */
    void onFail(String msg);

    /**
     * the request itself failed (network, parsing)
     */
    void onError(Throwable t);
}
