/*
 * Plays one track of a server-side playlist online through a bound MediaPlayService and shows that
 * track's comments page by page. loadData reads the intent extras, binds the service and,
 * depending on type, either fetches a list of sound file ids (album, friend album, share, group
 * share or collection) or reuses the list kept in MyApplication. The id-list handlers find the
 * starting id in that list and call getFileInfo, whose handler fileResult updates the title,
 * comment count and star and then starts playback through playMusic. The previous and next buttons
 * and the service's end-of-track status all move position, reload file info and restart comment
 * paging at page 1. Downloads are recorded as Down rows keyed by URL and reported over EventBus,
 * and onDestroy writes ids and position back to MyApplication so that a type 4 launch can resume.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.beans.EventMsg;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.CollectIdResult;
import com.bradavan.recordingpen.result.CommentResult;
import com.bradavan.recordingpen.result.FileInfoResult;
import com.bradavan.recordingpen.result.IdResult;
import com.bradavan.recordingpen.result.ShareIdResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.service.MediaPlayService;
import com.bradavan.recordingpen.utils.DownManager;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.bradavan.recordingpen.views.BottomLoadView;
import com.facebook.stetho.common.LogUtil;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.tbruyelle.rxpermissions.RxPermissions;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The playlist is ids, position is the index of the current track in it, and id is that track's
 * id, which comments are loaded for and which sharing encrypts.
 */
public class CloudMusicPlayActivity extends BaseActivity {

    @BindView(R.id.refresh)
    TwinklingRefreshLayout mRefreshLayout;
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_filename)
    TextView mTvFilename;

    @BindView(R.id.rv_comment)
    RecyclerView mRvComment;
    @BindView(R.id.tv_comment)
    TextView mTvComment;
    @BindView(R.id.iv_play)
    ImageView mIvPlay;
    @BindView(R.id.tv_now)
    TextView mTvNow;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    @BindView(R.id.tv_all)
    TextView mTvAll;
    @BindView(R.id.iv_last)
    ImageView mIvLast;
    @BindView(R.id.iv_next)
    ImageView mIvNext;
    @BindView(R.id.iv_share)
    ImageView mIvShare;
    @BindView(R.id.iv_collect)
    ImageView mIvCollect;
    @BindView(R.id.iv_down)
    ImageView mIvDown;
    @BindView(R.id.tv_num)
    TextView mTvNum;

    //是否在播放
    private boolean isStart = false;
    /**
     * Turned on by the first playMusic call; until then playMusic checks whether the service is
     * already playing the requested URL, and after that it always restarts playback.
     */
    private boolean isPlay = false;
    /**
     * Null until onServiceConnected runs, so playMusic and the play button depend on the binding
     * having completed.
     */
    private MediaPlayService mediaPlayService;
    /**
     * The adapter is given mList itself, so clearing or filling mList and then notifying is how
     * the comment list is redrawn.
     */
    private ComAdapter<CommentResult.DataBean> mComAdapter;
    private List<CommentResult.DataBean> mList;
    /**
     * One-based comment page; load-more increments it before the request and the failure paths
     * roll it back.
     */
    private int page = 1;
    /**
     * URL prefix for avatar paths, taken from the latest non-empty comment page.
     */
    private String domain;
    /**
     * Current track id; getCommentlist compares it with the id it captured to drop replies for a
     * track the player has left.
     */
    private String id;
    private String album_id;
    private String share_uid;
    private String group_id;
    private String friend_uid;
    /**
     * Playlist of sound file ids; the id-list handlers append to it.
     */
    private List<String> ids = new ArrayList<>();
    private AccessRequestService accessRequestService;
    /**
     * Last album id-list request built by getAlbumIds.
     */
    Observable<IdResult> midResultObservable;
    /**
     * Last share id-list request built by getShareIds.
     */
    Observable<ShareIdResult> mshareResultObservable;

    /**
     * Index into ids of the track being played; bounded by the previous and next checks.
     */
    private int position = 0;
    /**
     * Launch source from the intent, 0 to 5; see loadData for the branch each one selects.
     */
    private int type;
    /**
     * 0 when the current track is not collected, 1 when it is; set by fileResult and flipped only
     * after a successful collect request.
     */
    private int collect;

    //是否已播完最后一首
    private boolean isreuse = false;
    /**
     * URL of the current track, used for replay, downloads, the share text and the copy action.
     */
    private String path;

    /**
     * Album type of the current track; share refuses other users' files when it is "1".
     */
    private String album_type;
    /**
     * Owner uid of the current track, compared with the current user in share.
     */
    private String file_uid;


    @Override
    public int getLayoutId() {
        return R.layout.activity_cloud_music_play;
    }

    /**
     * Registers the load-more handler for comments and the DownManager callbacks that keep Down
     * rows up to date.
     */
    @Override
    public void initListener() {
        mRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                // The page is advanced before the request; netFailure and listResult step it back
                // if that page fails.
                page++;
                getCommentlist();
            }
        });

        // DownManager holds a single listener, so this replaces any earlier one and reports every
        // download it runs, not only the ones started here.
        DownManager.getInstance(this).setInterface(new DownManager.downInterface() {
            @Override
            public void success(String url, String path) {
                LogUtil.e("CloudMusicPlayActivity  downsuccess ,url =  " + url
                        + ",path = " + path);

                // Relies on down() having saved a Down row for this URL before the download was
                // started.
                Down down = Down.getDownByUrl(url);
                down.path = path;
                down.isfinish = true;
                down.time = VoiceTimeUtils.getcurrentDate();
                down.save();

                // The toast is posted through runOnUiThread so it shows even when this callback
                // runs on a worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast("下载成功");
                    }
                });
                EventBus.getDefault().post(new EventMsg("downFinish"));
            }

            @Override
            public void fail(String errorMsg) {

                LogUtil.e("CloudMusicPlayActivity  downfail =  " + errorMsg);
                // Only connection errors are broadcast as "fail"; any other error message is only
                // logged.
                if (errorMsg.contains("Failed to connect to")
                        || errorMsg.contains("Software caused connection abort")) {
                    EventBus.getDefault().post(new EventMsg("fail"));
                }

            }

            @Override
            public void onProgress(String url, long currentSize, long totalSize) {
                Down down = Down.getDownByUrl(url);
                // Progress arriving means the download is running again, so a paused flag is
                // cleared.
                if (down.ispause) {
                    down.ispause = false;
                }
                // Stored progress only moves forward: with 5000 stored, a callback reporting 4000
                // leaves it at 5000.
                if (currentSize > down.current) {
                    down.current = currentSize;
                }

                down.total = totalSize;
                down.save();


                LogUtil.e("CloudMusicPlayActivity  onProgress ,url =  " + url
                        + ",currentSize = " + currentSize
                        + ",totalSize = " + totalSize);

                EventBus.getDefault().post(new EventMsg("updateProgress"));


            }
        });
    }

    /**
     * Reloads page 1 of the comments each time the activity resumes, for example after returning
     * from PublicCommentActivity; nothing loads while id is null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (id != null) {
            page = 1;
            mList.clear();
            mComAdapter.notifyDataSetChanged();
            getCommentlist();
        }
    }

    /**
     * Saves the playlist and index for a later type 4 launch, and unbinds only while sc is
     * non-null, because onServiceDisconnected sets it to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //记录这些ids
        MyApplication.getInstance().ids = ids;
        MyApplication.getInstance().position = position;

        if (sc != null) {
            unbindService(sc);
        }
    }

    /**
     * The refresh layout is used only for load-more: pull-to-refresh is off and the footer is a
     * BottomLoadView.
     */
    @Override
    public void initView() {
        mRefreshLayout.setOverScrollRefreshShow(false);
        mRefreshLayout.setPureScrollModeOn(false);
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setEnableLoadmore(true);
        //设置底部
        BottomLoadView bottomLoadView = new BottomLoadView(this);
        mRefreshLayout.setBottomView(bottomLoadView);
        mRvComment.setAdapter(mComAdapter);
        mRvComment.setLayoutManager(new LinearLayoutManager(this));
        mRvComment.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling is off so that the enclosing refresh layout handles the scroll
        // gestures.
        mRvComment.setNestedScrollingEnabled(false);
        mRvComment.setHasFixedSize(true);
    }

    /**
     * Each type picks the source of the playlist; only type 4 loads comments here, and the other
     * types leave that to onResume once id is known.
     */
    @Override
    public void loadData() {
        // mList is created before getAdapter, because the adapter keeps this list reference.
        mList = new ArrayList<>();
        String name = getIntent().getStringExtra("name");
        id = getIntent().getStringExtra("id");
        album_id = getIntent().getStringExtra("album_id");
        share_uid = getIntent().getStringExtra("share_uid");
        friend_uid = getIntent().getStringExtra("friend_uid");
        group_id = getIntent().getStringExtra("group_id");
        // A missing extra defaults to 0, which is the album case.
        type = getIntent().getIntExtra("type", 0);
        mTvFilename.setText(name);
        getAdapter();
        //绑定service
        Intent intent = new Intent(this, MediaPlayService.class);
        // Binding is asynchronous, so mediaPlayService stays null until onServiceConnected.
        bindService(intent, sc, Context.BIND_AUTO_CREATE);
        accessRequestService = ServiceGenerator.getRequestService();
        if (type == 0) {
            //相册加载
            getAlbumIds(0);
        } else if (type == 1) {
            //分享加载
            getShareIds(0);
        } else if (type == 2) {
            //好友相册
            getAlbumIds(1);
        } else if (type == 3) {
            //群组分享
            getShareIds(1);
        } else if (type == 4) {
            //沿用上次记录的播放列表
            ids = MyApplication.getInstance().ids;
            // getFileInfo reads the track from ids by index, so id is assigned only afterwards,
            // for the comment request.
            position = MyApplication.getInstance().position;
            getFileInfo(position);

            id = ids.get(position);
            getCommentlist();
        } else if (type == 5) {
            //我的收藏
            getcollectIds();
        }

    }

    /**
     * Fetches the user's collected sound file ids; collectIdsResult handles the reply and a
     * network error goes to netFailure(5).
     */
    private void getcollectIds() {
        Observable<CollectIdResult> observable = accessRequestService.getCollectids(ParamsHelper.getInfo());
        addSubscription(observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<CollectIdResult>() {
                               @Override
                               public void call(CollectIdResult collectIdResult) {
                                   collectIdsResult(collectIdResult);
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                netFailure(5);
                            }
                        }));

    }

    /**
     * Fills ids from the collection list, the same way shareIdsResult does for a share list.
     */
    private void collectIdsResult(CollectIdResult collectIdResult) {
        // Example: with ids [a, b, c] and id b, position becomes 1 and only b's file info is
        // requested; if id is not in the list, position is unchanged and nothing starts playing.
        if (collectIdResult.getErrcode() == 0) {
            for (CollectIdResult.DataBean b : collectIdResult.getData()) {
                ids.add(b.getSound_file_id());
            }
            for (int i = 0; i < ids.size(); i++) {
                if (id.equals(ids.get(i))) {
                    position = i;
                    //获取音频信息
                    getFileInfo(position);
                    return;
                }
            }
        } else {
            ToastUtils.showToast("获取收藏列表失败:" + collectIdResult.getErrmsg());

        }
    }

    /**
     * Dispatches the player's buttons; previous and next share the same reset steps as the
     * automatic advance in the status listener.
     */
    @OnClick({R.id.iv_back, R.id.tv_comment, R.id.iv_play, R.id.iv_last, R.id.iv_next,
            R.id.iv_share, R.id.iv_collect, R.id.iv_down})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_collect:
                // "1" asks the server to collect and "0" to cancel; the collect field itself
                // changes only in collectResult after the server accepts the request.
                if (collect == 0) {//未收藏->收藏
                    collect("1");
                } else {//已收藏
                    collect("0");
                }
                break;
            case R.id.iv_play:
                // After the last track has finished, the play button restarts the stored URL
                // instead of toggling the finished player.
                if (isreuse) {//重新播
                    isreuse = false;
                    playMusic(path);
                } else {
                    mediaPlayService.toggle();
                }

                break;
            case R.id.iv_last:
                // Position 0 is the lower bound, so the first track shows a notice instead of
                // stepping back.
                if (position == 0) {
                    ToastUtils.showToast(this, "已经是第一首了");
                } else {
                    //上一首
                    --position;
                    // File info is requested by index first; then id is updated and the comment
                    // list is emptied and restarted at page 1 for the new track.
                    getFileInfo(position);
                    id = ids.get(position);
                    mList.clear();
                    mComAdapter.notifyDataSetChanged();
                    page = 1;
                    //评论列表
                    getCommentlist();
                }
                break;
            case R.id.iv_next:
                // Moves forward only while position is below the last index, ids.size() - 1.
                if (!(position == ids.size() - 1)) {
                    //下一首
                    ++position;
                    getFileInfo(position);
                    id = ids.get(position);
                    mList.clear();
                    mComAdapter.notifyDataSetChanged();
                    page = 1;
                    //评论列表
                    getCommentlist();
                } else {
                    ToastUtils.showToast(this, "已经是最后一首了");
                }
                break;
            case R.id.iv_share:
                showShare();
                break;
            case R.id.iv_down:
                // Storage permission is requested on every tap, and down() runs only when it is
                // granted.
                RxPermissions rxPermissions = new RxPermissions(this);
                rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (granted) {
                                    down();
                                } else {
                                    ToastUtils.showToast("请打开读写权限，否则无法进行下载");
                                }
                            }
                        });

                break;
            case R.id.tv_comment:
                //发表评论
                Intent intent = new Intent(this, PublicCommentActivity.class);
                intent.putExtra("id", ids.get(position));
                startActivityForResult(intent, 0);
                break;
        }
    }

    /**
     * Sends the new collect state for the track at position; collectResult handles the reply and a
     * network error goes to netFailure(3).
     */
    private void collect(String collect) {
        Observable<BaseResult> mcollectResultObservable = accessRequestService.collect(ParamsHelper.collect(ids.get(position), collect));
        addSubscription(mcollectResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<BaseResult>() {
                               @Override
                               public void call(BaseResult baseResult) {
                                   collectResult(baseResult);
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                netFailure(3);
                            }
                        }));
    }

    /**
     * On success, flips the collect flag and its star together so that the next tap sends the
     * opposite request; on an error code both stay as they are.
     */
    final void collectResult(BaseResult result) {
        if (result.errcode == 0) {
            if (collect == 0) {
                collect = 1;
                mIvCollect.setImageResource(R.mipmap.star_sel);
                ToastUtils.showToast("收藏成功");
            } else {
                collect = 0;
                mIvCollect.setImageResource(R.mipmap.star_nor);
                ToastUtils.showToast("取消成功");
            }
        } else {
            ToastUtils.showToast("收藏失败:" + result.errmsg);
        }
    }


    /**
     * The parameter shadows the field: 0 requests the list shared by share_uid, any other value
     * the list shared in group group_id.
     */
    private void getShareIds(int type) {
        if (type == 0) {
            mshareResultObservable = accessRequestService.getShareids(ParamsHelper.getShareids(share_uid));
        } else {
            mshareResultObservable = accessRequestService.getGroupShareIds(ParamsHelper.getGroupShareIds(group_id));
        }

        addSubscription(mshareResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<ShareIdResult>() {
                               @Override
                               public void call(ShareIdResult idResult) {
                                   shareIdsResult(idResult);
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                netFailure(4);
                            }
                        }));
    }

    /**
     * Appends each sound file id, then looks up the starting id exactly as collectIdsResult does.
     */
    private void shareIdsResult(ShareIdResult idResult) {
        if (idResult.getErrcode() == 0) {
            for (ShareIdResult.DataBean b : idResult.getData()) {
                ids.add(b.getSound_file_id());
            }
            for (int i = 0; i < ids.size(); i++) {
                if (id.equals(ids.get(i))) {
                    position = i;
                    //获取音频信息
                    getFileInfo(position);
                    return;
                }
            }
        } else {
            ToastUtils.showToast("获取分享列表失败:" + idResult.getErrmsg());

        }
    }

    /**
     * The parameter shadows the field: 0 loads album_id's list, any other value the same album of
     * friend_uid.
     */
    private void getAlbumIds(int type) {
        if (type == 0) {
            midResultObservable = accessRequestService.getids(ParamsHelper.getids(album_id));
        } else {
            midResultObservable = accessRequestService.getFriendAlbumIds(ParamsHelper.getFriendAlbumIds(friend_uid, album_id));
        }

        addSubscription(midResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<IdResult>() {
                               @Override
                               public void call(IdResult idResult) {
                                   idsResult(idResult);
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                netFailure(1);
                            }
                        }));
    }

    /**
     * Album replies carry the track id in getId, while share and collection replies use
     * getSound_file_id.
     */
    final void idsResult(IdResult idResult) {
        if (idResult.getErrcode() == 0) {
            for (IdResult.DataBean b : idResult.getData()) {
                ids.add(b.getId());
            }
            for (int i = 0; i < ids.size(); i++) {
                if (id.equals(ids.get(i))) {
                    position = i;
                    //获取音频信息
                    getFileInfo(position);
                    return;
                }
            }
        } else {
            ToastUtils.showToast("获取播放列表失败:" + idResult.getErrmsg());

        }
    }

    /**
     * The parameter shadows the position field; the track is read from ids at the given index, and
     * the reply goes to fileResult on the main thread.
     */
    private void getFileInfo(int position) {
        String id = this.ids.get(position);
        Observable<FileInfoResult> mfileResultObservable = accessRequestService.getFileInfo(ParamsHelper.getFileInfo(id));
        mfileResultObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FileInfoResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showToast("获取音频信息失败,请检查网络");
                    }

                    @Override
                    public void onNext(FileInfoResult fileInfoResult) {
                        fileResult(fileInfoResult);
                    }
                });

    }

    /**
     * On success, refreshes the title, comment count and star for the new track and then plays its
     * URL.
     */
    private void fileResult(FileInfoResult fileInfoResult) {
        if (fileInfoResult.getErrcode() == 0) {
            mTvFilename.setText(fileInfoResult.getData().getFull_name());
            mTvNum.setText("评论(" + fileInfoResult.getData().getComment_total() + ")");
            //收藏状态
            if (fileInfoResult.getData().getIs_collect().equals("0")) {
                mIvCollect.setImageResource(R.mipmap.star_nor);
                collect = 0;
            } else {
                mIvCollect.setImageResource(R.mipmap.star_sel);
                collect = 1;
            }
            //播放
            LogUtil.e("musicplay:online2");
            // playMusic receives the URL directly, and path is assigned only after it, so replay,
            // download and share use this URL from then on.
            playMusic(fileInfoResult.getData().getUrl());

            path = fileInfoResult.getData().getUrl();
            album_type = fileInfoResult.getData().getAlbum_type();
            file_uid = fileInfoResult.getData().getFile_uid();
        } else {
            ToastUtils.showToast("获取音频信息失败:" + fileInfoResult.getErrmsg());
        }
    }


    /**
     * Requests page number page of the comments for id; only replies for the still-current track
     * reach listResult.
     */
    private void getCommentlist() {
        String commentsOf = id;
        Observable<CommentResult> mListResultObservable = accessRequestService.getComments(ParamsHelper.getComments(id, page));
        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<CommentResult>() {
                               @Override
                               public void call(CommentResult commentResult) {
                                   // The comments of a track the player has since moved away from
                                   // are not shown in place of the current track's.
                                   if (commentsOf.equals(id)) {
                                       listResult(commentResult);
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Network errors reach here even for a track the player has
                                // already left.
                                netFailure(0);
                            }
                        }));

    }

    /**
     * Maps a request kind to its failure toast: 0 comments, 1 playlist, 2 file info, 3 collect, 4
     * share list, 5 collection list.
     */
    private void netFailure(int type) {
        if (type == 0) {
            ToastUtils.showToast("获取评论列表失败,请检查网络");
            // As in listResult, the footer is closed and the failed page rolled back.
            mRefreshLayout.finishLoadmore();
            if (page > 1) {
                page--;
            }
        } else if (type == 1) {
            ToastUtils.showToast("获取播放列表失败,请检查网络");
        } else if (type == 2) {
            ToastUtils.showToast("获取音频信息失败,请检查网络");
        } else if (type == 3) {
            ToastUtils.showToast("收藏失败,请检查网络");
        } else if (type == 4) {
            ToastUtils.showToast("获取分享列表失败,请检查网络");
        } else if (type == 5) {
            ToastUtils.showToast("获取收藏列表失败,请检查网络");
        }
    }

    /**
     * The load-more footer is closed first, so it stops spinning whatever the reply is.
     */
    final void listResult(CommentResult commentResult) {
        mRefreshLayout.finishLoadmore();
        if (commentResult.getErrcode() == 0) {
            // A first page starts the list afresh and turns load-more back on, so a repeated
            // first-page request shows each comment once and every track can page again.
            if (page == 1) {
                mList.clear();
                mRefreshLayout.setEnableLoadmore(true);
            }
            // An empty page is treated as the end of the list, and load-more stays off until a
            // first page is loaded again.
            if (commentResult.getData().size() == 0) {
                mRefreshLayout.setEnableLoadmore(false);
            } else {
                domain = commentResult.getDomain();
                mList.addAll(commentResult.getData());
            }
            mComAdapter.notifyDataSetChanged();
        } else {
            ToastUtils.showToast("获取评论列表失败:" + commentResult.getErrmsg());
            // Example: a failed page 2 sets page back to 1, so the next load-more asks for page 2
            // again.
            if (page > 1) {
                page--;
            }

        }
    }

    /**
     * Builds the comment adapter over mList; each row shows content, nickname, date and, when the
     * comment has one, an avatar.
     */
    private void getAdapter() {
        mComAdapter = new ComAdapter<CommentResult.DataBean>(this, R.layout.comment_item, mList) {
            @Override
            public void convert(ComHolder holder, CommentResult.DataBean dataBean) {
                //内容
                holder.setText(R.id.tv_content, dataBean.getContent());
                //昵称
                holder.setText(R.id.tv_name, dataBean.getNickname());
                //时间
                holder.setText(R.id.tv_time, VoiceTimeUtils.timestampToDate(dataBean.getCtime())
                        .split(" ")[0]
                        .replaceAll("-", "."));
                //头像
                if (dataBean.getImage() != null && !dataBean.getImage().equals(""))
                    holder.loadNetImage(R.id.iv_icon, domain + dataBean.getImage());
            }
        };
    }

    /**
     * On connection, keeps the service and registers a listener that drives the play icon, the
     * progress bar, the time labels and automatic advance.
     */
    ServiceConnection sc = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mediaPlayService = ((MediaPlayService.MyBinder) service).getService();
            String mString = ((MediaPlayService.MyBinder) service).stringToSend;
            Log.i("TAG", "The String is : " + mString);
            Log.i("TAG", "onServiceConnected : myService ---> " + mediaPlayService);
            mediaPlayService.setStatusInterface(new MediaPlayService.StatusInterface() {
                @Override
                public void status(int status) {
                    // Status 1 is playing, 2 is finished and 0 is paused, according to the branch
                    // comments.
                    if (status == 1) {//正在播放
                        mIvPlay.setImageResource(R.mipmap.play_ic_stop);
                    } else if (status == 2) {//播放结束
                        // When playback ends short of the bar's maximum, the bar is filled and the
                        // elapsed label copies the total label.
                        if (!(mProgressBar.getProgress() == sumLeng)) {
                            mProgressBar.setProgress(sumLeng);

                            mTvNow.setText(mTvAll.getText());
                        }
                        mIvPlay.setImageResource(R.mipmap.play_ic_play);
                        //自动连播,根据条目数估计,如果是最后一个则无法播放,如果不是则播放下一首
                        if (position == ids.size() - 1) {
                            isreuse = true;
                        } else {
                            ++position;
                            getFileInfo(position);
                            id = ids.get(position);
                            mList.clear();
                            mComAdapter.notifyDataSetChanged();
                            page = 1;
                            //评论列表
                            getCommentlist();

                            //记录状态
                            MyApplication.getInstance().position = position;
                            LogUtil.e("musicplay:online");
                        }
                    } else if (status == 0) {//暂停
                        mIvPlay.setImageResource(R.mipmap.play_ic_play);
                    }
                }

                @Override
                public void voiceTotalLength(long length, String total) {
                    // The total length becomes the progress bar maximum, is formatted into the
                    // total label and is kept as the length used for a new download record.
                    sumLeng = (int) length;
                    LogUtil.e("proleng0:" + sumLeng);
                    mProgressBar.setMax(sumLeng);

                    controlZero(mTvAll, length);

                    currentLeng = length;
                }

                @Override
                public void playing(long current, String strTime) {
                    // Each progress report moves the bar and rewrites the elapsed label in the
                    // same units as the total.
                    mProgressBar.setProgress((int) current);
                    controlZero(mTvNow, current);
                    LogUtil.e("proleng1:" + current);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing sc here makes onDestroy skip unbindService.
            sc = null;
            Log.i("TAG", "onServiceDisconnected : ServiceConnection --->" + sc);
        }

    };

    /**
     * Total length of the current track, saved as Down.length when a download is queued.
     */
    private long currentLeng;
    /**
     * Progress bar maximum; a finished track is snapped to it.
     */
    private int sumLeng;

    /**
     * 在线播放指定地址的音频,若该地址已在播放则只同步界面
     *
     * @param url
     */
    private void playMusic(String url) {
        //先判断是哪里的音频
        boolean isOnline = mediaPlayService.isOnline();

        if (isOnline) {//网络的
            if (!isPlay) {
                if (mediaPlayService.getPlayState() == 320) {
                    if (mediaPlayService.getplayingPath().equals(url)) {//播放的是当前地址
                        mIvPlay.setImageResource(R.mipmap.play_ic_stop);
                        mProgressBar.setMax((int) mediaPlayService.getPlayingSumTime());

                        controlZero(mTvAll, mediaPlayService.getPlayingSumTime());

                        currentLeng = mediaPlayService.getPlayingSumTime();
                    } else {
                        mediaPlayService.playOnline(url);
                    }
                } else {
                    mediaPlayService.playOnline(url);
                }
                isPlay = true;
            } else {
                mediaPlayService.playOnline(url);
            }
        } else {//本地的
            //切换为在线播放
            mediaPlayService.setOnline();
            mediaPlayService.playOnline(url);
            isPlay = true;
        }
    }

    /**
     * Formats a length through VoiceTimeUtils.timeSpanSecond as H:MM:SS when there are hours and
     * M:SS otherwise: 1 h 5 min 7 s gives "1:05:07", 3 min 9 s gives "3:09", and zero gives
     * "0:00".
     */
    private void controlZero(TextView tv, long length) {
        VoiceTimeUtils timeSpanSecond = VoiceTimeUtils.timeSpanSecond(length);
        StringBuilder sb = new StringBuilder();
        if (timeSpanSecond.mSpanHour > 0) {
            sb.append(timeSpanSecond.mSpanHour + ":");
            if (timeSpanSecond.mSpanMinute == 0) {
                sb.append("00:");
            } else if (timeSpanSecond.mSpanMinute < 10) {
                sb.append("0" + timeSpanSecond.mSpanMinute + ":");
            } else {
                sb.append(timeSpanSecond.mSpanMinute + ":");
            }
        } else {
            // Without hours the minutes are not zero-padded, so 3 minutes shows as "3:" and not
            // "03:".
            if (timeSpanSecond.mSpanMinute == 0) {
                sb.append("0:");
            } else {
                sb.append(timeSpanSecond.mSpanMinute + ":");
            }
        }
        // Seconds are always two digits.
        if (timeSpanSecond.mSpanSecond == 0) {
            sb.append("00");
        } else if (timeSpanSecond.mSpanSecond < 10) {
            sb.append("0" + timeSpanSecond.mSpanSecond);
        } else {
            sb.append(timeSpanSecond.mSpanSecond);
        }
        tv.setText(sb.toString());
    }

    /**
     * Queues the current track for download unless a Down row for its URL exists, in which case it
     * only reports whether that download is finished or still queued.
     */
    private void down() {
        Down downbyUrl = Down.getDownByUrl(path);
        if (downbyUrl != null) {
            //下载过了或者在下载列表中
            if (downbyUrl.isfinish) {
                ToastUtils.showToast("当前歌曲已下载完成");
            } else {
                ToastUtils.showToast("当前歌曲已在下载列表，请勿重复操作");
            }
        } else {//没下载过
            Down down = new Down();
            down.current = 0;
            down.isfinish = false;
            down.ispause = false;
            down.name = mTvFilename.getText().toString();
            down.url = path;
            down.length = currentLeng;
            // The row is saved before the download starts, because the DownManager callbacks look
            // it up by URL.
            down.save();

            ToastUtils.showToast("已加入下载列表");

            // Files go into the mgtDownFile folder of external storage under the track's displayed
            // name.
            String filepath = Environment.getExternalStorageDirectory() + "/mgtDownFile";
            DownManager.getInstance(this).asyncGetObjectSample(path, mTvFilename.getText().toString(), filepath);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so any child activity returning RESULT_OK refreshes the
        // comment count.
        switch (resultCode) {
            case RESULT_OK:
                //刷新评论数
                loadComNum(position);
                break;
        }
    }

    /**
     * Fetches file info again only to update the comment count; errors and error codes leave the
     * count unchanged.
     */
    private void loadComNum(int position) {
        String id = this.ids.get(position);
        Observable<FileInfoResult> mfileResultObservable = accessRequestService.getFileInfo(ParamsHelper.getFileInfo(id));
        mfileResultObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FileInfoResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(FileInfoResult fileInfoResult) {
                        if (fileInfoResult.getErrcode() == 0) {
                            mTvNum.setText("评论(" + fileInfoResult.getData().getComment_total() + ")");
                        }
                    }
                });
    }

    /*分享*/
    private void showShare() {
        // If encryption throws, the exception is printed and the plain id is used in the share
        // links instead.
        String shareid = id;
        try {
            shareid = AES256Cipher.AES_Encode_Share(shareid);
            // A plus sign in the encrypted text would be read as a space in a query string, so it
            // is replaced by %2B.
            shareid = shareid.replace("+", "%2B");//编码之后+号还要替换掉
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException |
                IllegalBlockSizeException | UnsupportedEncodingException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }

        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        // title标题，微信、QQ和QQ空间等平台使用
        oks.setTitle(mTvFilename.getText().toString());
        // setTitleUrl是标题的网络链接，仅在Linked-in,QQ和QQ空间使用
        oks.setTitleUrl("http://share.example/index.php/recording_pen/Sound_file/share?id=" + shareid);
        // text是分享文本，所有平台都需要这个字段
        oks.setText("好友给你分享了一个音乐文件，更多内容请下载岁月留声app \n" + path);
        oks.setImageUrl("http://image.example:8069/public/image/recording_pen_share.png");
        // url仅在微信（包括好友和朋友圈）中使用
        oks.setUrl("http://share.example/index.php/recording_pen/Sound_file/share?id=" + shareid);
        // site是分享此内容的网站名称，仅在QQ空间使用
        oks.setSite("http://share.example/index.php/recording_pen/Sound_file/share?id=" + shareid);
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用
        oks.setSiteUrl("http://share.example/index.php/recording_pen/Sound_file/share?id=" + shareid);

        Bitmap enableLogo = BitmapFactory.decodeResource(DtLibrary.context.getResources(), R.mipmap.ic_friend);
        String label = "朋友";
        // The custom friend entry hands over to share(), which decides whether an in-app share is
        // allowed.
        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                share();
            }
        };
        oks.setCustomerLogo(enableLogo, label, listener);

        Bitmap copyLogo = BitmapFactory.decodeResource(DtLibrary.context.getResources(), R.mipmap.ic_copy);
        String copyLabel = "复制";
        // The copy entry puts the track URL, not the share page link, on the clipboard.
        View.OnClickListener copyListener = new View.OnClickListener() {
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(path);
                ToastUtils.showToast("复制成功");
            }
        };
        oks.setCustomerLogo(copyLogo, copyLabel, copyListener);

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * The user's own files can always be shared in the app; other users' files only when
     * album_type is not "1". Both fields are set by fileResult, so a file info reply must have
     * succeeded first.
     */
    private void share() {
        if (file_uid.equals(MyApplication.getInstance().getCurrentUser().uid)) {
            Intent intent = new Intent(this, ShareFGActivity.class);
            intent.putExtra("sound_file_id", id);
            startActivity(intent);
        } else {
            //他人的，首先判断权限
            if (album_type.equals("1")) {
                ToastUtils.showToast("私密文件无法分享");
            } else {
                Intent intent = new Intent(this, ShareFGActivity.class);
                intent.putExtra("sound_file_id", id);
                startActivity(intent);
            }
        }
    }

}
