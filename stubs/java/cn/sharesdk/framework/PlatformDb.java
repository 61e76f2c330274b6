// Stand-in for PlatformDb of ShareSDK (cn.sharesdk, not served by any registry): the signed-in user of one platform.
package cn.sharesdk.framework;

public class PlatformDb {

    private final String mUserId;
    private final String mUserName;

    PlatformDb(String userId, String userName) {
        mUserId = userId;
        mUserName = userName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }
}
