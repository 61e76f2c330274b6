// Stand-in for SwipeMenuCreator of com.yanzhenjie:recyclerview-swipe 1.0 (not served by any registry).
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuCreator {

    void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType);
}
