/*
 * Screen contract for registering: it supplies the account, password and code, and gets messages
 * for both successes.
 */
package com.bradavan.dtlibrary.views.user;

import com.bradavan.dtlibrary.views.BaseView;

/**
 * Introduction: 注册界面
 */
public interface RegisterView extends BaseView {
    String getUserName();

    String getPassword();

    String getCaptcha();

    void registerSuccess(String msg);

    void captchaSuccess(String msg);
}
