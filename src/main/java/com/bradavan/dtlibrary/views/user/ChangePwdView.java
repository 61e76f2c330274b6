/*
 * Screen contract for changing the password: it supplies the old, new and confirmation input and
 * shows success.
 */
package com.bradavan.dtlibrary.views.user;

import com.bradavan.dtlibrary.views.BaseView;

/**
 * Introduction: 修改密码界面
 */
public interface ChangePwdView extends BaseView {
    String getOldPwd();

    String getNewPwd();

    String getConfirmPwd();

    void changePwdSuccess(String msg);
}
