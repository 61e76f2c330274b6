package com.bradavan.recordingpen.itemtouchhelper;

/**
 * Simple interface for view holders that have a state in relation to touch events.  After a
 * {@link ItemTouchHelper.Callback} calls a view holder's {@link ItemTouchHelperViewHolder#onItemSelected()} * the implementation can then update the internal state of the view.  * Similarly,
 * when {@link ItemTouchHelperViewHolder#onItemClear()} is called the implementation can then
 * revert the temporary state.一般用于更改拖动条目的背景色
 *
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Called when the {@link ItemTouchHelper} first registers an item as being moved or swiped.当滑动控件ItemTouchHelper第一注册项为正在移动或滑动
     * Implementations should update the item view to indicate it's active state.
     */
    void onItemSelected();


    /**
     * Called when the {@link ItemTouchHelper} has completed the move or swipe, and the active item
     * state should be cleared.activity中调用adapter结束回调触发
     */
    void onItemClear();
}
