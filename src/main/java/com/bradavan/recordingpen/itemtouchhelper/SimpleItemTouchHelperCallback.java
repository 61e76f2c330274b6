/*
 * Works as the bridge between ItemTouchHelper and a list adapter. Movement flags allow vertical
 * drags and swipes to either side. Each gesture is translated into adapter positions and passed to
 * ItemTouchHelperAdapter. The adapter, fixed at construction, does all the reordering and removal,
 * and the callback only reports the gestures.
 */
package com.bradavan.recordingpen.itemtouchhelper;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Long-press drags a row up or down, a side swipe removes it. Moves and removals go to the
 * adapter; holders that implement ItemTouchHelperViewHolder are told when a drag starts and ends.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    /**
     * The only target of move and dismiss events; it is final, so one callback serves one adapter.
     */
    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Dragging starts on a long press with no drag handle needed.
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping starts from a plain side swipe on any row.
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Only UP and DOWN are allowed for drags, so rows cannot be dragged sideways.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        // makeMovementFlags packs both masks for the idle state and for their own drag and swipe
        // states.
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning the adapter's answer lets it refuse a move; on true ItemTouchHelper keeps
        // dragging from the new position. Either position can be RecyclerView.NO_POSITION (-1)
        // while a row is being rebound.
        return mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // direction is not passed on, so a swipe to the start and one to the end both remove the
        // row.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 拖动开始时改变条目背景
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        // Runs after the holder has been notified, so the holder changes its look before
        // ItemTouchHelper handles the new state.
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first so ItemTouchHelper resets the view before the holder restores its own
        // background.
        super.clearView(recyclerView, viewHolder);
        // 拖动结束恢复背景
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
