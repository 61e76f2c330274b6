/*
 * Footer for the com.lcodecore.tkrefreshlayout pull-up loader. The layout calls onPullingUp while
 * the user drags, startAnim when loading begins and onFinish when it ends. These calls switch a
 * hidden spinner and the status text. The view is built in code.
 */
package com.bradavan.recordingpen.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.IBottomView;

/**
 * 上拉加载更多的底部视图：上拉提示，松开后显示加载中
 */
public class BottomLoadView extends FrameLayout implements IBottomView {

    private ProgressBar mProgressBar;
    private TextView mTvStatus;

    public BottomLoadView(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        mProgressBar = new ProgressBar(context);
        // 20 dp in pixels: at density 3 this is 60, making the spinner 60 px square and the footer
        // 120 px tall.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        layout.addView(mProgressBar, new LinearLayout.LayoutParams(size, size));
        mTvStatus = new TextView(context);
        // An opaque gray in ARGB.
        mTvStatus.setTextColor(0xff999999);
        mTvStatus.setTextSize(13);
        mTvStatus.setPadding(size / 2, 0, 0, 0);
        layout.addView(mTvStatus);
        // LayoutParams here is FrameLayout's, since this class extends FrameLayout.
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, size * 2));
        mProgressBar.setVisibility(GONE);
        mTvStatus.setText("上拉加载更多");
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onPullingUp(float fraction) {
        mProgressBar.setVisibility(GONE);
        // Once fraction reaches 1 the text asks the user to release; below 1 it asks them to keep
        // pulling.
        mTvStatus.setText(fraction < 1f ? "上拉加载更多" : "松开加载更多");
    }

    @Override
    public void startAnim() {
        mProgressBar.setVisibility(VISIBLE);
        mTvStatus.setText("正在加载...");
    }

    @Override
    public void onFinish() {
        mProgressBar.setVisibility(GONE);
        mTvStatus.setText("上拉加载更多");
    }
}
