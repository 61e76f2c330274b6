package com.bradavan.recordingpen.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.bradavan.recordingpen.R;

/**
 * 选择性别：openCamera 为“男”，openPhoto 为“女”
 */
public class SexDialog extends Dialog implements View.OnClickListener {

    private OnPicListener mListener;

    public SexDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sex);
        findViewById(R.id.tv_male).setOnClickListener(this);
        findViewById(R.id.tv_female).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    public SexDialog setOnPicListener(OnPicListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (mListener == null) return;
        if (v.getId() == R.id.tv_male) {
            mListener.openCamera();
        } else if (v.getId() == R.id.tv_female) {
            mListener.openPhoto();
        }
    }

    public interface OnPicListener {
        //男
        void openCamera();

        //女
        void openPhoto();
    }
}
