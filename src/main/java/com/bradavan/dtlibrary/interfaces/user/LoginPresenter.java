/*
 * Presenter contract for logging in, with a teardown call.
 */
package com.bradavan.dtlibrary.interfaces.user;

/**
 * Introduction: 登录
 */
public interface LoginPresenter {
    void login();

    void onDestroy();
}
