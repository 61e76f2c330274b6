/*
 * Untitled dialog that asks for a name and has one sure button; on sure it closes and hands the
 * trimmed text of et_name to the ClickListener.
 */
package com.bradavan.recordingpen.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bradavan.recordingpen.R;

/**
 * 合并完成，输入新文件名（可为空）。只能通过“确定”关闭。
 */
public class CombinedDialog extends Dialog {

    private ClickListener mListener;
    private EditText mEtName;

    public CombinedDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_combined);
        // Back press and outside touches do nothing, so sure is the only way to close it and the
        // listener always gets a name if one is set.
        setCancelable(false);
        mEtName = (EditText) findViewById(R.id.et_name);
        findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With no listener set, the click only closes the dialog and the typed name is
                // dropped.
                if (mListener != null) {
                    // An empty name is passed on as "".
                    mListener.sureClick(mEtName.getText().toString().trim());
                }
            }
        });
    }

    public CombinedDialog setOnListener(ClickListener listener) {
        mListener = listener;
        return this;
    }

    public interface ClickListener {
        void sureClick(String name);
    }
}
