package com.bradavan.dtlibrary.views;

/**
 * Introduction: 界面基础回调
 */
public interface BaseView {
    /**
     * a failed input check or the server's errmsg
     */
    void onFail(String msg);

    /**
     * The request itself failed, as opposed to a non-zero errcode.
     */
    void onError(Throwable t);
}
