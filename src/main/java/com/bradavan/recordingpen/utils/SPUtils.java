/*
 * Stores and reads string values in one private preferences file, always opened through the
 * application context.
 */
package com.bradavan.recordingpen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取
 */
public class SPUtils {
    private static final String FILE_NAME = "recordingpen";

    //保存,value 为 null 时删除该键
    public static void put(Context context, String key, String value) {
        // apply writes to disk asynchronously and does not report failure.
        sp(context).edit().putString(key, value).apply();
    }

    public static String get(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    private static SharedPreferences sp(Context context) {
        // The application context keeps the preferences from holding an Activity.
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
