// Stand-in for SwipeMenuAdapter of com.yanzhenjie:recyclerview-swipe 1.0 (not served by any registry): wraps each row's content with its menus.
package com.yanzhenjie.recyclerview.swipe;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SwipeMenuAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View content = onCreateContentView(parent, viewType);
        SwipeMenuCreator creator = parent instanceof SwipeMenuRecyclerView
                ? ((SwipeMenuRecyclerView) parent).mMenuCreator : null;
        if (creator == null) return onCompatCreateViewHolder(content, viewType);
        SwipeMenu left = new SwipeMenu();
        SwipeMenu right = new SwipeMenu();
        creator.onCreateMenu(left, right, viewType);
        return onCompatCreateViewHolder(new SwipeMenuLayout(content, left, right), viewType);
    }

    @Override
    public void onViewRecycled(VH holder) {
        if (holder.itemView instanceof SwipeMenuLayout) ((SwipeMenuLayout) holder.itemView).closeNow();
    }

    public abstract View onCreateContentView(ViewGroup parent, int viewType);

    /** realContentView is the row the list shows: the content, wrapped with its menus when it has any. */
    public abstract VH onCompatCreateViewHolder(View realContentView, int viewType);
}
