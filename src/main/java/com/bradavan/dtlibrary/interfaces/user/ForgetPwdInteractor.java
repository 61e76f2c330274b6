/*
 * Interactor contract: forget sends the account, new password and code and answers through the
 * listener; onDestroy is the teardown call.
 */
package com.bradavan.dtlibrary.interfaces.user;

import com.bradavan.dtlibrary.interfaces.RequestCallBack;

/**
 * Introduction: 忘记密码
 */
public interface ForgetPwdInteractor {
    void forget(String username, String password, String vcode, RequestCallBack listener);

    void onDestroy();
}
