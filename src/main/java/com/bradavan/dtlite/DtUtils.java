/*
 * Computes the request sign. Fields are sorted by key and joined as key=value with &. The extra
 * text is appended, and the result is MD5 as lowercase hex.
 */
package com.bradavan.dtlite;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名
 */
public class DtUtils {

    /**
     * md5( key1=value1&key2=value2...(按 key 排序) + extra ), 小写十六进制
     */
    public static String getSign(Map<String, String> params, String extra) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts keys in String order, so uppercase keys come before lowercase ones; the
        // caller's map itself is not reordered.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        sb.append(extra);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 must exist on every Java platform, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
