/*
 * Untitled dialog with two choices and cancel; every button closes it, and the two choices call
 * openCamera or openPhoto on the OnPicListener. The protected constructor lets a subclass relabel
 * the two choices while keeping this click handling.
 */
package com.bradavan.recordingpen.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bradavan.recordingpen.R;

/**
 * 选择头像/封面：拍照或从相册选择
 */
public class IconDialog extends Dialog implements View.OnClickListener {

    private OnPicListener mListener;

    public IconDialog(Context context) {
        this(context, "拍照", "从相册选择");
    }

    // 两个选项的文字, 依次对应 openCamera / openPhoto
    protected IconDialog(Context context, String first, String second) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_icon);
        ((TextView) findViewById(R.id.tv_camera)).setText(first);
        ((TextView) findViewById(R.id.tv_photo)).setText(second);
        // Listeners are set after the texts so the relabelled views keep the same ids and routing.
        findViewById(R.id.tv_camera).setOnClickListener(this);
        findViewById(R.id.tv_photo).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    public IconDialog setOnPicListener(OnPicListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes first, then the choice is handed on.
        dismiss();
        // With no listener, every button only closes the dialog; tv_cancel matches neither branch
        // below, so it never reaches the listener.
        if (mListener == null) return;
        if (v.getId() == R.id.tv_camera) {
            mListener.openCamera();
        } else if (v.getId() == R.id.tv_photo) {
            mListener.openPhoto();
        }
    }

    public interface OnPicListener {
        void openCamera();

        void openPhoto();
    }
}
