/*
 * Shows the app's download records (Down rows) on two tabs: unfinished ones with live progress and
 * pause/resume, and finished ones that can be played, deleted or multi-selected for combining.
 * DownManager callbacks update the matching Down record and post an EventMsg string on EventBus;
 * handleEvent receives it on the main thread and rebuilds the affected list. The fields choice
 * (visible tab), ischoose (select mode) and allpause (bulk toggle label) are shared by the click
 * handlers, the row binders and the list loaders. getAdapter must run before any loader, since
 * each loader calls notifyDataSetChanged on the adapters.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.beans.DownBean;
import com.bradavan.recordingpen.beans.EventMsg;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.utils.DownManager;
import com.bradavan.recordingpen.utils.NumberUtils;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.facebook.stetho.common.LogUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class DownListActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_choose)
    TextView mTvChoose;
    @BindView(R.id.tv_downing)
    TextView mTvDowning;
    @BindView(R.id.tv_downed)
    TextView mTvDowned;
    @BindView(R.id.rl_all)
    RelativeLayout mRlAll;
    @BindView(R.id.tv_all_pause)
    TextView mTvAllPause;
    @BindView(R.id.rv_downing)
    RecyclerView mRvDowning;
    @BindView(R.id.rv_downed)
    RecyclerView mRvDowned;
    @BindView(R.id.ll_operate)
    LinearLayout mLlOperate;
    @BindView(R.id.ll_pause)
    LinearLayout mLlPause;
    @BindView(R.id.ll_delete)
    LinearLayout mLlDelete;
    @BindView(R.id.v_divider)
    View mVDivider;
    @BindView(R.id.rl_delete)
    RelativeLayout mRlDelete;
    @BindView(R.id.rl_combine)
    RelativeLayout mRlCombine;
    /**
     * Empty-list placeholder; resetStatus and the two loaders show it when the list on the visible
     * tab has no items.
     */
    @BindView(R.id.rl_file)
    RelativeLayout mRlFile;

    /**
     * Visible tab, using the same values as resetStatus's tab. The loaders compare against it so
     * that only the visible tab's list decides the placeholder.
     */
    private int choice=0;

    private ComAdapter<Down> mDowningAdapter;

    private ComAdapter<DownBean> mDownedAdapter;

    /**
     * Select mode for the finished list. When true, rows show the iv_sel checkbox instead of the
     * delete icon and the operate bar is shown.
     */
    private boolean ischoose=false;

    /**
     * True means the next ll_pause tap pauses everything. Only the ll_pause handler flips it;
     * single-row pause and resume leave it unchanged.
     */
    private boolean allpause=true;

    @Override
    public int getLayoutId() {
        return R.layout.activity_down_list;
    }

    @Override
    public void initListener() {
        // These callbacks touch no views directly. The toast goes through runOnUiThread, and list
        // refreshes are posted as EventBus events that handleEvent processes on the main thread.
        DownManager.getInstance(this).setInterface(new DownManager.downInterface() {
            @Override
            public void success(String url, String path) {
                LogUtil.e("DownListActivity  downsuccess ,url =  " + url + ",path = " + path);
                // Marks the record finished with its file path and completion time, then saves it.
                // The downFinish event makes handleEvent reload both lists, so the item moves from
                // the in-progress tab to the finished tab.
                final Down down = Down.getDownByUrl(url);
                down.path=path;
                down.isfinish=true;
                down.time = VoiceTimeUtils.getcurrentDate();
                down.save();
                DownListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast("下载成功");
                    }
                });
                EventBus.getDefault().post(new EventMsg("downFinish"));
            }

            @Override
            public void fail(String errorMsg) {
                LogUtil.e("DownListActivity  downfail =  " + errorMsg);
                // Only messages containing one of these connection phrases reach the user, as a
                // fail event. Every other failure is only logged.
                if ((errorMsg.contains("Failed to connect to")||errorMsg.contains("Software caused connection abort"))){
                    EventBus.getDefault().post(new EventMsg("fail"));
                }
            }

            @Override
            public void onProgress(String url, long currentSize, long totalSize) {
                // Any progress report clears the paused flag, so a resumed task shows as running
                // once bytes arrive. current only grows: with 5,000,000 stored, a report of
                // 3,000,000 is ignored. total is overwritten every time. The record is saved and
                // the in-progress list reloaded on each report.
                Down down = Down.getDownByUrl(url);
                if (down.ispause) {
                    down.ispause = false;
                }
                if (currentSize > down.current) {
                    down.current = currentSize;
                }
                down.total = totalSize;
                down.save();
                LogUtil.e("DownListActivity  onProgress ,url =  " + url + ",currentSize = " + currentSize + ",totalSize = " + totalSize);
                EventBus.getDefault().post(new EventMsg("updateProgress"));
            }
        });
    }

    @Override
    public void initView() {
        // Opens on the in-progress tab. The lists are still empty here, so the placeholder stays
        // visible until onResume loads the data.
        resetStatus(1);
        getAdapter();
        mRvDowning.setLayoutManager(new LinearLayoutManager(this));
        mRvDowning.setAdapter(mDowningAdapter);
        mRvDowned.setLayoutManager(new LinearLayoutManager(this));
        mRvDowned.setAdapter(mDownedAdapter);
    }

    private void getAdapter() {

        // In-progress rows bind the Down records themselves, as collected by loadDowning.
        mDowningAdapter = new ComAdapter<Down>(this, R.layout.downing_item, mDowningList) {
            @Override
            public void convert(ComHolder holder, final Down bean) {
                holder.setText(R.id.tv_name,bean.name);
                // A paused row shows only its pause label; the size text and progress bar appear
                // only while the download runs.
                if (bean.ispause){
                    holder.setVisible(R.id.tv_pause,View.VISIBLE);
                    holder.setVisible(R.id.tv_size,View.GONE);
                    holder.setVisible(R.id.progressBar,View.GONE);
                }else {
                    holder.setVisible(R.id.tv_pause,View.GONE);
                    holder.setVisible(R.id.tv_size,View.VISIBLE);
                    holder.setVisible(R.id.progressBar,View.VISIBLE);
                    // Both byte counts are narrowed to int and converted to megabytes. For
                    // example, 3,145,728 of 10,485,760 bytes gives fc 3.0 and ft 10.0, each kept
                    // to two places by keepPrecision before the M suffix.
                    int current = (int) bean.current;
                    int total = (int) bean.total;
                    double fc = current * 1.0 / (1024 * 1024);
                    double ft = total * 1.0 / (1024 * 1024);
                    String c = NumberUtils.keepPrecision(String.valueOf(fc), 2);
                    String t = NumberUtils.keepPrecision(String.valueOf(ft), 2);
                    holder.setText(R.id.tv_size,  c + "M/" + t + "M");
                    // The bar's max and progress are raw byte counts within int range, so the bar
                    // fills in proportion to current over total.
                    holder.setMax(R.id.progressBar, total);
                    holder.setProgress(R.id.progressBar, current);
                }

                // Tapping a row toggles it. A paused row restarts its task into the same download
                // folder. A running row is saved as paused and the list reloaded before the task
                // is paused, so the row switches to its paused look first.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bean.ispause){

                            // Download folder under external storage; the ll_pause resume path
                            // builds the same folder.
                            String filepath = Environment.getExternalStorageDirectory() + "/mgtDownFile";
                            DownManager.getInstance(DownListActivity.this).asyncGetObjectSample(bean.url, bean.name, filepath);

                        }else {
                            Down down = Down.getDownByUrl(bean.url);
                            down.ispause =true;
                            down.save();

                            DownListActivity.this.loadDowning();
                            DownManager.getInstance(DownListActivity.this).pauseTask(bean.url);

                        }
                    }
                });

                // After confirmation, the task is paused before its record is deleted and the list
                // reloaded, so the task is told to stop before its row is removed.
                holder.setOnClickListener(R.id.iv_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       new MaterialDialog.Builder(mContext).
                                content("确定删除歌曲吗？").positiveText("确定").negativeText("取消").
                                onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        DownManager.getInstance(DownListActivity.this).pauseTask(bean.url);
                                       Down down = Down.getDownByUrl(bean.url);
                                       down.delete();
                                       DownListActivity.this.loadDowning();
                                       dialog.dismiss();
                                   }
                               }).onNegative(new MaterialDialog.SingleButtonCallback() {
                           @Override
                           public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                               dialog.dismiss();
                           }
                       }).show();
                   }
               });
               }
               };


        // Finished rows bind DownBean copies, whose ischeck flag carries the multi-selection used
        // by rl_combine and rl_delete.
        mDownedAdapter = new ComAdapter<DownBean>(this, R.layout.downed_item, mDownedList) {
            @Override
            public void convert(final ComHolder holder, final DownBean bean) {
                holder.setText(R.id.tv_name,bean.getName());
                holder.setText(R.id.tv_time,bean.getTime());
                // In select mode the checkbox replaces the delete icon; ischoose is read at bind
                // time, so toggling it needs a full notify.
                if (ischoose){
                    holder.setVisible(R.id.iv_delete,View.GONE);
                    holder.setVisible(R.id.iv_sel,View.VISIBLE);
                }else {
                    holder.setVisible(R.id.iv_delete,View.VISIBLE);
                    holder.setVisible(R.id.iv_sel,View.GONE);
                }
                if(bean.ischeck()){
                    holder.setImageView(R.id.iv_sel,R.mipmap.dwon_sel_sel);
                }else {
                    holder.setImageView(R.id.iv_sel,R.mipmap.down_sel_no);
                }

                holder.setOnClickListener(R.id.iv_sel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the check flag of the item at this row's position, then removes
                        // and reinserts it at the same index. The list order stays the same and
                        // the full refresh redraws the checkbox image.
                        DownBean data = mDownedList.get(holder.getAdapterPosition());
                        data.setIscheck(!data.ischeck());
                        mDownedList.remove(holder.getAdapterPosition());
                        mDownedList.add(holder.getAdapterPosition(), data);
                        notifyDataSetChanged();
                    }
                });

                holder.setOnClickListener(R.id.iv_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new MaterialDialog.Builder(mContext).
                                content("确定删除歌曲吗？").positiveText("确定").negativeText("取消").
                                onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Deletes the stored record found by this item's url, then
                                        // rebuilds the finished list from storage.
                                        Down down = Down.getDownByUrl(bean.getUrl());
                                        down.delete();
                                        DownListActivity.this.loadDowned();
                                        dialog.dismiss();
                                    }
                                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                });

                // A row tap plays the downloaded file by passing its path and type 1 to
                // MusicPlayActivity.
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DownListActivity.this,MusicPlayActivity.class);
                        intent.putExtra("path",bean.getPath());
                        intent.putExtra("type",1);
                        startActivity(intent);
                    }
                });
            }
        };

        }

    /**
     * Backing list of the in-progress adapter. The adapter was built with this reference, so
     * loadDowning clears and refills it rather than replacing it.
     */
    private List<Down> mDowningList=new ArrayList<>();

    /**
     * Backing list of the finished adapter, refilled in place by loadDowned for the same reason.
     */
    private List<DownBean> mDownedList=new ArrayList<>();



    @Override
    public void loadData() {
        // Registers for the progress and finish events; onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Rebuilds the finished list from every stored record with isfinish set. Each DownBean starts
     * unchecked, so any reload clears the current selection, including one triggered by a
     * downFinish event.
     */
    private void loadDowned(){

        mDownedList.clear();

        List<Down> list = Down.getDownList();

        for (Down down:list){
            if (down.isfinish){
                mDownedList.add(new DownBean(down.path,down.url,down.name,down.time,down.length,down.current,down.total
                ,down.isfinish,down.ispause,false));
            }
        }

        mDownedAdapter.notifyDataSetChanged();

        // Only the finished tab's emptiness may change the placeholder here; otherwise a reload
        // while the other tab is visible would override it.
        if (choice==0){
            if (mDownedList.size()==0){
                mRlFile.setVisibility(View.VISIBLE);
            }else {
                mRlFile.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads both lists whenever the activity returns to the foreground, for example after
        // the play or combine screens.
        loadDowned();
        loadDowning();
    }

    /**
     * Collects every record not yet finished, paused ones included, as the same Down objects that
     * the rows bind.
     */
    private  void loadDowning() {

        mDowningList.clear();
        List<Down> list = Down.getDownList();
        for (Down down:list){
            if (!down.isfinish){
                mDowningList.add(down);
            }
        }

        mDowningAdapter.notifyDataSetChanged();

        if (choice==1){
            if (mDowningList.size()==0){
                mRlFile.setVisibility(View.VISIBLE);
            }else {
                mRlFile.setVisibility(View.GONE);
            }
        }
    }

    @OnClick({R.id.iv_back, R.id.tv_choose, R.id.tv_downing, R.id.tv_downed, R.id.ll_pause, R.id.ll_delete, R.id.rl_combine, R.id.rl_delete})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_choose:
                // Toggles select mode, slides the operate bar in or out, and rebinds the rows so
                // they swap the delete icon for the checkbox.
                ischoose=!ischoose;
                if(ischoose){
                    mTvChoose.setText("取消");
                    togglePop(0);
                }else {
                    mTvChoose.setText("选择");
                    togglePop(1);
                }
                mDownedAdapter.notifyDataSetChanged();
                break;
            case R.id.tv_downing:
                resetStatus(1);
                break;
            case R.id.tv_downed:
                resetStatus(0);
                break;
            case R.id.ll_pause:
                // Both bulk actions do nothing on an empty in-progress list.
                if (mDowningList.size()==0){
                    return;
                }

                // Pause branch: each record is re-read by url, saved as paused, and its task
                // paused, then the list reloads. Resume branch: each task is restarted, and the
                // records keep ispause until onProgress clears it.
                if (allpause){
                    mTvAllPause.setText("全部继续");
                    allpause=false;
                    for (Down down:mDowningList){
                        Down down1 = Down.getDownByUrl(down.url);
                        down1.ispause=true;
                        down1.save();
                        DownManager.getInstance(this).pauseTask(down.url);
                    }

                    loadDowning();

                }else {

                    mTvAllPause.setText("全部暂停");
                    allpause=true;
                    String filepath = Environment.getExternalStorageDirectory() + "/mgtDownFile";
                    for (Down down:mDowningList){
                        DownManager.getInstance(this).asyncGetObjectSample(down.url, down.name, filepath);
                    }

                }
                break;
            case R.id.ll_delete:
                if (mDowningList.size()==0){
                    return;
                }

                new MaterialDialog.Builder(this).content("确定删除所有下载歌曲吗？").
                        positiveText("确定").negativeText("取消").onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The loop only deletes stored records; mDowningList itself is not changed
                        // until loadDowning runs after the loop.
                        for (Down down:mDowningList){
                            DownManager.getInstance(DownListActivity.this).pauseTask(down.url);
                            Down down1 = Down.getDownByUrl(down.url);
                            down1.delete();
                        }
                       loadDowning();
                        dialog.dismiss();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();

                break;
            case R.id.rl_combine:

                // Collects the paths of checked finished items. With one checked out of three, the
                // toast is shown and select mode stays on. With two or more, CombineActivity opens
                // and select mode ends.
                ArrayList<String> paths = new ArrayList<String>();
                for(DownBean voiceBean :mDownedList){
                    if (voiceBean.ischeck()){
                        paths.add(voiceBean.getPath());
                    }
                }
                if (paths.size() < 2) {
                    ToastUtils.showToast("请选择至少两个文件");
                    return;
                }

                Intent intent1 = new Intent(this,CombineActivity.class);
                intent1.putStringArrayListExtra("paths",paths);
                intent1.putExtra("type",1);
                startActivity(intent1);
                mTvChoose.setText("选择");
                ischoose = false;
                togglePop(1);
                mDownedAdapter.notifyDataSetChanged();

                break;
            case R.id.rl_delete:

                // An empty finished list and a list with nothing checked get the same toast. The
                // loop stops at the first checked item, so i is only 0 or 1.
                if(mDownedList.size()==0){
                    ToastUtils.showToast("请选择至少一个文件");
                    return;
                }
                int i=0;

                for(DownBean downBean :mDownedList){
                    if (downBean.ischeck()){
                        i++;
                        break;
                    }
                }

                if (i==0){
                    ToastUtils.showToast("请选择至少一个文件");
                    return;
                }

                new MaterialDialog.Builder(this).
                        content("确定删除歌曲吗？").positiveText("确定").negativeText("取消").
                        onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Deletes every checked record, then reloads the finished list,
                                // which also clears the checks. Select mode stays on afterwards.
                                for(DownBean downBean :mDownedList){
                                    if (downBean.ischeck()){
                                        Down down = Down.getDownByUrl(downBean.getUrl());
                                        down.delete();
                                    }
                                }
                                DownListActivity.this.loadDowned();
                                dialog.dismiss();
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();

                break;
        }
    }

    /**
     * tab follows the same meaning as choice: 0 is the finished tab and 1 is the in-progress tab.
     * The operate bar is shown only on the finished tab while in select mode.
     */
    private void resetStatus(int tab) {

        // Set first so that later loader calls know which tab is visible.
        choice=tab;

        if (tab == 0) {
            mTvDowned.setBackgroundColor(Color.WHITE);
            mTvDowned.setTextColor(0xff199eff);
            mTvDowning.setBackgroundColor(Color.TRANSPARENT);
            mTvDowning.setTextColor(0xffffffff);
            mRlAll.setVisibility(View.GONE);
            mRvDowning.setVisibility(View.GONE);
            mRvDowned.setVisibility(View.VISIBLE);
            if (ischoose) {
                mLlOperate.setVisibility(View.VISIBLE);
            } else {
                mLlOperate.setVisibility(View.GONE);
            }
            mTvChoose.setVisibility(View.VISIBLE);
            mRlFile.setVisibility(View.GONE);

            // Uses the list sizes as last loaded, so the placeholder matches the data that is on
            // screen.
            if (mDownedList.size()==0){
                mRlFile.setVisibility(View.VISIBLE);
            }

        } else {
            mTvDowned.setBackgroundColor(Color.TRANSPARENT);
            mTvDowned.setTextColor(0xffffffff);
            mTvDowning.setBackgroundColor(Color.WHITE);
            mTvDowning.setTextColor(0xff199eff);
            mRlAll.setVisibility(View.VISIBLE);
            mRvDowning.setVisibility(View.VISIBLE);
            mRvDowned.setVisibility(View.GONE);
            mLlOperate.setVisibility(View.GONE);
            mTvChoose.setVisibility(View.GONE);
            mRlFile.setVisibility(View.GONE);

            if (mDowningList.size()==0){
                mRlFile.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * 0 shows the operate bar with the enter animation; any other value hides it and plays the
     * exit animation.
     */
    private void togglePop(int i){
        if (i==0){
            mLlOperate.setVisibility(View.VISIBLE);
            mLlOperate.startAnimation(AnimationUtils.loadAnimation(this,R.anim.anim_enter_bottom));
        }else {
            mLlOperate.setVisibility(View.GONE);
            mLlOperate.startAnimation(AnimationUtils.loadAnimation(this,R.anim.anim_exit_bottom));
        }
    }


    /**
     * Formats the span that VoiceTimeUtils.timeSpanSecond derives from time as a clock string.
     * Minutes are zero-padded only when hours are shown, and seconds always take two digits.
     * Examples: hour 1, minute 5, second 7 gives 1:05:07; minute 12, second 30 gives 12:30; minute
     * 0, second 9 gives 0:09.
     */
    private String controlZero(long time) {

        VoiceTimeUtils ts = VoiceTimeUtils.timeSpanSecond(time);
        StringBuilder sb = new StringBuilder();

        if(ts.mSpanHour>0){
            sb.append(ts.mSpanHour+":");

            if(ts.mSpanMinute==0){
                sb.append("00:");
            }else if(ts.mSpanMinute<10){
                sb.append("0"+ts.mSpanMinute+":");
            }else {
                sb.append(ts.mSpanMinute+":");
            }
        }else {
            if(ts.mSpanMinute==0){
                sb.append("0:");
            }else {
                sb.append(ts.mSpanMinute+":");
            }
        }

        if (ts.mSpanSecond==0){
            sb.append("00");
        }else if(ts.mSpanSecond<10){
            sb.append("0" + ts.mSpanSecond);
        }else {
            sb.append(ts.mSpanSecond);
        }

        return sb.toString();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in loadData so the bus stops delivering events to this
        // activity.
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MainThread)
    public void handleEvent(EventMsg eventMsg) {
        // Dispatches on the strings posted by the DownManager callbacks. downFinish reloads both
        // lists because the item changes tabs. Any other string is ignored.
        if (eventMsg.getMsg().equals("updateProgress")) {
            loadDowning();
        }else if(eventMsg.getMsg().equals("downFinish")){
            loadDowned();
            loadDowning();
        }else if (eventMsg.getMsg().equals("fail")){
            ToastUtils.showToast("下载异常，网络错误");
        }
    }
}
