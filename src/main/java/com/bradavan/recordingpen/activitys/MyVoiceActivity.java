/*
 * Shows the user's recordings in two tabs: local recordings read from the Voice table, and upload
 * tasks read from the Upload table. In choose mode the local rows can be multi-selected and then
 * deleted, combined or uploaded. Outside choose mode the "more" button opens the bottom operation
 * bar for a single row, whose index is stored in choice. Uploading first shows an album chooser
 * filled from the network. Tapping an album starts an UploadManager task and saves an Upload row.
 * The UploadManager callbacks then update that row, remove the uploaded local recording and its
 * file, and rebuild both lists on the UI thread.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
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
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.adapters.UploadAdapter;
import com.bradavan.recordingpen.beans.EventMsg;
import com.bradavan.recordingpen.beans.UploadBean;
import com.bradavan.recordingpen.beans.VoiceBean;
import com.bradavan.recordingpen.db.Upload;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.result.AlumResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.DetectTool;
import com.bradavan.recordingpen.utils.FileUtils;
import com.bradavan.recordingpen.utils.UploadManager;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyVoiceActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_choose)
    TextView mTvChoose;
    @BindView(R.id.tv_local)
    TextView mTvLocal;
    @BindView(R.id.tv_upload)
    TextView mTvUpload;
    @BindView(R.id.rv_local)
    RecyclerView mRvLocal;
    @BindView(R.id.rv_upload)
    RecyclerView mRvUpload;
    @BindView(R.id.rv_special)
    RecyclerView mRvSpecial;
    @BindView(R.id.rl_nofile)
    RelativeLayout mRlNofile;
    @BindView(R.id.ll_operate)
    LinearLayout mLlOperate;
    @BindView(R.id.rl_special_choose)
    RelativeLayout mRlSpecialChoose;
    @BindView(R.id.rl_delete)
    RelativeLayout mRlDelete;
    @BindView(R.id.rl_combine)
    RelativeLayout mRlCombine;
    @BindView(R.id.iv_combine)
    ImageView mIvCombine;
    @BindView(R.id.rl_edit)
    RelativeLayout mRlEdit;
    @BindView(R.id.iv_edit)
    ImageView mIvEdit;
    @BindView(R.id.rl_upload)
    RelativeLayout mRlUpload;


    /**
     * Shared by reference with mLocalAdapter, so it is cleared and refilled in place rather than
     * reassigned.
     */
    private List<VoiceBean> mLocalList = new ArrayList<>();
    /**
     * Passed to UploadAdapter and refilled by loadUpload in order: header (type 0), unfinished
     * tasks (type 1), separator (type 2), finished tasks (type 3).
     */
    private List<UploadBean> mUploadList = new ArrayList<>();

    private ComAdapter<VoiceBean> mLocalAdapter;
    /**
     * Adapter position of the row whose "more" button was tapped last. Outside choose mode,
     * delete, edit and single upload index mLocalList with it.
     */
    private int choice = 0;
    /**
     * True while multi-select mode is on. Row binding, the touch dispatcher and every bulk action
     * branch on it.
     */
    private boolean ischoose = false;

    private ComAdapter<AlumResult.DataBean> mComAdapter;
    /**
     * Album list shown in the chooser; listResult appends to it.
     */
    List<AlumResult.DataBean> mList = new ArrayList<>();
    private AccessRequestService accessRequestService;
    /**
     * Prefix joined with each album's image path to build the cover URL.
     */
    String domain;
    private UploadAdapter mUploadAdapter;
    /**
     * Screen height in pixels, used by dispatchTouchEvent to find touches above the operation bar.
     */
    private int screenHeight;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_voice;
    }

    /**
     * This dereferences mUploadAdapter, so it needs initView to have already created the adapter.
     */
    @Override
    public void initListener() {
        //上传监听
        UploadManager.getInstance(this).setInterface(new UploadManager.uploadInterface() {
            @Override
            public void success(String path) {
                System.out.println("MyVoiceActivity  ,success:" + path + ",Thread = " + Thread.currentThread());
                // The task was saved by upload() under the local file path, so the path is the
                // lookup key. Finishing it stamps the current date and moves it to the finished
                // section.
                Upload upload = Upload.getUploadByPath(path);
                upload.time = VoiceTimeUtils.getcurrentDate();
                upload.isfinish = true;
                upload.save();

                // The recording may have been deleted from the list while it uploaded.
                Voice voice = Voice.getVoiceByPath(path);
                if (voice != null) {
                    voice.delete();
                }

                // The local copy is removed once the upload succeeds, so the recording then exists
                // only as a finished Upload entry.
                FileUtils.deleteFile(path);

                EventBus.getDefault().post(new EventMsg("update"));

                // View updates are posted to the UI thread because the callback is not assumed to
                // run on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadRecord();
                        loadUpload();
                    }
                });
            }

            @Override
            public void fail(final String erromsg) {
                System.out.println("MyVoiceActivity  ,fail:" + erromsg);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only connection failures are shown to the user; every other error
                        // message is just printed.
                        if (erromsg.contains("Failed to connect to")) {
                            ToastUtils.showToast("上传出错，网络异常");
                        }
                    }
                });
            }

            @Override
            public void onProgress(String path, long currentSize, long totalSize) {
                System.out.println("MyVoiceActivity  ,process,current:" + currentSize + ",total:" + totalSize);
                Upload upload = Upload.getUploadByPath(path);

                // Progress is only ever raised, so a smaller value reported after a resume does
                // not move the bar backwards.
                if (currentSize > upload.current) {
                    upload.current = currentSize;
                }
                upload.total = totalSize;
                // Any progress report means the task is running again, so a stale pause flag is
                // cleared.
                if(upload.ispause){
                    upload.ispause = false;
                }
                upload.save();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadUpload();
                    }
                });

            }
        });

        mUploadAdapter.setOnItemClick(new UploadAdapter.ItemClickListener() {
            @Override
            public void onPause(String path) {
                Upload upload = Upload.getUploadByPath(path);
                upload.ispause = true;
                upload.save();

                UploadManager.getInstance(MyVoiceActivity.this).pauseTask(path);
                loadUpload();
            }

            @Override
            public void onContinue(int id,String path, String name) {
                // Rebuilds the same object key that upload() uses, so the continued task writes to
                // the same remote object. The two formats must stay in step.
                String object = "sounds/"+ MyApplication.getInstance().getCurrentUser().uid+"/"+id+"/" + name;
                UploadManager.getInstance(MyVoiceActivity.this).asyncPutObjectFromLocalFile(object, path);
            }

            @Override
            public void deleteUploaded(String path) {
                Upload upload = Upload.getUploadByPath(path);
                upload.delete();

                loadUpload();
            }

            @Override
            public void deleteUploading(String path) {
                // The running task is paused before its record is deleted, so the removed entry
                // receives no more progress.
                UploadManager.getInstance(MyVoiceActivity.this).pauseTask(path);
                Upload upload = Upload.getUploadByPath(path);
                upload.delete();

                loadUpload();
            }
        });
    }

    @Override
    public void initView() {
        // Must run before the setAdapter calls below, because it creates mLocalAdapter and
        // mComAdapter.
        getAdapter();
        mRvLocal.setAdapter(mLocalAdapter);
        mRvLocal.setLayoutManager(new LinearLayoutManager(this));

        mUploadAdapter = new UploadAdapter(mUploadList,this);
        mRvUpload.setAdapter(mUploadAdapter);
        mRvUpload.setLayoutManager(new LinearLayoutManager(this));

        mRvSpecial.setAdapter(mComAdapter);
        mRvSpecial.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void loadData() {
        accessRequestService = ServiceGenerator.getRequestService();
        // Loads the album chooser in the background; screenHeight is read here for
        // dispatchTouchEvent.
        getSpecialList();

        screenHeight = DetectTool.getResolutionY(this);
    }


    /**
     * 上传的歌曲选择列表
     */
    private void getSpecialList() {
        Observable<AlumResult> mListResultObservable = accessRequestService.getAlumList(ParamsHelper.getAlumlist(0));
        // The request runs on the io scheduler and results are handled on the main thread. Any
        // error only shows the network error toast.
        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(this::listResult, throwable -> netFailure()));
    }

    /**
     * An errcode of 0 means success. Albums are appended and domain is stored so covers can be
     * built; otherwise the server's message is shown.
     */
    final void listResult(AlumResult adResult) {
        if (adResult.getErrcode() == 0) {
            mList.addAll(adResult.getData());
            mComAdapter.notifyDataSetChanged();
            domain = adResult.getDomain();

        } else {
            ToastUtils.showToast("获取专辑列表失败:"+adResult.getErrmsg());
        }
    }

    public void netFailure() {
        ToastUtils.showToast(R.string.net_error);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both lists are rebuilt from the database on each resume.
        loadRecord();
        loadUpload();
    }

    private void loadUpload() {
        mUploadList.clear();

        // Header row; its only argument is the view type.
        mUploadList.add(new UploadBean(0));

        List<Upload> list = Upload.getUploadList();
        List<UploadBean> finishedBeans = new ArrayList<>();
        for (Upload upload : list) {
            if (upload.isfinish) {
                // Finished tasks are collected apart so they come after the separator. Example:
                // one unfinished task and two finished ones give types [0, 1, 2, 3, 3].
                finishedBeans.add(new UploadBean(upload.path, upload.name, upload.time, upload.length, upload.current, upload.total, upload.isfinish, upload.ispause,upload.alumbid, 3));
            } else {
                mUploadList.add(new UploadBean(upload.path, upload.name, upload.time, upload.length, upload.current, upload.total, upload.isfinish, upload.ispause,upload.alumbid, 1));
            }
        }
        mUploadList.add(new UploadBean(2));
        mUploadList.addAll(finishedBeans);

        mUploadAdapter.updateList(mUploadList);
    }

    private void loadRecord() {
        mLocalList.clear();
        List<Voice> list = Voice.getVoiceList();
        for (Voice voice : list) {
            // Rows are rebuilt unchecked, so any selection is lost on reload.
            mLocalList.add(new VoiceBean(voice.path, voice.name, voice.time, voice.length, false));
        }

        // The "no file" placeholder shows exactly when the local table is empty.
        if (mLocalList.size() == 0) {
            mRlNofile.setVisibility(View.VISIBLE);
        } else {
            mRlNofile.setVisibility(View.GONE);
        }

        mLocalAdapter.notifyDataSetChanged();
    }


    @OnClick({R.id.iv_back, R.id.tv_choose, R.id.rl_delete, R.id.rl_combine, R.id.tv_local,R.id.tv_upload,R.id.rl_edit, R.id.rl_upload})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_choose:
                // Entering choose mode enables combine, disables edit and shows the bar. Leaving
                // it hides the bar and clears every check.
                ischoose = !ischoose;

                if (ischoose) {
                    mTvChoose.setText("取消");
                    resetView(1);
                    togglePop(0);
                } else {
                    mTvChoose.setText("选择");
                    togglePop(1);
                    resetCheck();
                }

                // Rebinds the rows so each one switches between the "more" icon and the selector.
                mLocalAdapter.notifyDataSetChanged();
                break;
            case R.id.rl_delete:
                List<String> paths = new ArrayList<>();
                // In choose mode the checked rows are used and at least one is required; otherwise
                // the single row at choice is used.
                if (ischoose) {
                    for (VoiceBean voiceBean : mLocalList) {
                        if (voiceBean.ischeck()) {
                            paths.add(voiceBean.getPath());
                        }
                    }

                    if (paths.size() < 1) {
                        ToastUtils.showToast("请选择至少一个文件");
                        return;
                    }
                } else {
                    paths.add(mLocalList.get(choice).getPath());
                }

                //删除
                new MaterialDialog.Builder(this)
                        .content("确定删除本地歌曲吗？")
                        .positiveText("确定")
                        .negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Deletion happens only after the user confirms, and then the
                                // operation bar is closed.
                                delete(paths);
                                togglePop(1);
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;
            case R.id.rl_combine:
                ArrayList<String> checkedPaths = new ArrayList<>();
                for (VoiceBean voiceBean : mLocalList) {
                    if (voiceBean.ischeck()) {
                        checkedPaths.add(voiceBean.getPath());
                    }
                }

                // Combining needs two or more checked rows. The paths go to CombineActivity in the
                // "paths" extra, then choose mode is left and all checks are cleared.
                if (checkedPaths.size() < 2) {
                    ToastUtils.showToast("请选择至少两个文件");
                } else {
                    //跳转到合并界面
                    Intent intent = new Intent(this, CombineActivity.class);
                    intent.putStringArrayListExtra("paths", checkedPaths);
                    startActivity(intent);

                    mTvChoose.setText("选择");
                    ischoose = false;
                    resetCheck();
                    togglePop(1);
                    mLocalAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.tv_local:
                resetStatus(0);
                break;
            case R.id.tv_upload:
                resetStatus(1);
                break;
            case R.id.rl_edit:
                // Edit is only enabled outside choose mode, so it acts on the single row at
                // choice.
                Intent intent = new Intent(this,UpdateNameActivity.class);
                intent.putExtra("name",mLocalList.get(choice).getName());
                intent.putExtra("path",mLocalList.get(choice).getPath());
                startActivity(intent);
                togglePop(1);
                break;
            case R.id.rl_upload:
                // This only swaps the operation bar for the album chooser. The upload itself
                // starts in upload() when an album is tapped.
                togglePop(1);
                togglePopList(0);
                break;
            default:
                break;
        }
    }

    /**
     * Clears each row's check. Removing an item and re-adding it at the same index leaves the list
     * order unchanged.
     */
    private void resetCheck() {
        for (int i = 0; i < mLocalList.size(); i++) {
            VoiceBean voiceBean = mLocalList.get(i);
            voiceBean.setIscheck(false);

            mLocalList.remove(i);
            mLocalList.add(i, voiceBean);
        }
    }

    /**
     * Database rows are removed and the list is reloaded first. The files are deleted only after
     * write permission is granted; if it is refused, the files stay on disk.
     */
    private void delete(final List<String> paths) {
        //数据库删除
        for (String path : paths) {
            Voice voice = Voice.getVoiceByPath(path);
            voice.delete();
        }

        mLocalList.clear();
        loadRecord();
        mLocalAdapter.notifyDataSetChanged();


        //文件删除
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        for (String path : paths) {
                            deleteFile(path);
                        }
                    }
                });
    }

    @Override
    public boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }


    /**
     * Tab 0 shows the local list and the choose button, and shows the operation bar only in choose
     * mode. Tab 1 shows the upload list and hides the bar and the choose button.
     */
    private void resetStatus(int i) {
        choice = i;
        if(i==0){
            mTvLocal.setBackgroundColor(0xffffffff);
            mTvLocal.setTextColor(0xff199eff);
            // 0x0000 has zero alpha, so the tab that is not selected gets a transparent
            // background.
            mTvUpload.setBackgroundColor(0x0000);
            mTvUpload.setTextColor(0xffffffff);
            mRvUpload.setVisibility(View.GONE);
            mRvLocal.setVisibility(View.VISIBLE);
            if(ischoose){
                mLlOperate.setVisibility(View.VISIBLE);
            }else{
                mLlOperate.setVisibility(View.GONE);
            }

            // The placeholder is only changed when the local list is empty, because it belongs to
            // the local tab alone.
            if(mLocalList.size()==0){
                mRlNofile.setVisibility(View.VISIBLE);
            }
            mTvChoose.setVisibility(View.VISIBLE);
        }else{
            mTvLocal.setBackgroundColor(0x0000);
            mTvLocal.setTextColor(0xffffffff);
            mTvUpload.setBackgroundColor(0xffffffff);
            mTvUpload.setTextColor(0xff199eff);
            mRvUpload.setVisibility(View.VISIBLE);
            mRvLocal.setVisibility(View.GONE);
            mLlOperate.setVisibility(View.GONE);
            mTvChoose.setVisibility(View.GONE);
            if(mLocalList.size()==0){
                mRlNofile.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 0 shows the operation bar with the enter animation; any other value hides it with the exit
     * animation.
     */
    private void togglePop(int i) {
        if (i == 0) {
            mLlOperate.setVisibility(View.VISIBLE);
            mLlOperate.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_enter_bottom));
        } else {
            mLlOperate.setVisibility(View.GONE);
            mLlOperate.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_exit_bottom));
        }
    }

    /**
     * Same show/hide convention as togglePop, applied to the album chooser.
     */
    final void togglePopList(int i) {
        if (i == 0) {
            mRlSpecialChoose.setVisibility(View.VISIBLE);
            mRlSpecialChoose.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_enter_bottom));
        } else {
            mRlSpecialChoose.setVisibility(View.GONE);
            mRlSpecialChoose.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_exit_bottom));
        }
    }

    private void getAdapter() {
        mLocalAdapter = new ComAdapter<VoiceBean>(this, R.layout.myvoice_item, mLocalList) {
            @Override
            public void convert(final ComHolder holder, final VoiceBean bean) {
                holder.setText(R.id.tv_name, bean.getName());
                holder.setText(R.id.tv_time, bean.getTime());
                holder.setText(R.id.tv_leng, controlZero(bean.getLength()));
                // Choose mode swaps the "more" icon for the checkbox icon, whose image follows the
                // bean's check flag.
                if (ischoose) {
                    holder.setVisible(R.id.iv_more, View.GONE);
                    holder.setVisible(R.id.iv_sel, View.VISIBLE);
                } else {
                    holder.setVisible(R.id.iv_more, View.VISIBLE);
                    holder.setVisible(R.id.iv_sel, View.GONE);
                }

                if (bean.ischeck()) {
                    holder.setImageView(R.id.iv_sel, R.mipmap.dwon_sel_sel);
                } else {
                    holder.setImageView(R.id.iv_sel, R.mipmap.down_sel_no);
                }

                holder.setOnClickListener(R.id.iv_sel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time rather than at bind time, so the toggle
                        // hits the right row after the list changes. Remove and add keep the order
                        // the same.
                        VoiceBean data = mLocalList.get(holder.getAdapterPosition());
                        data.setIscheck(!data.ischeck());
                        mLocalList.remove(holder.getAdapterPosition());
                        mLocalList.add(holder.getAdapterPosition(), data);
                        notifyDataSetChanged();
                    }
                });

                //播放
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a row opens playback of that file; type 0 is the value sent for
                        // local recordings.
                        Intent intent = new Intent(MyVoiceActivity.this, MusicPlayActivity.class);
                        intent.putExtra("path", bean.getPath());
                        intent.putExtra("type", 0);
                        startActivity(intent);
                    }
                });

                holder.setOnClickListener(R.id.iv_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignored in choose mode. Otherwise it opens the bar for this row, records
                        // its position in choice and sets the buttons for single-item use.
                        if (!ischoose) {
                            togglePop(0);
                            choice = holder.getAdapterPosition();
                            resetView(0);
                        }
                    }
                });
            }
        };

        mComAdapter = new ComAdapter<AlumResult.DataBean>(this, R.layout.choose_special_item, mList) {
            @Override
            public void convert(final ComHolder holder, final AlumResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getTitle());
                // The cover is only loaded when the album has a non-empty image path, which is
                // appended to domain.
                if (bean.getImage() != null && !bean.getImage().equals("")) {
                    holder.loadNetImage(R.id.iv_cover, domain + bean.getImage());
                }

                // Hides the divider under the last album.
                if (holder.getAdapterPosition() == mList.size() - 1) {
                    holder.setVisible(R.id.v_divider, View.GONE);
                }

                //专辑的选择 点击事件
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RxPermissions rxPermissions = new RxPermissions(MyVoiceActivity.this);
                        rxPermissions
                                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .subscribe(granted -> {
                                    // Upload needs the storage permission. Once granted, the
                                    // upload starts for the tapped album's id and the chooser
                                    // closes.
                                    if (granted) {
                                        upload(bean.getId());
                                        togglePopList(1);
                                    } else {
                                        ToastUtils.showToast("请打开读写权限，否则无法进行下载");
                                    }
                                });
                    }
                });
            }
        };
    }

    final void upload(String id) {
        List<VoiceBean> beanList = new ArrayList<>();
        // Uses the checked rows in choose mode, or else the single row at choice.
        if (ischoose) {
            for (VoiceBean voiceBean : mLocalList) {
                if (voiceBean.ischeck()) {
                    beanList.add(voiceBean);
                }
            }
        } else {
            beanList.add(mLocalList.get(choice));
        }

        //直接提交文件
        for (VoiceBean voiceBean : beanList) {
            //开始上传
            String object = "sounds/"+MyApplication.getInstance().getCurrentUser().uid+"/"+id+"/" + voiceBean.getName();
            UploadManager.getInstance(this).asyncPutObjectFromLocalFile(object, voiceBean.getPath());

            //本地记录上传任务
            Upload upload = new Upload();
            upload.length = voiceBean.getLength();
            upload.name = voiceBean.getName();
            upload.path = voiceBean.getPath();
            upload.current = 0;
            upload.ispause = false;
            upload.isfinish = false;
            // The album id must be numeric, or Integer.parseInt throws NumberFormatException.
            upload.alumbid = Integer.parseInt(id);
            upload.save();
        }
        // After starting the uploads, choose mode is left and every check is cleared.
        togglePop(1);
        ischoose = false;
        mTvChoose.setText("选择");
        resetCheck();
        mLocalAdapter.notifyDataSetChanged();
    }


    /**
     * Formats a length as H:MM:SS when there are hours and as M:SS otherwise. Minutes are only
     * zero-padded when hours are shown. Examples: 1 h 2 min 5 s gives "1:02:05", 12 min 30 s gives
     * "12:30", and 7 s gives "0:07".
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

    /**
     * 0 is single-item mode: combine is disabled and edit enabled. Any other value is choose mode:
     * combine is enabled and edit disabled.
     */
    private void resetView(int i) {
        if (i == 0) {
            mIvCombine.setImageResource(R.mipmap.floder_ic_merge_sel);
            mRlCombine.setEnabled(false);
            mIvEdit.setImageResource(R.mipmap.edit_nor);
            mRlEdit.setEnabled(true);
        } else {
            mIvCombine.setImageResource(R.mipmap.floder_ic_merge);
            mRlCombine.setEnabled(true);
            mIvEdit.setImageResource(R.mipmap.edit_sel);
            mRlEdit.setEnabled(false);
        }
    }

    /**
     * 底部操作栏显示且非选择模式时，点击操作栏上方区域则收起操作栏并消费该事件
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Example: with screenHeight 1920 and a bar 300 px tall, any touch with y below 1620
        // closes the bar and is consumed instead of reaching the views under it.
        if(mLlOperate.getVisibility()==View.VISIBLE && !ischoose && ev.getY()<screenHeight-mLlOperate.getHeight()){
            togglePop(1);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
