/*
 * Interactor contract: login sends the account and password and answers through RequestCallBack,
 * with teardown.
 */
package com.bradavan.dtlibrary.interfaces.user;

import com.bradavan.dtlibrary.interfaces.RequestCallBack;

/**
 * Introduction: 登录
 */
public interface LoginInteractor {
    void login(String username, String password, RequestCallBack callBack);

    void onDestroy();
}
