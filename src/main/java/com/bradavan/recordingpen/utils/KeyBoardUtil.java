/*
 * Guesses whether the soft keyboard is up by comparing the window's visible frame with the decor
 * view height.
 */
package com.bradavan.recordingpen.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

/**
 * 软键盘
 */
public class KeyBoardUtil {

    //软键盘是否显示: 可见区域比窗口矮出屏幕的 1/4 以上即认为键盘弹出
    public static boolean isSoftShowing(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        int screenHeight = decorView.getHeight();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        // Example: decor height 2000 and visible bottom 1200 give a gap of 800, which is more than
        // 500, so the result is true.
        return screenHeight - rect.bottom > screenHeight / 4;
    }
}
