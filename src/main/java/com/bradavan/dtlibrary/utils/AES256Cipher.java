/*
 * Encrypts and decrypts text fields with AES in CBC mode with PKCS5 padding. encode turns the text
 * into UTF-8 bytes, encrypts them and returns Base64 without line breaks, and AES_Decode runs that
 * path backwards. Each call builds a fresh Cipher through cipher(), which derives both the key and
 * the IV from the key string. AES_Decode uses KEY, so it reverses AES_Encode output and not
 * AES_Encode_Share output.
 */
package com.bradavan.dtlibrary.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5) of the fields the server reads encoded; the result is Base64 text.
 */
public class AES256Cipher {
    //接口字段的密钥
    private static final String KEY = "recordingpen.params";
    //分享链接的密钥
    private static final String SHARE_KEY = "recordingpen.share";

    public static String AES_Encode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return encode(str, KEY);
    }

    public static String AES_Decode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // NO_WRAP means the input must be Base64 without line breaks, as encode produces.
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, and a wrong key or
        // damaged data usually ends in BadPaddingException.
        byte[] data = cipher(Cipher.DECRYPT_MODE, KEY).doFinal(Base64.decode(str, Base64.NO_WRAP));
        return new String(data, "UTF-8");
    }

    public static String AES_Encode_Share(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        return encode(str, SHARE_KEY);
    }

    private static String encode(String str, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // PKCS5 pads up to the next 16-byte block. A 5-byte text gives 16 bytes, which is 24
        // Base64 characters, and a 16-byte text gives a full extra block: 32 bytes and 44
        // characters.
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(str.getBytes("UTF-8"));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    // 密钥取 SHA-256(32 字节),向量取它的前 16 字节
    private static Cipher cipher(int mode, String key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        // SHA-256 always yields 32 bytes, which makes this a 256-bit AES key whatever the length
        // of the key string.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        byte[] iv = new byte[16];
        System.arraycopy(keyBytes, 0, iv, 0, 16);
        // A new Cipher is built on each call, because a Cipher keeps state between init and
        // doFinal.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
