package com.bradavan.dtlibrary.interfaces.user;

import com.bradavan.dtlibrary.interfaces.RequestCallBack;

/**
 * Introduction: 获取验证码
 */
public interface CaptchaInteractor {
    /**
     * @param type "1" 注册, "2" 重置密码
     */
    void captcha(String username, String type, RequestCallBack callBack);
}
