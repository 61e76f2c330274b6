/*
 * Reads the display height in pixels from the context's resource display metrics.
 */
package com.bradavan.recordingpen.utils;

import android.content.Context;

/**
 * 屏幕信息
 */
public class DetectTool {

    //屏幕高度(像素)
    public static int getResolutionY(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
