/*
 * Keeps its own copy of a list of Voice recordings and shows each one as a row with name, time and
 * a clock-style length, so the rows can be reordered by drag and removed by swipe. The
 * ItemTouchHelperAdapter callbacks onItemMove and onItemDismiss change that copy and tell the
 * RecyclerView, and getItems hands back the list in its current order. ItemViewHolder turns a row
 * grey while it is dragged and back to white afterwards.
 */
package com.bradavan.recordingpen.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.itemtouchhelper.ItemTouchHelperAdapter;
import com.bradavan.recordingpen.itemtouchhelper.ItemTouchHelperViewHolder;
import com.bradavan.recordingpen.itemtouchhelper.OnStartDragListener;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CombineAdapter extends RecyclerView.Adapter<CombineAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Filled from the constructor's list, so moves and removals here leave the caller's list
     * unchanged; getItems returns this list itself, not a copy.
     */
    private final List<Voice> mItems = new ArrayList<>();

    private final OnStartDragListener mDragStartListener;

    public CombineAdapter(Context context, OnStartDragListener dragStartListener, List<Voice> list) {
        mDragStartListener = dragStartListener;
        mItems.addAll(list);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.combine_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        holder.tv_name.setText(mItems.get(position).name);
        holder.tv_time.setText(mItems.get(position).time);
        holder.tv_leng.setText(controlZero(mItems.get(position).length));

    }

    @Override
    public void onItemDismiss(int position) {
        // Removing moves each later item down one position; notifyItemRemoved lets the view
        // animate that change instead of rebinding every row.
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps only the two given positions, and the list and the view change together so bound
        // rows keep matching mItems; every move returns true.
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * View holder that implements {@link ItemTouchHelperViewHolder} and highlights the row
     * while it is being dragged.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {

        public final TextView tv_name;
        public final TextView tv_leng;
        public final TextView tv_time;

        public ItemViewHolder(View itemView) {
            super(itemView);

            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_leng = (TextView) itemView.findViewById(R.id.tv_leng);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Formats a length as h:mm:ss when it has hours and as m:ss otherwise, padding minutes only
     * after an hour and seconds always to two digits: 1 h 5 min 3 s gives "1:05:03", 12 min 30 s
     * gives "12:30" and 7 s gives "0:07".
     */
    private String controlZero(long time) {
        VoiceTimeUtils ts = VoiceTimeUtils.timeSpanSecond(time);
        StringBuilder sb = new StringBuilder();
        if (ts.mSpanHour > 0) {
            sb.append(ts.mSpanHour + ":");
            if (ts.mSpanMinute == 0) {
                sb.append("00:");
            } else if (ts.mSpanMinute < 10) {
                sb.append("0" + ts.mSpanMinute + ":");
            } else {
                sb.append(ts.mSpanMinute + ":");
            }
        } else {
            if (ts.mSpanMinute == 0) {
                sb.append("0:");
            } else {
                sb.append(ts.mSpanMinute + ":");
            }
        }
        if (ts.mSpanSecond == 0) {
            sb.append("00");
        } else if (ts.mSpanSecond < 10) {
            sb.append("0" + ts.mSpanSecond);
        } else {
            sb.append(ts.mSpanSecond);
        }
        return sb.toString();
    }

    public List<Voice> getItems() {
        return mItems;
    }
}
