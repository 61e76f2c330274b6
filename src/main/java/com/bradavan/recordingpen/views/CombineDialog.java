/*
 * Untitled confirmation dialog with a sure and a cancel button; both close it, and only sure
 * reaches the registered ClickListener.
 */
package com.bradavan.recordingpen.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.bradavan.recordingpen.R;

/**
 * 确认合并
 */
public class CombineDialog extends Dialog implements View.OnClickListener {

    private ClickListener mListener;

    public CombineDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_combine);
        findViewById(R.id.tv_sure).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    /**
     * Returns the dialog so a caller can chain setOnListener(l).show().
     */
    public CombineDialog setOnListener(ClickListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before any callback, so cancel, or sure with no listener, just closes it; the
        // dialog stays cancelable, and a back press calls nothing.
        dismiss();
        if (v.getId() == R.id.tv_sure && mListener != null) {
            mListener.sureClick();
        }
    }

    public interface ClickListener {
        void sureClick();
    }
}
