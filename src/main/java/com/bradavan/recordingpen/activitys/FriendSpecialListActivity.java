/*
 * Shows a paged list of the files in one friend's album, named by the intent's "id" and
 * "friend_uid" extras, and opens the player screen for a tapped row. loadData reads the extras and
 * asks for page 1. Each scroll to the end raises page and asks again through initData. listResult
 * appends the rows, or turns load-more off when a page comes back empty. On an error reply or a
 * network failure the page counter is stepped back, so the same page is asked for again next time.
 * listResult calls mComAdapter, so initView must have built the adapter before the first reply
 * arrives.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.result.FileResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * @description: 朋友的专辑列表
 */
public class FriendSpecialListActivity extends BaseActivity {

    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rv_song)
    XRecyclerView mRvSong;
    /**
     * Built over mList, so the adapter shows whatever listResult has added to that list once
     * notifyDataSetChanged is called.
     */
    private ComAdapter<FileResult.DataBean> mComAdapter;
    private AccessRequestService accessRequestService;
    private List<FileResult.DataBean> mList = new ArrayList<>();
    /**
     * Replaced by each initData call; it holds only the latest page request.
     */
    private Observable<FileResult> mListResultObservable;
    /**
     * Album id from the "id" extra; it is sent with every page request and passed to the player as
     * "album_id".
     */
    private String id;
    /**
     * Page number of the latest request, starting at 1; onLoadMore raises it before asking and the
     * failure paths lower it, but not below 1.
     */
    private int page = 1;
    private String friend_uid;

    @Override
    public int getLayoutId() {
        return R.layout.activity_friend_special_list;
    }

    @Override
    public void initListener() {
        mRvSong.setLoadingListener(new XRecyclerView.LoadingListener() {
            // Left empty because pull-to-refresh is turned off in initView.
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Raised before the request so that initData asks for the next page; for example,
                // after page 2 a scroll asks for 3, and if that fails page drops back to 2, so the
                // next scroll asks for 3 again.
                page++;
                initData();
            }
        });
    }

    @Override
    public void initView() {
        getAdapter();
        mRvSong.setPullRefreshEnabled(false);
        mRvSong.setAdapter(mComAdapter);
        mRvSong.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void loadData() {
        // A missing or empty "name" extra leaves the layout's own title text in place.
        String name = getIntent().getStringExtra("name");
        if(name!=null&&!name.equals("")){
            mTvTitle.setText(name);
        }
        id = getIntent().getStringExtra("id");
        friend_uid=getIntent().getStringExtra("friend_uid");
        accessRequestService = ServiceGenerator.getRequestService();
        initData();
    }

    private void initData() {
        // Each request sends the friend uid, the album id and the current page.
        mListResultObservable = accessRequestService.getFriendAlbumFile(ParamsHelper.getFriendAlbumFile(friend_uid,id, page));
        // The request runs on the io scheduler and its result comes back on the main thread, so
        // listResult and netFailure can touch views; any error goes to netFailure(0).
        addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::listResult,
                        throwable ->
                                netFailure(0)));
    }

    final void listResult(FileResult fileResult) {
        // Ends the load-more state whatever the reply holds.
        mRvSong.loadMoreComplete();
        if (fileResult.getErrcode() == 0) {
            // An empty page ends paging; nothing in this screen turns load-more back on.
            if (fileResult.getData().size() == 0) {
                mRvSong.setLoadingMoreEnabled(false);
            } else {
                // Pages are appended in the order their replies arrive.
                mList.addAll(fileResult.getData());
                mComAdapter.notifyDataSetChanged();
            }
        } else {
            ToastUtils.showToast("获取专辑列表失败:" + fileResult.getErrmsg());
            // The failed page is retried on the next load-more; the guard keeps page at 1 or more.
            if (page > 1) {
                page--;
            }
        }
    }

    /**
     * Only errorType 0 is passed here; any other value would just show the toast without touching
     * page.
     */
    public void netFailure(int errorType) {
        mRvSong.loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);
        if (errorType == 0) {
            if (page > 1) {
                page--;
            }
        }
    }

    private void getAdapter() {
        mComAdapter = new ComAdapter<FileResult.DataBean>(this, R.layout.friend_special_item, mList) {
            @Override
            public void convert(ComHolder holder, FileResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getFull_name());
                // ctime must be a decimal count of milliseconds, or Long.parseLong throws while
                // the row is bound.
                String time = VoiceTimeUtils.getDateStrFromMillis(Long.parseLong(bean.getCtime()));
                holder.setText(R.id.tv_time, time);
                // The listener is set on every bind, so a recycled row opens the bean it currently
                // shows.
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FriendSpecialListActivity.this, CloudMusicPlayActivity.class);
                        intent.putExtra("id", bean.getId());
                        intent.putExtra("album_id", id);
                        intent.putExtra("friend_uid", friend_uid);
                        intent.putExtra("name", bean.getFull_name());
                        // Type 2 marks an album file; FriendsActivity sends 1 and GroupActivity
                        // sends 3, each with its own extras.
                        intent.putExtra("type",2);
                        startActivity(intent);
                    }
                });
            }

        };
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }
}
