/*
 * Process-wide holder for the logged-in user's LoginData: getInstance creates the one instance on
 * first call under a class lock, and ParamsHelper reads its uid and token for change-password
 * requests.
 */
package com.bradavan.dtlibrary;

import com.bradavan.dtlibrary.result.LoginData;

/**
 * Introduction: 缓存登录用户数据
 */
public class UserInfo {
    private static UserInfo mInstance;
    private LoginData mUserData;

    private UserInfo() {
    }

    public static synchronized UserInfo getInstance() {
        if (mInstance == null) {
            mInstance = new UserInfo();
        }
        return mInstance;
    }

    public void setUserData(LoginData data) {
        mUserData = data;
    }

    /**
     * Null until a login succeeds.
     */
    public LoginData getUserData() {
        return mUserData;
    }
}
