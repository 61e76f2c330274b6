package com.bradavan.dtlibrary.result;

/**
 * Introduction: 登录用户数据, uid 和 token 用于需要登录的请求
 */
public class LoginData {
    /**
     * Stays null if the server's JSON omits the field.
     */
    public String uid;
    public String token;
}
