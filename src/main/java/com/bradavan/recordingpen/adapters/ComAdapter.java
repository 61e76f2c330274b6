package com.bradavan.recordingpen.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Common adapter for one-layout lists: every row is inflated from mLayoutId and filled by convert.
 * The list is kept by reference, so callers change it and then call notifyDataSetChanged.
 */
public abstract class ComAdapter<T> extends RecyclerView.Adapter<ComHolder> {

    protected Context mContext;
    protected int mLayoutId;
    protected List<T> mDatas;

    public ComAdapter(Context context, int layoutId, List<T> datas) {
        mContext = context;
        mLayoutId = layoutId;
        mDatas = datas;
    }

    @Override
    public ComHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent gives correct layout params; attach is false because
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
        return new ComHolder(view);
    }

    @Override
    public void onBindViewHolder(ComHolder holder, int position) {
        // position indexes mDatas directly, so the list must not shrink without a notify call.
        convert(holder, mDatas.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        return mDatas == null ? 0 : mDatas.size();
    }

    /**
     * Fills one row from its item.
     */
    public abstract void convert(ComHolder holder, T t);
}
