/*
 * Shows a popup with three choices at the bottom of an Activity window and passes the tapped
 * choice's index to a listener. The listener does not close the popup; the caller does that
 * through dismiss. Each showPopupWindow call inflates a fresh layout and builds a new PopupWindow.
 */
package com.bradavan.recordingpen.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bradavan.recordingpen.R;

/**
 * 底部弹出选项：0 播放，1 删除，2 取消
 */
public class BottomPopupOption {

    private Context mContext;
    private PopupWindow mPopupWindow;
    private onPopupWindowItemClickListener mItemClickListener;

    /**
     * Must be an Activity, because showPopupWindow casts it to reach the window's decor view.
     */
    public BottomPopupOption(Context context) {
        mContext = context;
    }

    public void setItemClickListener(onPopupWindowItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void showPopupWindow() {
        // A null root means the layout's own root attributes are not applied against a parent.
        View view = LayoutInflater.from(mContext).inflate(R.layout.popup_bottom_option, null);
        bindItem(view, R.id.tv_play, 0);
        bindItem(view, R.id.tv_delete, 1);
        bindItem(view, R.id.tv_cancel, 2);
        // focusable true sends key events to the popup, so the back key can close it.
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside close the window.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mPopupWindow.setOutsideTouchable(true);
        View parent = ((Activity) mContext).getWindow().getDecorView();
        // Anchored to the decor view's bottom edge with no offset, and stretched to full width by
        // MATCH_PARENT.
        mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Each view id is tied to its fixed index, so the listener sees 0, 1 or 2.
     */
    private void bindItem(View root, int id, final int position) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it may be set after showPopupWindow.
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(position);
                }
            }
        });
    }

    public void dismiss() {
        // Safe to call before the first show or after the popup has closed.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public interface onPopupWindowItemClickListener {
        void onItemClick(int position);
    }
}
