// Stand-in for Platform of ShareSDK (cn.sharesdk, not served by any registry): a sign-in service answering without a network.
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * showUser answers the listener's onComplete at once with a user for this platform: the id and
 * name come from the platform's name.
 */
public class Platform {

    // The action code of a user-info request.
    private static final int ACTION_USER_INFOR = 8;

    private final String mName;
    private PlatformActionListener mListener;
    private PlatformDb mDb;

    Platform(String name) {
        mName = name;
    }

    /** Single sign-on through the platform's own app: there is none here, so nothing to set. */
    public void SSOSetting(boolean disabled) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** account null: the signed-in user's own profile. */
    public void showUser(String account) {
        String id = account != null ? account : mName.toLowerCase() + "-openid";
        mDb = new PlatformDb(id, mName + " user");
        if (mListener == null) return;
        HashMap<String, Object> res = new HashMap<>();
        res.put("id", mDb.getUserId());
        res.put("nickname", mDb.getUserName());
        mListener.onComplete(this, ACTION_USER_INFOR, res);
    }

    public PlatformDb getDb() {
        return mDb;
    }
}
