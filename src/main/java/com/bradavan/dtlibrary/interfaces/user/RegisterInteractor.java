/*
 * Interactor contract: register sends the account, password and code and answers through
 * RequestCallBack; onDestroy tears down.
 */
package com.bradavan.dtlibrary.interfaces.user;

import com.bradavan.dtlibrary.interfaces.RequestCallBack;

/**
 * Introduction: 注册
 */
public interface RegisterInteractor {
    void register(String username, String password, String vcode, RequestCallBack callBack);

    void onDestroy();
}
