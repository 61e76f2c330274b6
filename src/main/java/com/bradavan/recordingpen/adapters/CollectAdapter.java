/*
 * RecyclerView adapter behind a swipe menu. SwipeMenuAdapter wraps each row inflated in
 * onCreateContentView and hands the inner view to onCompatCreateViewHolder. Each row shows the
 * item's full name, and a click reports the row's position to the single ItemClickListener.
 */
package com.bradavan.recordingpen.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.result.CollectResult;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

/**
 * Lists collected sound files with a swipe menu. The list is the caller's own, so addAll and
 * clear change it too.
 */
public class CollectAdapter extends SwipeMenuAdapter<CollectAdapter.ViewHolder> {

    /**
     * Must not be null: getItemCount calls size() on it directly.
     */
    public List<CollectResult.DataBean> mDatas;

    private ItemClickListener mItemClickListener;

    public CollectAdapter(List<CollectResult.DataBean> list) {
        mDatas = list;
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        // attachToRoot is false because the row must not be added to parent here; the RecyclerView
        // places it itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.collect_item, parent, false);
    }

    @Override
    public ViewHolder onCompatCreateViewHolder(View realContentView, int viewType) {
        return new ViewHolder(realContentView);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A new listener is set on every bind, replacing the one from the row's previous item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    // The position is read at click time because the bound position can be stale
                    // after inserts or removals. It is RecyclerView.NO_POSITION (-1) once the row
                    // is gone.
                    mItemClickListener.onClick(holder.getAdapterPosition());
                }
            }
        });
        holder.mTvName.setText(mDatas.get(position).getFull_name());
    }

    /**
     * Appends one page and redraws.
     */
    public void addAll(List<CollectResult.DataBean> list) {
        mDatas.addAll(list);
        // notifyDataSetChanged rebinds every row: appending a page of 20 to 100 items redraws all
        // 120.
        notifyDataSetChanged();
    }

    public void clear() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClick(ItemClickListener onItemClick) {
        mItemClickListener = onItemClick;
    }

    public interface ItemClickListener {
        void onClick(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvName;

        public ViewHolder(View view) {
            super(view);
            mTvName = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
