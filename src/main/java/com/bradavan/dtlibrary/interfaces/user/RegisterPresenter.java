/*
 * Presenter contract for registering an account, with a teardown call.
 */
package com.bradavan.dtlibrary.interfaces.user;

/**
 * Introduction: 注册
 */
public interface RegisterPresenter {
    void register();

    void onDestroy();
}
