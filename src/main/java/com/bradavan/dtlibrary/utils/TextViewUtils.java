/*
 * Looks up a string resource through DtLibrary.context, which must be set before use.
 */
package com.bradavan.dtlibrary.utils;

import com.bradavan.dtlibrary.DtLibrary;

public class TextViewUtils {

    //取资源里的文字
    public static String getTextStr(int resId) {
        return DtLibrary.context.getString(resId);
    }
}
