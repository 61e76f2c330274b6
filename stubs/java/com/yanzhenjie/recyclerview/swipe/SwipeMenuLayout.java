// Stand-in for the row view of com.yanzhenjie:recyclerview-swipe 1.0 (not served by any registry): content with its menus beside it.
package com.yanzhenjie.recyclerview.swipe;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The left menu sits left of the content and the right menu right of it; a sideways swipe (or a
 * long press) scrolls the row to show one. A tap on a menu button calls the list's listener.
 */
class SwipeMenuLayout extends ViewGroup implements Closeable {

    private final View mContent;
    private final LinearLayout mLeft;
    private final LinearLayout mRight;
    private final int mTouchSlop;
    private ObjectAnimator mAnimator;
    private float mDownX;
    private float mDownY;
    private int mDownScroll;
    private boolean mDragging;

    SwipeMenuLayout(View content, SwipeMenu left, SwipeMenu right) {
        super(content.getContext());
        mContent = content;
        // The row takes the place (and the layout params) the list gave the content.
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        if (lp != null) setLayoutParams(lp);
        int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        mLeft = menuView(left, 1);
        mRight = menuView(right, -1);
        addView(mLeft);
        addView(mRight);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setOnLongClickListener(v -> {
            if (getScrollX() != 0) smoothCloseMenu();
            else smoothScrollTo(mRight.getChildCount() > 0 ? mRight.getWidth() : -mLeft.getWidth());
            return true;
        });
    }

    private LinearLayout menuView(SwipeMenu menu, int direction) {
        LinearLayout view = new LinearLayout(getContext());
        for (int i = 0; i < menu.mItems.size(); i++) {
            View item = menu.mItems.get(i).makeView();
            final int menuPosition = i;
            item.setOnClickListener(v -> {
                if (!(getParent() instanceof SwipeMenuRecyclerView)) return;
                SwipeMenuRecyclerView list = (SwipeMenuRecyclerView) getParent();
                if (list.mMenuItemClickListener != null) {
                    list.mMenuItemClickListener.onItemClick(this, list.getChildAdapterPosition(this), menuPosition, direction);
                }
            });
            view.addView(item);
        }
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        int height = mContent.getMeasuredHeight();
        int menuWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int menuHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mLeft.measure(menuWidth, menuHeight);
        mRight.measure(menuWidth, menuHeight);
        setMeasuredDimension(mContent.getMeasuredWidth(), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        mContent.layout(0, 0, w, h);
        mLeft.layout(-mLeft.getMeasuredWidth(), 0, 0, h);
        mRight.layout(w, 0, w + mRight.getMeasuredWidth(), h);
    }

    @Override
    public void smoothCloseMenu() {
        smoothScrollTo(0);
    }

    /** Closes at once, for a row that is recycled. */
    void closeNow() {
        if (mAnimator != null) mAnimator.cancel();
        scrollTo(0, 0);
    }

    private void smoothScrollTo(int x) {
        if (x != 0 && getParent() instanceof ViewGroup) {
            // One open row at a time.
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View row = parent.getChildAt(i);
                if (row != this && row instanceof SwipeMenuLayout) ((SwipeMenuLayout) row).smoothCloseMenu();
            }
        }
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), x).setDuration(200);
        mAnimator.start();
    }

    /** Follows a sideways drag; true while one is going on. */
    private boolean drag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getRawX();
                mDownY = ev.getRawY();
                mDownScroll = getScrollX();
                mDragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - mDownX;
                if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getRawY() - mDownY)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // No tap or long press comes out of a swipe.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mDragging) {
                    int x = Math.max(-mLeft.getWidth(), Math.min(mRight.getWidth(), mDownScroll - (int) dx));
                    scrollTo(x, 0);
                }
                return mDragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) return false;
                mDragging = false;
                int x = getScrollX();
                // Only where the drag stopped counts here, at half a menu's width; the library
                // also opens or closes on a fling.
                smoothScrollTo(x > mRight.getWidth() / 2 ? mRight.getWidth() : x < -mLeft.getWidth() / 2 ? -mLeft.getWidth() : 0);
                return true;
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (drag(ev)) return true;
        return super.onTouchEvent(ev) || ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
