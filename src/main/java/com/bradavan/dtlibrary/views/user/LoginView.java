/*
 * Screen contract for login: it supplies the account and password, and gets them back with the
 * LoginResult on success.
 */
package com.bradavan.dtlibrary.views.user;

import com.bradavan.dtlibrary.result.LoginResult;
import com.bradavan.dtlibrary.views.BaseView;

/**
 * Introduction: 登录界面
 */
public interface LoginView extends BaseView {
    String getUserName();

    String getPassword();

    void loginSuccess(String userName, String password, LoginResult result);
}
