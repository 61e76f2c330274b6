/*
 * Untitled, non-cancelable dialog showing a recording name, whose two buttons each close it and
 * call the matching ClickListener method.
 */
package com.bradavan.recordingpen.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.bradavan.recordingpen.R;

/**
 * 录音结束：保存或不保存，显示录音名。只能通过两个按钮关闭。
 */
public class SaveDialog extends Dialog implements View.OnClickListener {

    private ClickListener mListener;
    private TextView mTvName;

    public SaveDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_save);
        setCancelable(false);
        mTvName = (TextView) findViewById(R.id.tv_name);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    /**
     * Returns nothing, unlike the setters of the other dialogs, so it cannot be chained.
     */
    public void setOnListener(ClickListener listener) {
        mListener = listener;
    }

    public void setName(String name) {
        mTvName.setText(name);
    }

    @Override
    public void onClick(View v) {
        // Closing comes first; with no listener set, neither choice is reported, and as back press
        // is blocked the caller learns nothing of it.
        dismiss();
        if (mListener == null) return;
        if (v.getId() == R.id.tv_sure) {
            mListener.sureClick();
        } else if (v.getId() == R.id.tv_cancel) {
            mListener.cancelClick();
        }
    }

    public interface ClickListener {
        //保存
        void sureClick();

        //不保存
        void cancelClick();
    }
}
