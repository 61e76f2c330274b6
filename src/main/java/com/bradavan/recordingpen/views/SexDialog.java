/*
 * IconDialog with its two choices relabelled and a chainable listener setter.
 */
package com.bradavan.recordingpen.views;

import android.content.Context;

/**
 * 选择性别：openCamera 为“男”，openPhoto 为“女”
 */
public class SexDialog extends IconDialog {

    public SexDialog(Context context) {
        super(context, "男", "女");
    }

    /**
     * Takes SexDialog.OnPicListener, so it overloads the base setter and returns SexDialog.
     */
    public SexDialog setOnPicListener(OnPicListener listener) {
        super.setOnPicListener(listener);
        return this;
    }

    public interface OnPicListener extends IconDialog.OnPicListener {
    }
}
