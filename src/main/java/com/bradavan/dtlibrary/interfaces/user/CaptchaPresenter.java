/*
 * Presenter contract whose postCaptcha call starts a verification code request.
 */
package com.bradavan.dtlibrary.interfaces.user;

/**
 * Introduction: 获取验证码
 */
public interface CaptchaPresenter {
    void postCaptcha();
}
