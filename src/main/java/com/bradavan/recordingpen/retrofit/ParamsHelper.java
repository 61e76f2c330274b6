/*
 * Builds the form-parameter map sent with each server request and signs it. Every builder starts
 * from addCommonParams, which puts device fields, the app version code, a millisecond timestamp
 * and a platform value into a new HashMap. The builder then adds its own fields, passing
 * usernames, passwords, contact data and phone numbers through AES256Cipher.AES_Encode first. All
 * builders except verification, register, resetPsd, login and thirdLogin also copy token and uid
 * from the current user held by MyApplication. The map is then handed to getSign, and the result
 * is stored under "sign" as the last step, so the sign is computed before that key exists; each
 * call returns a new map.
 */
package com.bradavan.recordingpen.retrofit;

import android.os.Build;

import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.dtlibrary.utils.VersionUtil;
import com.bradavan.dtlibrary.utils.WifiUtils;
import com.bradavan.dtlite.DtUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.constant.Constants;
import com.facebook.stetho.common.LogUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 类描述:for parameters
 */
public final class ParamsHelper {

    /**
     * A Comparator used only for sorting key names in getSign. It gives plain lexicographic
     * order by String.compareTo.
     */
    private static Comparator<String> signParamComparator = new Comparator<String>() {
        @Override
        public int compare(String cmp1, String cmp2) {
            // compareTo orders by UTF-16 code unit, so uppercase sorts before lowercase: "Z" comes
            // before "a", and "sign" comes before "systemVersion" because 'i' is less than 'y'.
            return cmp1.compareTo(cmp2);
        }
    };

    //验证手机号
    public static Map<String, String> verification(String username, int type) {
        // addCommonParams returns a fresh map that already holds six keys: mac, systemVersion,
        // brand, version, rtime and platform; the keys added below sit beside them.
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        try {
            // If AES_Encode throws, the catch only prints the stack trace, so the username key is
            // left out and the map is still signed and returned without it.
            paramsMap.put("username", AES256Cipher.AES_Encode(username));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // The int type becomes its decimal text, e.g. type 2 becomes "2".
        paramsMap.put("type", type + "");
        // The sign is taken before "sign" is put, so the sign value is never an input to itself;
        // any key put after this line would not be in the map getSign receives.
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * Builds the sign-up map: encoded username and password plus the code under vcode, with no
     * token or uid.
     */
    public static Map<String, String> register(String username, String password, String code) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        try {
            paramsMap.put("username", AES256Cipher.AES_Encode(username));
            // Both encodes share one try block: if the username encoding throws, this line is
            // skipped too, and neither credential key is sent.
            paramsMap.put("password", AES256Cipher.AES_Encode(password));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // vcode is put outside the try, as given, so it is sent even when encoding failed.
        paramsMap.put("vcode", code);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //重置密码
    public static Map<String, String> resetPsd(String username, String password, String code) {
        // The key set matches register exactly, so the two maps differ only in the values passed
        // and in rtime.
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        try {
            paramsMap.put("username", AES256Cipher.AES_Encode(username));
            paramsMap.put("password", AES256Cipher.AES_Encode(password));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        paramsMap.put("vcode", code);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //更新密码
    public static Map<String, String> updatePsd(String oldpsd, String newpsd) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        try {
            // Old and new passwords are encoded in one try, so a failure on the old one also drops
            // new_password.
            paramsMap.put("old_password", AES256Cipher.AES_Encode(oldpsd));
            paramsMap.put("new_password", AES256Cipher.AES_Encode(newpsd));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // token and uid are read from the user MyApplication holds at the time of the call, so a
        // map built before that user changes keeps the earlier token.
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取用户信息
    public static Map<String, String> getInfo() {
        // Only the common keys plus token and uid are put: six plus two gives eight entries before
        // signing and nine after.
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取收藏列表
    public static Map<String, String> getCollectList(int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // page is sent as decimal text, e.g. 1 becomes "1"; no range check is made, so 0 or -1
        // pass through as "0" or "-1".
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //登录
    public static Map<String, String> login(String username, String password) {
        // Unlike register, login puts no vcode: the map holds the six common keys plus username
        // and password, then sign.
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        try {
            paramsMap.put("username", AES256Cipher.AES_Encode(username));
            paramsMap.put("password", AES256Cipher.AES_Encode(password));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        // Signing runs after the try, so a failed encode still yields a signed map that lacks the
        // credential keys.
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //更新用户信息
    public static Map<String, String> setUserInfo(String nickname, String sex, String birthday, String contact_mobile, String contact_email) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Each profile field is put only when non-null: a null argument leaves its key out of the
        // map and so out of the sign input, while an empty string is still put and signed.
        if (nickname != null) paramsMap.put("nickname", nickname);
        if (sex != null) paramsMap.put("sex", sex);
        if (birthday != null) paramsMap.put("birthday", birthday);
        if (contact_mobile != null) paramsMap.put("contact_mobile", contact_mobile);
        if (contact_email != null) paramsMap.put("contact_email", contact_email);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //第三方登录
    public static Map<String, String> thirdLogin(String openid, String type) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        // openid and type are put as plain text, unlike the encoded credentials in login, and no
        // token or uid is added.
        paramsMap.put("openid", openid);
        paramsMap.put("type", type);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //批量删除文件
    public static Map<String, String> delFileList(String data) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // data is put as given, without encoding; its format is whatever the caller built.
        paramsMap.put("data", data);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //更新编辑文件
    public static Map<String, String> editFile(String sound_file_id, String full_name, String album_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // All three values are put even when null, since HashMap accepts null values; the logged
        // sign string in getSign would then show a pair such as album_id=null.
        paramsMap.put("sound_file_id", sound_file_id);
        paramsMap.put("full_name", full_name);
        paramsMap.put("album_id", album_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取评论列表
    public static Map<String, String> getComments(String sound_file_id, int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("sound_file_id", sound_file_id);
        // The page number is converted with + "" just as in getCollectList.
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //发表评论
    public static Map<String, String> publicComment(String sound_file_id, String content) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("sound_file_id", sound_file_id);
        // content is put without encoding, unlike the credential and contact fields elsewhere in
        // this class.
        paramsMap.put("content", content);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //收藏/取消收藏
    public static Map<String, String> collect(String sound_file_id, String is_collect) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("sound_file_id", sound_file_id);
        // is_collect is a String chosen by the caller and is put with no check of its value.
        paramsMap.put("is_collect", is_collect);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取文件列表
    public static Map<String, String> getFileList(String album_id, int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("album_id", album_id);
        // album_id and page together select which slice of files is asked for; both are sent
        // alongside token and uid.
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取所有文件IDS列表
    public static Map<String, String> getids(String album_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Same keys as getFileList except page.
        paramsMap.put("album_id", album_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取文件详情
    public static Map<String, String> getFileInfo(String id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // The single id key here is also used by deleteSpecial and getGroupInfo, each in its own
        // map.
        paramsMap.put("id", id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取专辑列表
    public static Map<String, String> getAlumlist(int type) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // type is the only request-specific key, turned into decimal text.
        paramsMap.put("type", type + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //分页查询专辑列表
    public static Map<String, String> getSpeciallist(int type, int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("type", type + "");
        // Same keys as getAlumlist plus page.
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //添加专辑
    public static Map<String, String> addSpecial(int type, String title) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("type", type + "");
        // title is put unencoded; type is sent as decimal text.
        paramsMap.put("title", title);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //删除专辑
    public static Map<String, String> deleteSpecial(String id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Only id identifies the target here, next to token and uid.
        paramsMap.put("id", id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //修改专辑
    public static Map<String, String> editSpecial(String id, int type, String title) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Puts id, type and title together, i.e. the keys of addSpecial plus id.
        paramsMap.put("id", id);
        paramsMap.put("type", type + "");
        paramsMap.put("title", title);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取好友列表
    public static Map<String, String> getFriends(int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // page is the only request-specific key.
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //按用户名搜索好友
    public static Map<String, String> searchFriend(String username) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // The username here is sent as plain text, unlike in login, register and verification,
        // where it is encoded first.
        paramsMap.put("username", username);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //添加好友
    public static Map<String, String> addFriend(String friend_uid) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // friend_uid is put as given, unencoded.
        paramsMap.put("friend_uid", friend_uid);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //删除好友
    public static Map<String, String> delFriend(String friend_uid) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Same keys as addFriend: friend_uid plus token and uid.
        paramsMap.put("friend_uid", friend_uid);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //修改好友备注
    public static Map<String, String> editFriend(String friend_uid, String friend_comment) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("friend_uid", friend_uid);
        // friend_comment is put without encoding or a null check, so a null comment is stored as a
        // null value.
        paramsMap.put("friend_comment", friend_comment);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //通讯录合并
    public static Map<String, String> getAddressFriends(String data) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // The raw, not yet encoded data string is written to the log before encoding.
        LogUtil.e("contact:" + data);
        try {
            // A failed encode leaves data out entirely; the map is still signed and returned.
            paramsMap.put("data", AES256Cipher.AES_Encode(data));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //邀请通讯录好友
    public static Map<String, String> inviteFriend(String mobile) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        try {
            // The phone number is encoded like the credentials; if that throws, mobile is missing
            // from the signed map.
            paramsMap.put("mobile", AES256Cipher.AES_Encode(mobile));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //分享记录
    public static Map<String, String> getShareList(String share_uid, int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // share_uid and page are put next to the caller's own uid, so both uids are in the map.
        paramsMap.put("share_uid", share_uid);
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //分享记录IDS
    public static Map<String, String> getShareids(String share_uid) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Same keys as getShareList except page.
        paramsMap.put("share_uid", share_uid);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取对应好友的专辑分类
    public static Map<String, String> getFriendAlbums(String friend_uid, int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // friend_uid and page select which page of that friend's albums is asked for.
        paramsMap.put("friend_uid", friend_uid);
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取对应好友某专辑下的文件
    public static Map<String, String> getFriendAlbumFile(String friend_uid, String album_id, int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("friend_uid", friend_uid);
        // Adds album_id to the keys of getFriendAlbums.
        paramsMap.put("album_id", album_id);
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取好友某个专辑下的ids
    public static Map<String, String> getFriendAlbumIds(String friend_uid, String album_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("friend_uid", friend_uid);
        // Same keys as getFriendAlbumFile except page.
        paramsMap.put("album_id", album_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //个人分享
    public static Map<String, String> shareFile(String friend_uid, String sound_file_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("friend_uid", friend_uid);
        // friend_uid names the receiver and sound_file_id the shared file.
        paramsMap.put("sound_file_id", sound_file_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //分享到群
    public static Map<String, String> shareGroupFile(String group_id, String sound_file_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("group_id", group_id);
        // Same as shareFile with group_id in place of friend_uid.
        paramsMap.put("sound_file_id", sound_file_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //群列表
    public static Map<String, String> getGroups(int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // page is the only request-specific key.
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //创建群
    public static Map<String, String> createGroup(String group_name) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // group_name is put unencoded.
        paramsMap.put("group_name", group_name);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //修改群名字
    public static Map<String, String> editGroup(String group_name, String id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("group_name", group_name);
        // Note the argument order: group_name first, then id, matching the parameter list.
        paramsMap.put("id", id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取群信息
    public static Map<String, String> getGroupInfo(String id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // The group is identified by id here, while the later group builders use group_id.
        paramsMap.put("id", id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //申请入群
    public static Map<String, String> applyGroup(String group_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // group_id is put as given, next to token and uid.
        paramsMap.put("group_id", group_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //群分享记录
    public static Map<String, String> getGroupShares(String group_id, int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("group_id", group_id);
        // group_id and page together select a page of shares.
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //群分享记录IDS
    public static Map<String, String> getGroupShareIds(String group_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Same keys as getGroupShares except page.
        paramsMap.put("group_id", group_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //解散群
    public static Map<String, String> disbandGroup(String group_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Same keys as applyGroup and quitGroup; only the values and rtime differ between them.
        paramsMap.put("group_id", group_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //退出群
    public static Map<String, String> quitGroup(String group_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Builds the same key set as disbandGroup.
        paramsMap.put("group_id", group_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //获取申请列表
    public static Map<String, String> getApplylist(String group_id, int type, int page) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("group_id", group_id);
        // type and page are both turned into decimal text next to group_id.
        paramsMap.put("type", type + "");
        paramsMap.put("page", page + "");
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //处理入群申请
    public static Map<String, String> handleApply(String group_id, int type, String apply_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        paramsMap.put("group_id", group_id);
        // type is sent as text next to apply_id, which names the application being handled.
        paramsMap.put("type", type + "");
        paramsMap.put("apply_id", apply_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //群预览
    public static Map<String, String> getGroupPreview(String group_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // group_id is the only request-specific key.
        paramsMap.put("group_id", group_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    //查询群成员列表
    public static Map<String, String> getGroupMembers(String group_id) {
        Map<String, String> paramsMap = ParamsHelper.addCommonParams();
        paramsMap.put("token", MyApplication.getInstance().getCurrentUser().token);
        paramsMap.put("uid", MyApplication.getInstance().getCurrentUser().uid);
        // Same keys as getGroupPreview.
        paramsMap.put("group_id", group_id);
        String sign = getSign(paramsMap);
        paramsMap.put("sign", sign);

        return paramsMap;
    }

    /**
     * Joins the map's pairs as key=value with & in sorted key order and logs that string; the
     * returned value comes from DtUtils.getSign, given the same map and Constants.SIGN_EXTRA.
     */
    public static String getSign(Map<String, String> paramsMap) {
        //sign
        StringBuilder sign = new StringBuilder();
        // Keys are copied into an array so they can be sorted; the map itself is left as is, and a
        // HashMap has no stable key order.
        String[] params = paramsMap.keySet().toArray(new String[]{});
        // For a map holding the common keys plus token and uid, the sorted order is brand, mac,
        // platform, rtime, systemVersion, token, uid, version.
        Arrays.sort(params, signParamComparator);
        // number counts pairs already written, so & goes before every pair except the first: keys
        // a and b give "a=1&b=2", not "&a=1&b=2".
        int number = 0;
        for (String key : params) {
            if (number > 0) {
                sign.append("&");
            }
            // Values are appended raw, with no URL encoding; a null value appears as the text
            // null.
            sign.append(key + "=" + paramsMap.get(key));
            number++;
        }
        // Logs the joined string through Stetho's LogUtil.
        LogUtil.e("signStr = " + sign);

        // The map passed here holds every key put so far but not "sign", since callers put that
        // after this returns.
        return DtUtils.getSign(paramsMap, Constants.SIGN_EXTRA);
    }

    /**
     * 获取常用参数
     *
     * @return 公共参数
     */
    public static Map<String, String> addCommonParams() {
        // A new HashMap per call, so each builder fills and returns its own map.
        Map<String, String> paramsMap = new HashMap<>();

        //mac
        String mac = getMac();

        // getVersion gives the numeric version code as text.
        String version = getVersion();
        // Milliseconds since the epoch as decimal text, taken once per build, so two maps built at
        // different times differ in rtime and so in the map that is signed.
        String rtime = System.currentTimeMillis() + "";

        // mac is put unchanged, so a null from getMac is stored as a null value.
        paramsMap.put("mac", mac);
        // Concatenating with "" turns a null RELEASE or BRAND into the text "null" instead of a
        // null value.
        paramsMap.put("systemVersion", Build.VERSION.RELEASE + "");
        paramsMap.put("brand", Build.BRAND + "");
        paramsMap.put("version", version);
        paramsMap.put("rtime", rtime);
        // platform is the fixed text "1" in every map built here.
        paramsMap.put("platform", "1");

        return paramsMap;
    }

    /**
     * Mac地址
     */
    public static String getMac() {
        // Returns what WifiUtils.getMacAddress gives, unchanged.
        return WifiUtils.getMacAddress();
    }

    /**
     * App版本号
     */
    public static String getVersion() {
        // Appending "" turns the version code into decimal text, e.g. a code of 12 becomes "12".
        return VersionUtil.getVersionCode() + "";
    }

}
