/*
 * Lists devices in a swipe-menu RecyclerView and marks which one holds the current Bluetooth
 * connection. On each bind a row of type -1 asks the RxBleHelper singleton whether it is connected
 * and compares the connected MAC with the row's own. update swaps in a new list and rebinds every
 * row, which also refreshes each status. A row tap is reported by position to the listener set
 * through setOnItemClick.
 */
package com.bradavan.recordingpen.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.dtlibrary.ble.RxBleHelper;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Device;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuAdapter;

import java.util.List;

public class DeviceAdapter extends SwipeMenuAdapter<DeviceAdapter.ViewHolder> {

    /**
     * Holds the caller's list reference, not a copy, so changes to that list show on the next
     * redraw.
     */
    List<Device> mDatas;

    RxBleHelper mRxBleHelper;

    public DeviceAdapter(List<Device> list) {
        mDatas = list;
        mRxBleHelper = RxBleHelper.getInstance();
    }

    @Override
    public View onCreateContentView(ViewGroup parent, int viewType) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.list_device, parent, false);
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
                // The listener is called without a null check, so setOnItemClick has to be called
                // before any row can be tapped.
                mItemClickListener.onClick(position);
            }
        });
        holder.mTvName.setText(mDatas.get(position).deviceName);
        // Rows of any other type show the layout's plain status, also in a recycled holder.
        if (mDatas.get(position).type == -1) {
            if (mRxBleHelper.isConnect()) {
                // A row shows online only when a connection exists and its MAC equals this row's;
                // otherwise it shows not connected with the grey dot. Both colours are opaque ARGB
                // greys, the darker one for online.
                if (mRxBleHelper.getConnectedDeviceMac().equals(mDatas.get(position).mac)) {
                    holder.mTvStatus.setText("在线");
                    holder.mTvStatus.setTextColor(0xff414141);
                    holder.mIvStatus.setImageResource(R.drawable.dot_online);

                } else {
                    holder.mTvStatus.setText("未连接");
                    holder.mTvStatus.setTextColor(0xff999999);
                    holder.mIvStatus.setImageResource(R.drawable.dot_disconnect);
                }
            } else {
                holder.mTvStatus.setText("未连接");
                holder.mTvStatus.setTextColor(0xff999999);
                holder.mIvStatus.setImageResource(R.drawable.dot_disconnect);
            }

        } else {
            holder.mTvStatus.setText("未连接");
            holder.mTvStatus.setTextColor(0xff999999);
            holder.mIvStatus.setImageDrawable(null);
        }

    }

    /**
     * Replaces the list instead of merging into it, then rebinds all rows, so each connection
     * status is read again.
     */
    public void update(List<Device> list) {

        mDatas = list;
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
        public TextView mTvStatus;
        public ImageView mIvStatus;

        public ViewHolder(View view) {
            super(view);
            mTvName = (TextView) view.findViewById(R.id.tv_name);
            mTvStatus = (TextView) view.findViewById(R.id.tv_status);
            mIvStatus = (ImageView) view.findViewById(R.id.iv_status);
        }
    }
}
