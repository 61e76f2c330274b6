/*
 * Interactor contract: changePwd sends the old and new passwords and answers through
 * RequestCallBack; onDestroy is the teardown call.
 */
package com.bradavan.dtlibrary.interfaces.user;

import com.bradavan.dtlibrary.interfaces.RequestCallBack;

/**
 * Introduction: 修改密码
 */
public interface ChangePwdInteractor {
    void changePwd(String oldpwd, String newpwd, RequestCallBack callBack);

    void onDestroy();
}
