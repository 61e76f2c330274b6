// Stand-in for TwinklingRefreshLayout of com.lcodecore:twinklingrefreshlayout (not served by any registry): pull down to refresh, pull up at the end to load more.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one scrolling child. Pulling the child down at its top calls onRefresh, pulling it up at
 * its end shows the bottom view and calls onLoadMore; the bottom view stays until
 * {@link #finishLoadmore()}, and no new load starts meanwhile.
 */
public class TwinklingRefreshLayout extends FrameLayout {

    // How far (dp) a pull has to go before a release starts a refresh or a load.
    private static final int PULL_DP = 60;

    private RefreshListenerAdapter mListener;
    private IBottomView mBottomView;
    private boolean mEnableRefresh = true;
    private boolean mEnableLoadmore = true;
    private boolean mPureScrollMode;
    private boolean mLoading;
    private float mDownY;
    private final int mTouchSlop;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        mListener = listener;
    }

    public void setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        mEnableLoadmore = enable;
    }

    /** In pure scroll mode pulls neither refresh nor load. */
    public void setPureScrollModeOn(boolean on) {
        mPureScrollMode = on;
    }

    /** Whether a fling past the ends shows header/footer: here only a pull shows them, so nothing to set. */
    public void setOverScrollRefreshShow(boolean show) {
    }

    public void setBottomView(IBottomView bottomView) {
        if (mBottomView != null) removeView(mBottomView.getView());
        mBottomView = bottomView;
        View v = bottomView.getView();
        v.setVisibility(GONE);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void finishLoadmore() {
        mLoading = false;
        if (mBottomView != null) {
            mBottomView.onFinish();
            mBottomView.getView().setVisibility(GONE);
        }
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mBottomView == null || child != mBottomView.getView()) return child;
        }
        return null;
    }

    private boolean canLoad() {
        View t = target();
        return mListener != null && mEnableLoadmore && !mPureScrollMode && !mLoading
                && t != null && !t.canScrollVertically(1);
    }

    private boolean canRefresh() {
        View t = target();
        return mListener != null && mEnableRefresh && !mPureScrollMode && t != null && !t.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - mDownY;
            return (dy < -mTouchSlop && canLoad()) || (dy > mTouchSlop && canRefresh());
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        float pull = PULL_DP * getResources().getDisplayMetrics().density;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The bottom view appears over the end of the child, which stays put; in the
                // library the child follows the finger.
                if (dy < 0 && mBottomView != null && canLoad()) {
                    mBottomView.getView().setVisibility(VISIBLE);
                    mBottomView.onPullingUp(Math.min(-dy / pull, 1f));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (up && -dy >= pull && canLoad()) {
                    mLoading = true;
                    if (mBottomView != null) mBottomView.startAnim();
                    mListener.onLoadMore(this);
                } else {
                    if (mBottomView != null && !mLoading) mBottomView.getView().setVisibility(GONE);
                    // No header view shows for a refresh, unlike the library.
                    if (up && dy >= pull && canRefresh()) mListener.onRefresh(this);
                }
                break;
        }
        return true;
    }
}
