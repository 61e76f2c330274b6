// Stand-in for SwipeMenuRecyclerView of com.yanzhenjie:recyclerview-swipe 1.0 (not served by any registry): a RecyclerView whose rows have swipe menus.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/** The menus come from the creator when a SwipeMenuAdapter makes a row. */
public class SwipeMenuRecyclerView extends RecyclerView {

    SwipeMenuCreator mMenuCreator;
    OnSwipeMenuItemClickListener mMenuItemClickListener;

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setSwipeMenuItemClickListener(OnSwipeMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    /** Closes whichever row has its menu open. */
    public void smoothCloseMenu() {
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            if (row instanceof SwipeMenuLayout) ((SwipeMenuLayout) row).smoothCloseMenu();
        }
    }
}
