/*
 * Shows short toasts. Each overload ends in the Context one, which passes the application context
 * so the toast keeps no Activity. Call it from a thread with a Looper.
 */
package com.bradavan.dtlibrary.utils;

import android.content.Context;
import android.widget.Toast;

import com.bradavan.dtlibrary.DtLibrary;

public class ToastUtils {

    public static void showToast(String msg) {
        showToast(DtLibrary.context, msg);
    }

    public static void showToast(int resId) {
        showToast(DtLibrary.context, DtLibrary.context.getString(resId));
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
