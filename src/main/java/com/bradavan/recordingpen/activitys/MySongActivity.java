/*
 * Lists the sound files of one album page by page from the server and lets the user play, edit,
 * download, share or delete them. loadData reads the album id and name from the intent, onResume
 * clears the list and fetches page 1, and each load-more fetches the next page through initData
 * into listResult, which appends rows to mList for the ComAdapter. A row's more button stores that
 * row's index in choice and raises the bottom action bar. The choose button switches into a
 * multi-select mode (isAll) in which download and delete act on the checked rows instead of on
 * choice. Download progress comes back through DownManager callbacks that update the stored Down
 * record and post EventBus messages, and a successful delete reloads the list from page 1.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.beans.EventMsg;
import com.bradavan.recordingpen.beans.FileBean;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.FileInfoResult;
import com.bradavan.recordingpen.result.FileResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.DetectTool;
import com.bradavan.recordingpen.utils.DownManager;
import com.bradavan.recordingpen.utils.NumberUtils;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.facebook.stetho.common.LogUtil;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 我的歌曲
 */

public class MySongActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_choose)
    TextView mTvChoose;
    @BindView(R.id.tv_cancle)
    TextView mTvCancle;
    @BindView(R.id.rv_song)
    XRecyclerView mRvSong;
    @BindView(R.id.rl_nofile)
    RelativeLayout mRlNoFile;
    @BindView(R.id.btn_edit)
    Button mBtnEdit;
    @BindView(R.id.btn_share)
    Button mBtnShare;
    @BindView(R.id.btn_delete)
    Button mBtnDelete;
    @BindView(R.id.btn_down)
    Button mBtnDown;
    @BindView(R.id.ll_pop)
    LinearLayout mLlPop;
    /**
     * Multi-select mode flag rather than an "everything selected" flag: while true, rows show a
     * check box instead of the more button, and download and delete work on the checked rows
     * instead of the row at choice.
     */
    private boolean isAll = false;
    private ComAdapter<FileBean> mComAdapter;
    /**
     * Backing list shared with mComAdapter; list indexes are one less than the adapter positions
     * the row handlers read from the holder.
     */
    private List<FileBean> mList = new ArrayList<>();
    /**
     * Album name taken from the "name" extra; it is shown as the title and passed on to the edit
     * screen.
     */
    private String special;
    /**
     * Album id taken from the "id" extra; it goes into page requests, the play and edit screens
     * and each object built by toJsonList.
     */
    private String id;
    /**
     * One-based page number of the last page requested; onResume and delResult reset it to 1.
     */
    private int page = 1;
    private AccessRequestService accessRequestService;
    private Observable<FileResult> mListResultObservable;
    /**
     * Index into mList of the row whose more button was last pressed; edit, share and single-item
     * download and delete all read it.
     */
    private int choice;
    /**
     * Indeterminate progress dialog shown while a delete request runs; netFailure and delResult
     * dismiss it.
     */
    private MaterialDialog dialog;
    /**
     * Screen height in pixels, used by dispatchTouchEvent to find where the action bar starts.
     */
    private int screenHeight;
    /**
     * File id kept by share so that enter can pass it on after the file-info reply arrives.
     */
    private String choiceId;
    private String friend_uid;

    @Override
    public int getLayoutId() {
        return R.layout.activity_my_song;
    }

    @Override
    public void initListener() {
        mRvSong.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The page number is advanced before the request is sent. If the request fails,
                // listResult or netFailure steps it back, so the next load-more asks for the same
                // page again.
                page++;
                initData();
            }

        });

        // Download callbacks look up the stored Down record by the file URL; down saves that
        // record before it starts the transfer, so each callback works on the row down created.
        DownManager.getInstance(this).setInterface(new DownManager.downInterface() {
            @Override
            public void success(final String url, String path) {
                // Marks the record as finished with its local path and completion time, then tells
                // other screens through the "downFinish" event.
                LogUtil.e("MySongActivity  downsuccess ,url =  " + url + ",path = " + path);
                Down down = Down.getDownByUrl(url);
                down.path = path;
                down.isfinish = true;
                down.time = VoiceTimeUtils.getcurrentDate();
                down.save();
                // The toast is sent through runOnUiThread so that it shows on the main thread
                // whichever thread calls back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast("下载成功");
                    }
                });

                EventBus.getDefault().post(new EventMsg("downFinish"));

            }

            @Override
            public void fail(String erromsg) {
                LogUtil.e("MySongActivity  downfail =  " + erromsg);
                // Only failures whose message names a lost or refused connection are passed on as
                // a "fail" event; any other failure is only logged.
                if (erromsg.contains("Failed to connect to") || erromsg.contains("Software caused connection abort")) {
                    EventBus.getDefault().post(new EventMsg("fail"));
                }

            }

            @Override
            public void onProgress(String url, long currentSize, long totalSize) {
                // Any progress report clears the paused flag. The stored byte count only moves
                // forward, so a report of 300 after 500 leaves 500. The total is replaced on every
                // report, and each report posts "updateProgress".
                Down down = Down.getDownByUrl(url);
                if (down.ispause) down.ispause = false;
                if (currentSize > down.current) down.current = currentSize;
                down.total = totalSize;
                down.save();
                LogUtil.e("MySongActivity  onProgress ,url =  " + url + ",currentSize = " + currentSize + ",totalSize = " + totalSize);
                EventBus.getDefault().post(new EventMsg("updateProgress"));
            }
        });
    }

    @Override
    public void initView() {

        // The adapter must exist before it is attached here, and onResume later calls
        // notifyDataSetChanged on it.
        getAdapter();
        // Pull-to-refresh is off; the list is refreshed only in onResume and after a delete.
        mRvSong.setPullRefreshEnabled(false);
        mRvSong.setAdapter(mComAdapter);
        mRvSong.setLayoutManager(new LinearLayoutManager(this));
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在删除...");
        dialog = builder.build();


    }

    /**
     * Builds the row adapter over mList. Each bound row reads its state from the bean's check flag
     * and from isAll, so every mode change ends with notifyDataSetChanged.
     */
    private void getAdapter() {
        mComAdapter = new ComAdapter<FileBean>(this, R.layout.mysong_item, mList) {

            @Override
            public void convert(ComHolder holder, FileBean bean) {
                holder.setText(R.id.tv_name, bean.getName());
                // The size and creation-time strings must be numeric, or parseDouble and parseLong
                // throw while the row is bound. A size of "2048" bytes becomes 2048 / 1024.0 =
                // 2.0, which NumberUtils formats to one decimal before "k" is added.
                double size = Double.parseDouble(bean.getSize());
                holder.setText(R.id.tv_size, NumberUtils.keepPrecision(size / 1024.0, 1) + "k");
                String time = VoiceTimeUtils.getDateStrFromMillis(Long.parseLong(bean.getCtime()));
                holder.setText(R.id.tv_time, time);
                // In multi-select mode the check box takes the place of the more button; outside
                // it the check box is hidden.
                if (isAll) {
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
                        // Subtracting one turns the adapter position into the mList index before
                        // the check flag is flipped and the whole list is redrawn.
                        FileBean data = mList.get(holder.getAdapterPosition() - 1);
                        data.setIscheck(!data.ischeck());
                        mList.remove(holder.getAdapterPosition() - 1);
                        mList.add(holder.getAdapterPosition() - 1, data);
                        notifyDataSetChanged();
                    }
                });
                // Tapping a row opens the player with type 0 and also leaves multi-select mode,
                // resetting the title bar and hiding the action bar.
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MySongActivity.this, CloudMusicPlayActivity.class);
                        intent.putExtra("id", bean.getId());
                        intent.putExtra("album_id", id);
                        intent.putExtra("name", bean.getName());
                        intent.putExtra("type", 0);
                        startActivity(intent);
                        isAll = false;
                        mTvChoose.setText("选择");
                        mTvCancle.setVisibility(View.GONE);
                        mIvBack.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                        togglePop(1);
                    }
                });

                holder.setOnClickListener(R.id.iv_more, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The more button only acts outside multi-select mode. It raises the
                        // action bar, records the row as choice and re-enables edit and share for
                        // a single file.
                        if (!isAll) {
                            togglePop(0);
                            choice = holder.getAdapterPosition() - 1;
                            resetBtn(1);
                        }
                    }
                });
                if (isAll) {
                    holder.setEnable(R.id.btn_share, false);
                    holder.setEnable(R.id.btn_edit, false);
                } else {
                    holder.setEnable(R.id.btn_share, true);
                    holder.setEnable(R.id.btn_edit, true);
                }
            }
        };

    }

    @Override
    public void loadData() {
        // Both extras are read here before any request goes out, because initData and the row
        // handlers use id.
        special = getIntent().getStringExtra("name");
        id = getIntent().getStringExtra("id");
        mTvTitle.setText(special);
        accessRequestService = ServiceGenerator.getRequestService();

        screenHeight = DetectTool.getResolutionY(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after editing, so the list is rebuilt
        // from page 1 each time. It relies on initView and loadData having already set the adapter
        // and the request service.
        page = 1;
        // The list is cleared before the first page arrives; listResult only appends items, so
        // skipping this would show duplicate rows. Load-more is turned back on for the new pages.
        mList.clear();
        mComAdapter.notifyDataSetChanged();
        mRvSong.setLoadingMoreEnabled(true);
        initData();
    }

    private void initData() {
        // The request is built from the album id and the current page. It runs on the IO
        // scheduler, the result is handled on the main thread, and any error goes to
        // netFailure(0).
        mListResultObservable = accessRequestService.getFileList(ParamsHelper.getFileList(id, page));
        addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::listResult, throwable -> {
                    netFailure(0);
                }));
    }

    final void listResult(FileResult adResult) {
        // Stops the load-more footer before the reply is looked at, so it stops on success and on
        // server errors alike.
        mRvSong.loadMoreComplete();
        if (adResult.getErrcode() == 0) {
            // An empty page means the server has no more items, so load-more is turned off until
            // the list is reloaded from page 1.
            if (adResult.getData().size() == 0) {
                mRvSong.setLoadingMoreEnabled(false);
            } else {
                for (FileResult.DataBean bean : adResult.getData()) {
                    mList.add(new FileBean(bean.getFull_name(), false, bean.getId(), bean.getCtime(), bean.getUrl(), bean.getSize()));
                }
                mComAdapter.notifyDataSetChanged();
            }
            // The empty-state view follows the whole list, not just this page, so an empty page 2
            // after a full page 1 keeps the list visible.
            if (mList.size() == 0) {
                mRlNoFile.setVisibility(View.VISIBLE);
            } else {
                mRlNoFile.setVisibility(View.GONE);
            }

        } else {
            ToastUtils.showToast("获取专辑列表失败:" + adResult.getErrmsg());
            // A server error on a later page steps page back but never below 1; from page 3 it
            // goes back to 2.
            if (page > 1) {
                page--;
            }
        }

    }

    /**
     * The argument names the failed request: 0 for a list page, 1 for a delete, 3 for the
     * file-info lookup and 4 for the share-URL request. The progress dialog is dismissed for every
     * kind, because only the delete shows it, and only a failed list page steps page back.
     */
    public void netFailure(int i) {
        dialog.dismiss();
        mRvSong.loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);
        if (i == 0) {
            if (page > 1) {
                page--;
            }
        } else if (i == 3) {
            ToastUtils.showToast("d");
        }
    }

    @OnClick({R.id.iv_back, R.id.tv_cancle, R.id.tv_choose, R.id.btn_edit, R.id.btn_down, R.id.btn_share, R.id.btn_delete})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Cancel leaves multi-select mode: it restores the title bar, hides the action bar,
            // unchecks every row and re-enables edit and share.
            case R.id.tv_cancle:
                isAll = false;
                mTvChoose.setText("选择");
                mTvCancle.setVisibility(View.GONE);
                mIvBack.setVisibility(View.VISIBLE);
                togglePop(1);
                for (int i = 0; i < mList.size(); i++) {
                    FileBean data = mList.get(i);
                    data.setIscheck(false);
                    mList.remove(i);
                    mList.add(i, data);
                }
                mComAdapter.notifyDataSetChanged();
                resetBtn(1);
                break;
            case R.id.tv_choose:
                // With no rows there is nothing to select, so the mode is never entered.
                if (mList.size() == 0) {
                    ToastUtils.showToast("暂无文件");
                    return;
                }
                // A second press while already in multi-select mode checks every loaded row. Rows
                // that arrive later through load-more come in unchecked.
                if (isAll) {  //全选
                    for (int i = 0; i < mList.size(); i++) {
                        FileBean data = mList.get(i);
                        data.setIscheck(true);
                        mList.remove(i);
                        mList.add(i, data);
                    }
                    mComAdapter.notifyDataSetChanged();

                } else {
                    // The first press enters multi-select mode. The label changes to select-all,
                    // cancel replaces back, the action bar rises, and edit and share are disabled
                    // because they work on one file.
                    mTvChoose.setText("全选");
                    isAll = true;
                    mTvCancle.setVisibility(View.VISIBLE);
                    mIvBack.setVisibility(View.GONE);
                    togglePop(0);
                    resetBtn(0);
                    mComAdapter.notifyDataSetChanged();


                }
                break;
            // Edit works on the row at choice, which only the more button sets, and then hides the
            // action bar.
            case R.id.btn_edit:

                Intent intent1 = new Intent(this, EditSongActivity.class);
                intent1.putExtra("song", mList.get(choice).getName());
                intent1.putExtra("special", special);
                intent1.putExtra("album_id", id);
                intent1.putExtra("id", mList.get(choice).getId());
                startActivity(intent1);
                togglePop(1);
                break;
            case R.id.btn_down:
                if (mList.size() >= 1) {
                    // Downloads write to external storage, so nothing is queued unless the write
                    // permission is granted.
                    RxPermissions rxPermissions = new RxPermissions(this); // where this is an Activity instance
                    rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe(granted -> {
                                if (granted) {
                                    // down runs before isAll and the check flags are cleared,
                                    // because it reads both to decide which rows to queue.
                                    down();
                                    isAll = false;
                                    mTvChoose.setText("选择");
                                    mTvCancle.setVisibility(View.GONE);
                                    mIvBack.setVisibility(View.VISIBLE);
                                    for (int i = 0; i < mList.size(); i++) {
                                        FileBean data = mList.get(i);
                                        data.setIscheck(false);
                                        mList.remove(i);
                                        mList.add(i, data);
                                    }
                                    mComAdapter.notifyDataSetChanged();
                                    togglePop(1);
                                } else {
                                    ToastUtils.showToast("请打开读写权限，否则无法进行下载");
                                }
                            });
                }
                break;
            case R.id.btn_share:
                showShare();
                break;
            case R.id.btn_delete:
                // Collects the checked rows in multi-select mode, or otherwise the single row at
                // choice. The confirm dialog's handler uses this list after it closes.
                List<FileBean> list = new ArrayList<>();
                if (isAll) {
                    for (FileBean bean : mList) {
                        if (bean.ischeck()) {
                            list.add(bean);
                        }
                    }
                } else {
                    list.add(mList.get(choice));
                }

                if (list.size() < 1) {
                    ToastUtils.showToast("请选择至少一个文件");
                    return;
                }
                new MaterialDialog.Builder(this)
                        .content("确定删除歌曲吗？")
                        .positiveText("确定")
                        .negativeText("取消")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Confirming resets the selection UI before the request goes out.
                                // delResult raises the action bar again if the delete fails.
                                isAll = false;
                                mTvChoose.setText("选择");
                                mTvCancle.setVisibility(View.GONE);
                                mIvBack.setVisibility(View.VISIBLE);
                                togglePop(1);
                                delFilelist(toJsonList(list));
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

        }
    }
    /**
     * Encrypts the file id with the share cipher and asks the server for a share URL. shareResult
     * shows the reply in a toast, and a failure goes to netFailure(4). If encryption throws, the
     * plain id is sent.
     */
    private void getShareUrl() {
        String id=mList.get(choice).getId();

        String uid= MyApplication.getInstance().getCurrentUser().uid;
        String time=System.currentTimeMillis()/1000+"";
        String s="id="+id+"&share_uid="+uid+"&time="+time;

        try {
            id = AES256Cipher.AES_Encode_Share(id);
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }

        Observable<String> shareUrlObservable = accessRequestService.getShareUrl(id);
        addSubscription(shareUrlObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::shareResult, throwable -> {
                    netFailure(4);
                }));

    }

    final void shareResult(String s) {
        ToastUtils.showToast(this, "url:" + s);
    }

    /**
     * Queues downloads for the checked rows in multi-select mode, or otherwise for the row at
     * choice. Files are saved under the mgtDownFile folder on external storage.
     */
    private void down() {
        List<FileBean> beanList = new ArrayList<>();
        if (isAll) {
            for (FileBean bean : mList) {
                if (bean.ischeck()) {
                    beanList.add(bean);
                }
            }
        } else {
            beanList.add(mList.get(choice));
        }

        if (beanList.size() < 1) {
            ToastUtils.showToast("请至少选择一首歌曲");
        } else {
            String filepath = Environment.getExternalStorageDirectory() + "/mgtDownFile";

            int have = 0;
            for (FileBean bean : beanList) {
                // A URL that already has a Down record is counted in have and skipped, so no file
                // is queued twice.
                Down existing = Down.getDownByUrl(bean.getUrl());
                if (existing != null) {
                    have++;
                    continue;
                }
                Down down = new Down();
                down.current = 0L;
                down.isfinish = false;
                down.ispause = false;
                down.name = bean.getName();
                down.url = bean.getUrl();
                // The record is saved before the transfer starts, because the progress and success
                // callbacks look it up by URL.
                down.save();
                DownManager.getInstance(this).asyncGetObjectSample(bean.getUrl(), bean.getName(), filepath);
            }
            // The message depends on how many rows were skipped. With 3 rows selected, have 0
            // means all were queued, have 3 means all were already in the list, and have 1 gives
            // the mixed message.
            if (have == 0) {
                ToastUtils.showToast("已加入下载列表");
            } else if (have == beanList.size()) {
                ToastUtils.showToast("当前歌曲已在下载列表");
            } else {
                ToastUtils.showToast("已加入下载列表,部分歌曲已加入下载列表，不再重复下载");
            }

        }

    }

    private void delFilelist(String s) {
        dialog.show();
        // The request carries the JSON built by toJsonList. Errors go to netFailure(1), which also
        // dismisses the progress dialog.
        Observable<BaseResult> mdelObservable = accessRequestService.delFileList(ParamsHelper.delFileList(s));
        addSubscription(mdelObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::delResult, throwable -> {
                    netFailure(1);
                }));
    }

    final void delResult(BaseResult baseResult) {
        dialog.dismiss();
        // A successful delete reloads from page 1 in the same way as onResume and posts "update"
        // for other screens; a failure raises the action bar again.
        if (baseResult.errcode == 0) {
            page = 1;
            mList.clear();
            mComAdapter.notifyDataSetChanged();
            mRvSong.setLoadingMoreEnabled(true);
            initData();
            EventBus.getDefault().post(new EventMsg("update"));
        } else {
            togglePop(0);
            ToastUtils.showToast("删除失败，请重试");

        }
    }

    /**
     * Turns the rows into a JSON array of objects, each with the file id, the current album id and
     * the file name. Two rows give an array of two objects in list order. On a JSONException the
     * empty string is returned.
     */
    private String toJsonList(List<FileBean> list) {
        JSONArray array = new JSONArray();
        String s="";
        try {
            for (int i = 0; i < list.size(); i++) {
                FileBean bean = list.get(i);
                JSONObject object = new JSONObject();
                object.put("id", bean.getId());
                object.put("album_id", id);
                object.put("full_name", bean.getName());
                array.put(i, object);
            }
            s= array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;

    }

    /**
     * 0 shows the bottom action bar with the enter animation; any other value hides it with the
     * exit animation.
     */
    private void togglePop(int i) {
        if (i == 0) {
            mLlPop.setVisibility(View.VISIBLE);
            mLlPop.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_enter_bottom));
        } else {
            mLlPop.setVisibility(View.GONE);

            mLlPop.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_exit_bottom));
        }
    }

    /**
     * 0 greys out and disables edit and share for multi-select mode; any other value enables them
     * with the blue style.
     */
    private void resetBtn(int i) {
        if (i == 0) {
            mBtnEdit.setEnabled(false);
            mBtnShare.setEnabled(false);
            mBtnShare.setTextColor(0xffa8becc);
            mBtnEdit.setTextColor(0xffa8becc);
            mBtnEdit.setBackgroundResource(R.drawable.upload_shape);
            mBtnShare.setBackgroundResource(R.drawable.upload_shape);

        } else {
            mBtnEdit.setEnabled(true);
            mBtnShare.setEnabled(true);
            mBtnShare.setTextColor(0xff2e98f9);
            mBtnEdit.setTextColor(0xff2e98f9);
            mBtnEdit.setBackgroundResource(R.drawable.blue_edit_shape);
            mBtnShare.setBackgroundResource(R.drawable.blue_edit_shape);
        }
    }


    /**
     * Fetches one object from the application's storage bucket by key, on the client's own thread.
     * On success it reads the stream in 2048-byte chunks and only logs each chunk's length. On
     * failure it logs whichever of the client or service exception is present.
     */
    public void asyncGetObjectSample(String testObject) {
        // 创建下载请求。
        GetObjectRequest get = new GetObjectRequest(MyApplication.getInstance().bucket, testObject);
        // 异步下载。
        MyApplication.getInstance().oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                // 请求成功。
                InputStream inputStream = result.getObjectContent();

                byte[] buffer = new byte[2048];
                int len;
                try {
                    while ((len = inputStream.read(buffer)) != -1) {
                        // 只记录读取的长度。
                        Log.d("asyncGetObjectSample", "read length: " + len);
                    }
                    Log.d("asyncGetObjectSample", "download success.");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常。
                if (clientExcepion != null) {
                    // 本地异常如网络异常等。
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常。
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the action bar is open outside multi-select mode, a touch above it closes the bar
        // and is consumed instead of reaching the views below. With a 1920-pixel screen and a
        // 200-pixel bar, any touch with y under 1720 does this.
        if (mLlPop.getVisibility() == View.VISIBLE && !isAll) {
            if (ev.getY() < screenHeight - mLlPop.getHeight()) {
                togglePop(1);
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Builds the share sheet for the row at choice. The link carries the encrypted id, while the
     * share text carries the file's own URL.
     */
    private void showShare() {
        String id=mList.get(choice).getId();
        try {
            id = AES256Cipher.AES_Encode_Share(id);
            // Encoding "+" as %2B keeps it from being read as a space when the id is decoded from
            // the query string. If encryption throws, the plain id is used unchanged.
            id = id.replace("+", "%2B");
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e1) {
            e1.printStackTrace();
        }
        OnekeyShare oks = new OnekeyShare();
//关闭sso授权
        oks.disableSSOWhenAuthorize();
        String sp = mList.get(choice).getUrl();
        // 标题
        oks.setTitle(mList.get(choice).getName());
        // 标题链接
        oks.setTitleUrl("http://app.share-host.example/index.php/recording_pen/Sound_file/share?id="+id);
        // 分享文本
        oks.setText("好友给你分享了一个音乐文件，更多内容请下载岁月留声app \n" + sp);
        // 分享网络图片
        oks.setImageUrl("http://img.share-host.example:8069/public/image/recording_pen_share.png");
        // 分享链接
        oks.setUrl("http://app.share-host.example/index.php/recording_pen/Sound_file/share?id="+id);
        // 网站名称
        oks.setSite("http://app.share-host.example/index.php/recording_pen/Sound_file/share?id="+id);
        // 网站地址
        oks.setSiteUrl("http://app.share-host.example/index.php/recording_pen/Sound_file/share?id="+id);
        Bitmap enableLogo = BitmapFactory.decodeResource(DtLibrary.context.getResources(), R.mipmap.ic_friend);
        String label = "朋友";
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                // The extra friend entry passes the plain file id to share, which checks the file
                // before opening the friend-share screen.
                share(mList.get(choice).getId());
            }
        };
        oks.setCustomerLogo(enableLogo, label, listener);

        Bitmap enableLogo1 = BitmapFactory.decodeResource(DtLibrary.context.getResources(), R.mipmap.ic_copy);
        String label1 = "复制";
        View.OnClickListener listener1 = new View.OnClickListener() {
            public void onClick(View v) {

                // The copy entry puts the file's own URL, not the share link, on the clipboard.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(mList.get(choice).getUrl());
                ToastUtils.showToast("复制成功");
            }
        };
        oks.setCustomerLogo(enableLogo1, label1, listener1);

// 启动分享GUI
        oks.show(this);
    }
    /**
     * choiceId is stored before the request because fileResult only gets the server's reply, and
     * enter needs the id. Errors go to netFailure(3).
     */
    private void share(String id) {
        choiceId =id;
        Observable<FileInfoResult> observable = accessRequestService.getFileInfo(ParamsHelper.getFileInfo(id));
        addSubscription(observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::fileResult, throwable -> {
                    netFailure(3);
                }));
    }

    final void fileResult(FileInfoResult fileInfoResult) {
        if (fileInfoResult.getErrcode() == 0) {
            // The user's own files can always be shared. A file owned by someone else is blocked
            // when its album type is "1" and shared otherwise. A non-zero error code only shows a
            // retry message.
            String uid = fileInfoResult.getData().getFile_uid();
            String album_type=fileInfoResult.getData().getAlbum_type();
            if (uid.equals(MyApplication.getInstance().getCurrentUser().uid)) {//自己的文件
                enter();
            } else {//分享好友的
               if(album_type.equals("1")){
                   ToastUtils.showToast("私密文件无法分享");
               }else{
                   enter();
               }

            }
        } else {
            ToastUtils.showToast("分享失败,请重试");
        }
    }
    /**
     * Opens the friend-share screen for the file id that share saved in choiceId.
     */
    private void enter() {
        Intent i = new Intent(this, ShareFGActivity.class);
        i.putExtra("sound_file_id", choiceId);
        startActivity(i);
    }
}
