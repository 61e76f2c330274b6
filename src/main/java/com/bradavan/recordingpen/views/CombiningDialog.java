/*
 * Untitled, non-cancelable progress dialog: the caller sets a title, then a maximum, then the
 * current progress on the dialog_combining views.
 */
package com.bradavan.recordingpen.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradavan.recordingpen.R;

/**
 * 合并进度：标题和进度条，合并中不可取消
 */
public class CombiningDialog extends Dialog {

    private TextView mTvTitle;
    private ProgressBar mProgressBar;

    public CombiningDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_combining);
        setCancelable(false);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    /**
     * Also resets progress to 0, so a reused dialog starts empty; call it before updatePro, since
     * ProgressBar clamps progress to its max.
     */
    public void setMaxPro(int max) {
        mProgressBar.setMax(max);
        mProgressBar.setProgress(0);
    }

    public void updatePro(int progress) {
        mProgressBar.setProgress(progress);
    }

    /**
     * Overloads Dialog.setTitle(CharSequence); a String argument picks this one and fills
     * tv_title, because the window title bar is off.
     */
    public void setTitle(String title) {
        mTvTitle.setText(title);
    }
}
