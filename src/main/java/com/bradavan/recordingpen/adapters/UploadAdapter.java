/*
 * Feeds a RecyclerView with UploadBean rows whose getType value picks one of four layouts, but
 * only types 1 and 3 get their views bound. Type 1 rows show name, length and either a paused
 * label or a megabyte counter with a progress bar, and tapping the row toggles between pause and
 * continue. Type 3 rows show name and length only. Both bound types offer a delete icon behind a
 * confirmation dialog. User actions go out through the ItemClickListener given to setOnItemClick,
 * and the adapter never edits mDatas itself, so changes show only after updateList.
 */
package com.bradavan.recordingpen.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.beans.UploadBean;
import com.bradavan.recordingpen.utils.NumberUtils;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;

import java.util.List;

public class UploadAdapter extends RecyclerView.Adapter<UploadAdapter.ViewHolder> {
    /**
     * Holds the caller's list by reference, so outside edits to it appear only after updateList or
     * another notify call.
     */
    List<UploadBean> mDatas;
    private ItemClickListener mItemClickListener;
    private Context mContext;

    /**
     * The context is kept for building the delete dialogs; the list must not be null because
     * getItemCount calls size on it.
     */
    public UploadAdapter(List<UploadBean> datas, Context context) {
        this.mDatas = datas;
        this.mContext = context;
    }

    /**
     * Swaps in the new list and rebinds every row; there is no per-item diff, so all visible rows
     * are redrawn.
     */
    public void updateList(List<UploadBean> datas) {
        this.mDatas = datas;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // The layout follows getItemViewType; types 0 and 2 get a layout, but the ViewHolder looks
        // up no child views for them.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.upload_item1, parent, false);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.downing_item, parent, false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.upload_item2, parent, false);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.upload_item, parent, false);
        }
        // viewType is passed on so the holder knows which child views exist in the inflated
        // layout.
        return new ViewHolder(view, viewType);
    }
    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Only types 1 and 3 are bound; rows of type 0 and 2 keep their inflated layout unchanged.
        if (getItemViewType(position) == 1) {
            holder.tvName.setText(mDatas.get(position).getName());
            holder.tvLeng.setText(controlZero(mDatas.get(position).getLength()));
            // A paused row hides the size text and bar and shows the paused label instead; both
            // branches set all three visibilities because holders are recycled between rows.
            if (mDatas.get(position).ispause()) {
                holder.tvPause.setVisibility(View.VISIBLE);
                holder.tvSize.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.tvPause.setVisibility(View.GONE);
                holder.tvSize.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Both values are cast to int before use, so the bar and the megabyte figures work
                // within int range.
                int current = (int) mDatas.get(position).getCurrent();
                int total = (int) mDatas.get(position).getTotal();
                // Dividing by 1024*1024 turns the counts into megabytes; for example current
                // 1572864 gives 1.5 and total 3145728 gives 3.0, which are then passed to
                // NumberUtils.keepPrecision with 2.
                double fc = current * 1.0 / (1024 * 1024);
                double ft = total * 1.0 / (1024 * 1024);
                String c = NumberUtils.keepPrecision(String.valueOf(fc), 2);
                String t = NumberUtils.keepPrecision(String.valueOf(ft), 2);
                holder.tvSize.setText(c + "M/" + t + "M");
                // The bar uses the raw counts rather than megabytes, so its fill is current over
                // total.
                holder.progressBar.setMax(total);
                holder.progressBar.setProgress(current);
            }
            // The listener is checked at click time, so setOnItemClick may be called after rows
            // are bound; tapping a paused row asks to continue with album id, path and name, and
            // tapping an active row asks to pause by path.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        if (mDatas.get(position).ispause()) {
                            mItemClickListener.onContinue(mDatas.get(position).getAlumbid(), mDatas.get(position).getPath(), mDatas.get(position).getName());
                        } else {
                            mItemClickListener.onPause(mDatas.get(position).getPath());
                        }
                    }
                }
            });
            // Deletion runs only after the positive button; both buttons dismiss the dialog, and
            // the row itself is not removed here.
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(mContext)
                            .content("确定删除歌曲吗？")
                            .positiveText("确定")
                            .negativeText("取消")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (mItemClickListener != null) {
                                        // Reports the path of an in-progress item; the type 3
                                        // branch below reports through deleteUploaded instead.
                                        mItemClickListener.deleteUploading(mDatas.get(position).getPath());
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        } else if (getItemViewType(position) == 3) {
            holder.tvName.setText(mDatas.get(position).getName());
            holder.tvLeng.setText(controlZero(mDatas.get(position).getLength()));
            // Same confirmation flow as type 1, but the chosen path goes to deleteUploaded.
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new MaterialDialog.Builder(mContext)
                            .content("确定删除歌曲吗？")
                            .positiveText("确定")
                            .negativeText("取消")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if (mItemClickListener != null) {
                                        mItemClickListener.deleteUploaded(mDatas.get(position).getPath());
                                    }
                                    dialog.dismiss();
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Types 0 to 3 map to themselves and any other stored type becomes -1, which matches none of
     * the layout branches in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        return mDatas.get(position).getType() == 0 ? 0 : mDatas.get(position).getType() == 1 ? 1 : mDatas.get(position).getType() == 2 ? 2 : mDatas.get(position).getType() == 3 ? 3 : -1;
    }

    /**
     * Fields are filled only for view types 1 and 3 and stay null otherwise, which is why
     * onBindViewHolder touches them only for those types.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvLeng;
        public TextView tvTime;
        public ImageView ivDelete;
        public TextView tvPause;
        public ProgressBar progressBar;
        public TextView tvSize;

        public ViewHolder(View view, int viewType) {
            super(view);
            // Type 1 layouts carry the pause label, progress bar and size text as well as the
            // fields that type 3 uses.
            if (viewType == 1) {
                tvName = (TextView) view.findViewById(R.id.tv_name);
                tvLeng = (TextView) view.findViewById(R.id.tv_leng);
                tvTime = (TextView) view.findViewById(R.id.tv_time);
                ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
                tvPause = (TextView) view.findViewById(R.id.tv_pause);
                progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                tvSize = (TextView) view.findViewById(R.id.tv_size);
            } else if (viewType == 3) {
                tvName = (TextView) view.findViewById(R.id.tv_name);
                tvLeng = (TextView) view.findViewById(R.id.tv_leng);
                ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
            }
        }
    }


    public void setOnItemClick(ItemClickListener onItemClick) {
        this.mItemClickListener = onItemClick;
    }

    /**
     * Callbacks for user actions on rows; the adapter only calls them and leaves any list change
     * to the implementer.
     */
    public interface ItemClickListener {
        void onContinue(int albumId, String path, String name);

        void onPause(String path);

        void deleteUploaded(String path);

        void deleteUploading(String path);
    }

    /**
     * Formats a length as H:MM:SS when hours are present and M:SS otherwise, splitting it with
     * VoiceTimeUtils.timeSpanSecond. For example, 1 hour, 5 minutes and 7 seconds gives "1:05:07",
     * 12 minutes and 30 seconds gives "12:30", and 9 seconds alone gives "0:09".
     */
    private String controlZero(long time) {
        VoiceTimeUtils ts = VoiceTimeUtils.timeSpanSecond(time);
        StringBuilder sb = new StringBuilder();
        if (ts.mSpanHour > 0) {
            sb.append(ts.mSpanHour + ":");
            // Minutes are zero-padded only when hours are shown, so the hour form always has two
            // minute digits.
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
        // Seconds are always printed with two digits.
        if (ts.mSpanSecond == 0) {
            sb.append("00");
        } else if (ts.mSpanSecond < 10) {
            sb.append("0" + ts.mSpanSecond);
        } else {
            sb.append(ts.mSpanSecond);
        }
        return sb.toString();
    }
}
