package com.bradavan.recordingpen.itemtouchhelper;

import android.support.v7.widget.RecyclerView;

/**
 * Listener for manual initiation of a drag.ViewHolder调用手动开始拖动事件
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.正在拖动的ViewHolder
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
