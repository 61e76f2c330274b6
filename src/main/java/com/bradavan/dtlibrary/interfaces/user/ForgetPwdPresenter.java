/*
 * Presenter contract for resetting a forgotten password, with a teardown call.
 */
package com.bradavan.dtlibrary.interfaces.user;

/**
 * Introduction: 忘记密码
 */
public interface ForgetPwdPresenter {
    void forget();

    void onDestroy();
}
