/*
 * Screen contract for resetting a forgotten password: it supplies the account, code and new
 * password, and hears both successes.
 */
package com.bradavan.dtlibrary.views.user;

import com.bradavan.dtlibrary.views.BaseView;

/**
 * Introduction: 忘记密码界面
 */
public interface ForgetView extends BaseView {
    String getUserName();

    String getCaptcha();

    String getPassword();

    void captchaSuccess();

    void resetSuccess();
}
