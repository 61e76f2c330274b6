/*
 * Lets the user pick a friend or a group to receive the sound file whose id comes in the launching
 * intent, then sends the share request. Both lists are fetched page by page through the request
 * service. Each fetch runs on an IO thread, and its result or error is handled on the main thread.
 * Reaching the bottom of a list asks for its next page, and a server error or network failure
 * rolls that page counter back. The two tabs share one loading view and one domain field, and
 * choice decides which tab's empty-state view the result handlers may change.
 */
package com.bradavan.recordingpen.activitys;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.FriendAdapter;
import com.bradavan.recordingpen.adapters.GroupAdapter;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.FriendResult;
import com.bradavan.recordingpen.result.GroupsResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 分享好友或群组
 */
public class ShareFGActivity extends BaseActivity {

    @BindView(R.id.tv_friend)
    TextView mTvFriend;
    @BindView(R.id.tv_group)
    TextView mTvGroup;
    @BindView(R.id.rv_friend)
    SwipeMenuRecyclerView mRvFriend;
    @BindView(R.id.rv_group)
    SwipeMenuRecyclerView mRvGroup;
    @BindView(R.id.ll_loading)
    LinearLayout mLlLoading;
    @BindView(R.id.rl_noreiend)
    RelativeLayout mRlNoFriend;
    @BindView(R.id.rl_nogroup)
    RelativeLayout mRlNoGroup;
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    /**
     * Backing lists handed to the adapters in getAdapter; each scroll listener requires its list
     * to be non-empty before it asks for another page.
     */
    private List<FriendResult.DataBean> mList = new ArrayList<>();
    private List<GroupsResult.DataBean> mGList = new ArrayList<>();
    //实例化服务请求
    private AccessRequestService accessRequestService;
    private FriendAdapter mComAdapter;
    private GroupAdapter mGComAdapter;
    /**
     * Selected tab: 0 friends, 1 groups; set by resetStatus and starts on friends.
     */
    private int choice = 0;
    /**
     * Next page numbers to request, 1-based; raised before a load and lowered again on failure,
     * never below 1.
     */
    private int page = 1;
    private int gpage = 1;
    /**
     * Set false when a page comes back empty, which stops paging for that list until onResume sets
     * them true again.
     */
    private boolean isload = true;
    private boolean isgload = true;
    /**
     * Read only by the group scroll listener; onResume never resets it.
     */
    private boolean isfirst = true;
    /**
     * Read from the intent in loadData and sent with every share request.
     */
    private String sound_file_id;
    /**
     * Overwritten by whichever list response last brought data, then given to that list's adapter.
     */
    private String domain;
    private MaterialDialog dialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_share_fg;
    }

    @Override
    public void initListener() {
        // Uses the adapters created by getAdapter in initView. A friend row shares to that
        // friend's uid as type 0, and a group row shares to its group id as type 1.
        mComAdapter.setOnItemClick(new FriendAdapter.ItemClickListener() {
            @Override
            public void onClick(int position) {
                share(mComAdapter.mDatas.get(position).getUid(), 0);
            }
        });
        mGComAdapter.setOnItemClick(new GroupAdapter.ItemClickListener() {
            @Override
            public void onClick(int position) {
                share(mGComAdapter.mDatas.get(position).getGroup_id(), 1);
            }
        });
    }

    @Override
    public void initView() {
        getAdapter();
        mRvFriend.addOnScrollListener(mOnScrollListener);
        mRvGroup.addOnScrollListener(mGOnScrollListener);
        mRvFriend.setAdapter(mComAdapter);
        mRvFriend.setLayoutManager(new LinearLayoutManager(this));
        mRvGroup.setAdapter(mGComAdapter);
        mRvGroup.setLayoutManager(new LinearLayoutManager(this));
        // Indeterminate progress dialog built once here and reused by share for every request.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0).content("正在分享...");
        dialog = builder.build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists are emptied and refetched from page 1 each time the screen resumes, which
        // also re-enables paging after an earlier empty page.
        mComAdapter.clear();
        page = 1;
        isload = true;
        loadFriend();
        mGComAdapter.clear();
        gpage = 1;
        isgload = true;
        loadGroup();
    }

    private void loadFriend() {
        // Needs accessRequestService from loadData; an error routes to netFailure(0).
        Observable<FriendResult> mListResultObservable = accessRequestService.getFriends(ParamsHelper.getFriends(page));
        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(friendResult -> friendListResult(friendResult), throwable -> netFailure(0)));
    }

    final void friendListResult(FriendResult friendResult) {
        // Hides the shared loading view whether or not the response is an error, so a later scroll
        // can request again.
        loadMoreComplete();
        if (friendResult.getErrcode() == 0) {
            if (friendResult.getData().size() == 0) {
                // An empty page ends paging: with pages 1 and 2 full and page 3 empty, no further
                // friend requests go out until onResume.
                isload = false;
            } else {
                domain = friendResult.getDomain();
                mComAdapter.domain = domain;
                mComAdapter.addAll(friendResult.getData());
            }
            // The empty-state view changes only while the friend tab is shown; resetStatus handles
            // it when tabs switch.
            if (choice == 0) {
                if (mComAdapter.mDatas.size() == 0) {
                    mRlNoFriend.setVisibility(View.VISIBLE);
                } else {
                    mRlNoFriend.setVisibility(View.GONE);
                }
            }
        } else {
            ToastUtils.showToast("获取好友列表失败:" + friendResult.getErrmsg());
            // Undoes the scroll listener's increment so the next bottom scroll asks for the same
            // page: page 3 fails, page drops to 2, and the next scroll requests 3 again.
            if (page > 1) {
                page--;
            }
        }
    }

    private void loadMoreComplete() {
        mLlLoading.setVisibility(View.GONE);
    }

    private void loadGroup(){
        Observable<GroupsResult> mGListResultObservable = accessRequestService.getGroups(ParamsHelper.getGroups(gpage));
        addSubscription(mGListResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(groupsResult -> groupListResult(groupsResult), throwable -> netFailure(1)));
    }

    /**
     * Same flow as friendListResult but for groups: an empty page stops paging, and an error rolls
     * gpage back without going below 1.
     */
    final void groupListResult(GroupsResult groupsResult){
        loadMoreComplete();
        if (groupsResult.getErrcode() == 0) {
            if (groupsResult.getData().size() == 0) {
                isgload = false;
            } else {
                domain = groupsResult.getDomain();
                mGComAdapter.domain = domain;
                mGComAdapter.addAll(groupsResult.getData());
            }
            if (choice == 1) {
                if (mGComAdapter.mDatas.size() == 0) {
                    mRlNoGroup.setVisibility(View.VISIBLE);
                } else {
                    mRlNoGroup.setVisibility(View.GONE);
                }
            }
        } else {
            ToastUtils.showToast("获取群组列表失败:" + groupsResult.getErrmsg());
            if (gpage > 1) {
                gpage--;
            }
        }
    }
    /**
     * p chooses the counter to roll back: 0 friends, 1 groups. Any other value, such as the 2
     * passed from share, only shows the toast.
     */
    public void netFailure(int p) {
        ToastUtils.showToast(R.string.net_error);
        if (p == 0) {
            loadMoreComplete();
            if (page > 1) {
                page--;
            }
        } else if (p == 1) {
            loadMoreComplete();
            if (gpage > 1) {
                gpage--;
            }
        }
    }

    private void getAdapter() {
        mComAdapter = new FriendAdapter(mList, this);
        mGComAdapter = new GroupAdapter(mGList, this);
    }

    @Override
    public void loadData() {
        sound_file_id = getIntent().getStringExtra("sound_file_id");
        accessRequestService = ServiceGenerator.getRequestService();
    }

    // 好友列表滑到底部时加载下一页
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // canScrollVertically(1) is false at the bottom. Every further scroll event at the
            // bottom also passes this check, so no page is asked for while the loading view shows
            // the previous one is still on its way.
            if (!recyclerView.canScrollVertically(1)) {
                // Paging needs at least one loaded item, paging not ended by an empty page, and no
                // load in flight as shown by the loading view. Because both lists share that view,
                // a pending friend page also blocks group paging, and the reverse.
                if (mList.size() > 0 && isload && mLlLoading.getVisibility() != View.VISIBLE) {
                    mLlLoading.setVisibility(View.VISIBLE);
                    page++;
                    loadFriend();
                }
            }
        }
    };
    // 群组列表滑到底部时加载下一页(首次触发忽略)
    private RecyclerView.OnScrollListener mGOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!recyclerView.canScrollVertically(1)) {
                // The first time the group list reports being at the bottom, no page is requested.
                // Since isfirst is never reset, this happens once per activity instance.
                if (isfirst) {
                    isfirst = false;
                } else {
                    if (mGList.size() > 0 && isgload && mLlLoading.getVisibility() != View.VISIBLE) {
                        mLlLoading.setVisibility(View.VISIBLE);
                        gpage++;
                        loadGroup();
                    }
                }
            }
        }
    };

    @OnClick({R.id.iv_back, R.id.tv_friend, R.id.tv_group})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_friend:
                resetStatus(0);
                break;
            case R.id.tv_group:
                resetStatus(1);
                break;
        }
    }

    /**
     * The selected tab gets a white background and blue text, the other a transparent background
     * and white text, and only the chosen list is visible.
     */
    private void resetStatus(int c) {
        choice = c;
        if (c == 0) {
            mTvFriend.setBackgroundColor(0xffffffff);
            mTvFriend.setTextColor(0xff199eff);
            mTvGroup.setBackgroundColor(0x00000000);
            mTvGroup.setTextColor(0xffffffff);
            mRvFriend.setVisibility(View.VISIBLE);
            mRvGroup.setVisibility(View.GONE);
            // An empty-state view is shown only for the selected tab whose list has no items; a
            // non-empty list keeps whatever state its result handler set.
            if (mComAdapter.mDatas.size() == 0 && mRlNoFriend.getVisibility() == View.GONE) {
                mRlNoFriend.setVisibility(View.VISIBLE);
            }
            if (mGComAdapter.mDatas.size() == 0 && mRlNoGroup.getVisibility() == View.VISIBLE) {
                mRlNoGroup.setVisibility(View.GONE);
            }
        } else {
            mTvFriend.setBackgroundColor(0x00000000);
            mTvFriend.setTextColor(0xffffffff);
            mTvGroup.setBackgroundColor(0xffffffff);
            mTvGroup.setTextColor(0xff199eff);
            mRvFriend.setVisibility(View.GONE);
            mRvGroup.setVisibility(View.VISIBLE);
            if (mComAdapter.mDatas.size() == 0 && mRlNoFriend.getVisibility() == View.VISIBLE) {
                mRlNoFriend.setVisibility(View.GONE);
            }
            if (mGComAdapter.mDatas.size() == 0 && mRlNoGroup.getVisibility() == View.GONE) {
                mRlNoGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * toid is a friend uid when type is 0 and a group id otherwise. The dialog stays up until
     * shareResult or the error branch dismisses it.
     */
    private void share(String toid, int type) {
        dialog.show();
        Observable<BaseResult> shareObservable;
        if (type == 0) {
            shareObservable = accessRequestService.shareFile(ParamsHelper.shareFile(toid, sound_file_id));
        } else {
            shareObservable = accessRequestService.shareGroupFile(ParamsHelper.shareGroupFile(toid, sound_file_id));
        }
        addSubscription(shareObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).subscribe(baseResult -> shareResult(baseResult), throwable -> {
                    dialog.dismiss();
                    netFailure(2);
                }));
    }

    final void shareResult(BaseResult baseResult){
        dialog.dismiss();
        // Success closes the screen; on failure it stays open so another row can be tried.
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("分享成功");
            finish();
        } else {
            ToastUtils.showToast("分享失败:" + baseResult.errmsg);
        }
    }
}
