/*
 * Row holder for ComAdapter. Its setters reach a child view by id through getView, which searches
 * itemView the first time and then serves the view from a SparseArray. Each setter casts to the
 * type it needs, so the id must belong to a view of that type.
 */
package com.bradavan.recordingpen.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Row holder of ComAdapter. Views are found by id once and kept.
 */
public class ComHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> mViews = new SparseArray<>();

    public ComHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V getView(int viewId) {
        // The cast is unchecked here. A wrong type shows up as ClassCastException in the calling
        // setter, for example setText on an ImageView id.
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            // A missing id caches null, so the next call searches again, and every setter but
            // setEnable then fails on the null view.
            mViews.put(viewId, view);
        }
        return (V) view;
    }

    public void setText(int viewId, String text) {
        TextView tv = getView(viewId);
        tv.setText(text);
    }

    /**
     * visibility is View.VISIBLE / View.INVISIBLE / View.GONE.
     */
    public void setVisible(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
    }

    public void setImageView(int viewId, int resId) {
        ImageView iv = getView(viewId);
        iv.setImageResource(resId);
    }

    /**
     * Loads the image at url (domain + path) with Glide.
     */
    public void loadNetImage(int viewId, String url) {
        ImageView iv = getView(viewId);
        // Glide.with takes the row's context, which ties the load to that context's lifecycle when
        // it is an Activity.
        Glide.with(itemView.getContext()).load(url).into(iv);
    }

    /**
     * Rows without this view are left alone.
     */
    public void setEnable(int viewId, boolean enable) {
        View view = getView(viewId);
        if (view != null) {
            view.setEnabled(enable);
        }
    }

    public void setMax(int viewId, int max) {
        ProgressBar pb = getView(viewId);
        pb.setMax(max);
    }

    public void setProgress(int viewId, int progress) {
        ProgressBar pb = getView(viewId);
        pb.setProgress(progress);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }

    /**
     * Click on the whole row.
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
