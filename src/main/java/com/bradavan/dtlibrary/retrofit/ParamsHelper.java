/*
 * Builds the form fields for the user endpoints of AccessRequestService, and every builder follows
 * the same order. addCommonParams starts a fresh HashMap with device and app fields. putEncoded
 * adds the AES-encoded account fields, and plain fields such as vcode or type go in as they are.
 * sign adds the sign last. The order matters because the sign covers only the keys present when it
 * runs, so any field put afterwards would be outside it.
 */
package com.bradavan.dtlibrary.retrofit;

import android.os.Build;

import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.dtlibrary.UserInfo;
import com.bradavan.dtlibrary.result.LoginData;
import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.dtlibrary.utils.VersionUtil;
import com.bradavan.dtlibrary.utils.WifiUtils;
import com.bradavan.dtlite.DtUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Introduction: 用户接口的请求参数, 与应用的参数同样生成: 公共参数 + 加密的账号密码 + sign(最后加入)
 */
public final class ParamsHelper {

    //登录
    public static Map<String, String> buildLoginParams(String username, String password) {
        Map<String, String> paramsMap = addCommonParams();
        putEncoded(paramsMap, "username", username, "password", password);
        return sign(paramsMap);
    }

    //注册
    public static Map<String, String> buildRegisterParams(String username, String password, String vcode) {
        Map<String, String> paramsMap = addCommonParams();
        putEncoded(paramsMap, "username", username, "password", password);
        paramsMap.put("vcode", vcode);
        return sign(paramsMap);
    }

    //获取验证码, type "1" 注册, "2" 重置密码
    public static Map<String, String> buildCaptchaParams(String username, String type) {
        Map<String, String> paramsMap = addCommonParams();
        putEncoded(paramsMap, "username", username);
        paramsMap.put("type", type);
        return sign(paramsMap);
    }

    //重置密码, 字段与注册相同
    public static Map<String, String> buildResetPasswordParams(String username, String password, String vcode) {
        // The map is identical to a register request, so the two requests differ only in the
        // endpoint they are posted to.
        return buildRegisterParams(username, password, vcode);
    }

    //修改密码, 用登录时缓存的 uid 和 token
    public static Map<String, String> buildChangePwdParams(String oldpwd, String newpwd) {
        Map<String, String> paramsMap = addCommonParams();
        putEncoded(paramsMap, "old_password", oldpwd, "new_password", newpwd);
        // Needs login data in UserInfo: before any setUserData call, getUserData returns null and
        // reading user.token throws NullPointerException. The uid and token are added without
        // encoding.
        LoginData user = UserInfo.getInstance().getUserData();
        paramsMap.put("token", user.token);
        paramsMap.put("uid", user.uid);
        return sign(paramsMap);
    }

    /**
     * Puts key/value pairs AES-encoded; as in the app, a crypto failure is printed and the
     * remaining pairs are left out.
     */
    private static void putEncoded(Map<String, String> paramsMap, String... keyValues) {
        try {
            // Reads keyValues as key, value, key, value, so the arguments must come in pairs or
            // keyValues[i + 1] runs past the end. A crypto exception stops the loop. With
            // (username, u, password, p), a failure on u leaves both fields out, while sign still
            // runs over whatever was added.
            for (int i = 0; i < keyValues.length; i += 2) {
                paramsMap.put(keyValues[i], AES256Cipher.AES_Encode(keyValues[i + 1]));
            }
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds sign over every key already present, with the app sign of DtLibrary.setAppInfo.
     */
    private static Map<String, String> sign(Map<String, String> paramsMap) {
        // Example: fields {a=1, b=2} with app sign S give the md5 of "a=1&b=2S", as DtUtils builds
        // it. The sign key itself is put only after the hash is taken.
        paramsMap.put("sign", DtUtils.getSign(paramsMap, DtLibrary.mAppSign));
        return paramsMap;
    }

    //公共参数
    private static Map<String, String> addCommonParams() {
        Map<String, String> paramsMap = new HashMap<>();
        // An empty string when no Wi-Fi info is available, as WifiUtils returns it.
        paramsMap.put("mac", WifiUtils.getMacAddress());
        // Concatenating with "" turns a null Build field into the text "null" rather than a null
        // value.
        paramsMap.put("systemVersion", Build.VERSION.RELEASE + "");
        paramsMap.put("brand", Build.BRAND + "");
        paramsMap.put("version", VersionUtil.getVersionCode() + "");
        // The client clock in milliseconds, so two otherwise equal requests sign different
        // strings.
        paramsMap.put("rtime", System.currentTimeMillis() + "");
        paramsMap.put("platform", "1");
        return paramsMap;
    }
}
