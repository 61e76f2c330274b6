package com.bradavan.recordingpen.constant;

import com.bradavan.dtlibrary.DtLibrary;

/**
 * 常量
 */
public class Constants {
    //服务器地址,以 / 结尾; 系统属性 recordingpen.base.url 优先,没有时用 DtLibrary 的地址
    public static final String BASE_URL = System.getProperty("recordingpen.base.url", DtLibrary.getBaseUrl());

    //签名附加串 (项目自己的值,原值未公开)
    public static final String SIGN_EXTRA = "recordingpen.sign";

    //OSS 访问密钥 (项目自己的值,原值未公开)
    public static final String OSS_ACCESS_KEY_ID = "recordingpen.oss.key";
    /**
     * As compile-time constants, these strings are copied into each caller at build time, so
     * callers must be rebuilt when a value changes.
     */
    public static final String OSS_ACCESS_KEY_SECRET = "recordingpen.oss.secret";
}
