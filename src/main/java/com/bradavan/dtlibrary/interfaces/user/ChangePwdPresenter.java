/*
 * Presenter contract for changing the password, with a teardown call.
 */
package com.bradavan.dtlibrary.interfaces.user;

/**
 * Introduction: 修改密码
 */
public interface ChangePwdPresenter {
    void changePwd();

    void onDestroy();
}
