/*
 * Lists friends in a swipe-menu RecyclerView with nickname and avatar. The caller sets domain,
 * which is put in front of each image path, and changes the rows through addAll and clear, which
 * alter the list given to the constructor. A row tap goes to the listener from setOnItemClick when
 * one is set; otherwise it opens FriendsActivity with the friend's nickname and uid.
 */
package com.bradavan.recordingpen.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.activitys.FriendsActivity;
import com.bradavan.recordingpen.result.FriendResult;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

public class FriendAdapter extends SwipeMenuAdapter<FriendAdapter.ViewHolder> {

    /**
     * The same list the caller passed in; addAll and clear change it in place, so the caller sees
     * those changes too.
     */
    public List<FriendResult.DataBean> mDatas;

    /**
     * Set by the caller before rows are bound, and joined in front of each friend's image path to
     * form the address the avatar is loaded from.
     */
    public String domain;

    private Context mContext;

    public FriendAdapter(List<FriendResult.DataBean> list, Context context) {
        mDatas = list;
        mContext = context;
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item, parent, false);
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
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set listener takes the tap over completely; the default friend screen opens
                // only when none was given.
                if (mItemClickListener != null) {
                    mItemClickListener.onClick(position);
                } else {
                    Intent intent = new Intent(mContext, FriendsActivity.class);
                    intent.putExtra("name", mDatas.get(position).getNickname());
                    intent.putExtra("id", mDatas.get(position).getUid());
                    mContext.startActivity(intent);
                }

            }
        });
        holder.mTvName.setText(mDatas.get(position).getNickname());
        // With no image, the row's load is cleared and the layout's default icon put back, so a
        // recycled row does not show an earlier friend's picture.
        if (mDatas.get(position).getImage() != null && !mDatas.get(position).getImage().equals(""))
            Glide.with(mContext).load(domain + mDatas.get(position).getImage()).into(holder.mIvIcon);
        else {
            Glide.clear(holder.mIvIcon);
            holder.mIvIcon.setImageResource(R.mipmap.ic_launcher);
        }

    }

    /**
     * Appends a batch of friends and rebinds every row, since the new rows' positions are not
     * passed to the view.
     */
    public void addAll(List<FriendResult.DataBean> data) {
        mDatas.addAll(data);
        notifyDataSetChanged();
    }

    public void clear() {
        // Clears the data and tells the view, so it holds no rows the list no longer has.
        mDatas.clear();
        notifyDataSetChanged();
    }

    private ItemClickListener mItemClickListener;

    public void setOnItemClick(ItemClickListener onItemClick) {
        mItemClickListener = onItemClick;
    }

    public interface ItemClickListener {
        void onClick(int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTvName;
        public ImageView mIvIcon;

        public ViewHolder(View view) {
            super(view);
            mTvName = (TextView) view.findViewById(R.id.tv_name);
            mIvIcon = (ImageView) view.findViewById(R.id.iv_icon);
        }
    }
}
