/*
 * Checks text against an 11-digit mobile number pattern and an email pattern; null never matches.
 */
package com.bradavan.dtlibrary.utils;

import java.util.regex.Pattern;

public class PatternUtils {
    /**
     * "1", then a digit from 3 to 9, then nine more digits.
     */
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    //手机号
    public static boolean isPhone(String str) {
        return str != null && PHONE.matcher(str).matches();
    }

    //邮箱
    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }
}
