// Stand-in for OnSwipeMenuItemClickListener of com.yanzhenjie:recyclerview-swipe 1.0 (not served by any registry).
package com.yanzhenjie.recyclerview.swipe;

public interface OnSwipeMenuItemClickListener {

    /** direction: 1 for the left menu, -1 for the right menu. */
    void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction);
}
