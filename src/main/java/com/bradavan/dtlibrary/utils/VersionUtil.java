/*
 * Reads the app's versionCode from the package manager through DtLibrary.context, and returns 0
 * when the package lookup fails.
 */
package com.bradavan.dtlibrary.utils;

import android.content.pm.PackageManager;

import com.bradavan.dtlibrary.DtLibrary;

public class VersionUtil {

    //应用的版本号
    public static int getVersionCode() {
        try {
            return DtLibrary.context.getPackageManager().getPackageInfo(DtLibrary.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
