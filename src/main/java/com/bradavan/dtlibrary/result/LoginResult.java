/*
 * Reply of the login and register endpoints: the base error fields plus LoginData.
 */
package com.bradavan.dtlibrary.result;

/**
 * Introduction: 登录/注册结果
 */
public class LoginResult extends BaseResult {
    public LoginData data;
}
