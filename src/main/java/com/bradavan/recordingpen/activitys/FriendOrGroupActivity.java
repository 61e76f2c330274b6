/*
 * Shows the user's friends and groups as two paged lists behind a two-tab header, with a right
 * swipe menu on each friend row to set a remark or delete the friend. onResume clears both
 * adapters and requests page 1 of each list, and a scroll listener on each list asks for the next
 * page once its bottom is reached. Requests run on the io scheduler and their results come back on
 * the main thread. The loading view mLlLoading is shared by both lists and blocks further page
 * requests while it is visible. A failed page request moves its page counter back so the same page
 * is fetched again next time.
 */
package com.bradavan.recordingpen.activitys;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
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
import com.yanzhenjie.recyclerview.swipe.Closeable;
import com.yanzhenjie.recyclerview.swipe.OnSwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 我的好友页面
 */

public class FriendOrGroupActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_add)
    TextView mTvAdd;
    @BindView(R.id.tv_friend)
    TextView mTvFriend;
    @BindView(R.id.tv_group)
    TextView mTvGroup;
    @BindView(R.id.rv_friend)
    SwipeMenuRecyclerView mRvFriend;
    @BindView(R.id.ll_loading)
    LinearLayout mLlLoading;
    @BindView(R.id.rl_noreiend)
    RelativeLayout mRlNoFriend;
    @BindView(R.id.rv_group)
    SwipeMenuRecyclerView mRvGroup;
    @BindView(R.id.rl_nogroup)
    RelativeLayout mRlNoGroup;

    private FriendAdapter mComAdapter;
    private GroupAdapter mGComAdapter;
    /**
     * The friend scroll listener checks this list, not mComAdapter.mDatas, when deciding whether a
     * first page has loaded.
     */
    private List<FriendResult.DataBean> mList = new ArrayList<>();//好友数组
    private List<GroupsResult.DataBean> mGList = new ArrayList<>();//群组集合

    /**
     * Both lists write this field, so it holds the prefix from whichever non-empty response
     * arrived last; each handler also passes it to its own adapter.
     */
    private String domain;//网络地址前缀
    /**
     * 0 means the friends tab and 1 the groups tab; the result handlers use it to decide whether
     * to update the empty-state view.
     */
    private int choice = 0;//选项
    /**
     * Increased before a next-page request, lowered again on failure, and never taken below 1;
     * onResume and delResult put it back to 1.
     */
    private int page = 1;//好友页码
    private int gpage = 1;//群组页码
    /**
     * Cleared when a page comes back with no data, which stops further friend paging until
     * onResume or delResult sets it true again.
     */
    private boolean isload = true;//好友集合是否还有更多
    private boolean isgload = true;//群组集合是否还有更多
    /**
     * The shown code only ever sets this to false, so only the first bottom-reached event of the
     * activity's lifetime is skipped.
     */
    private boolean isfirst = true;//群组集合是否第一次加载

    private AccessRequestService accessRequestService;

    @Override
    public void initView() {
        getAdapter();
        // adapterPosition indexes mComAdapter.mDatas directly, and menuPosition follows the order
        // in which swipeMenuCreator adds its items (0 = remark, 1 = delete).
        mRvFriend.setSwipeMenuItemClickListener(new OnSwipeMenuItemClickListener() {
            @Override
            public void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction) {
                if (menuPosition == 0) {
                    // The dialog accepts 1 to 10 characters, and the text is passed to editFriend
                    // together with the row's uid.
                    new MaterialDialog.Builder(FriendOrGroupActivity.this)
                            .title("请输入备注")
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .negativeText("取消")
                            .inputRange(1, 10)
                            .input("请输入备注", "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    editFriend(mComAdapter.mDatas.get(adapterPosition).getUid(), input.toString());
                                }
                            })
                            .show();
                } else if (menuPosition == 1) {
                    deleteFriend(mComAdapter.mDatas.get(adapterPosition).getUid());
                }
            }
        });
        mRvFriend.setSwipeMenuCreator(swipeMenuCreator);
        mRvFriend.addOnScrollListener(mOnScrollListener);
        mRvGroup.addOnScrollListener(mGOnScrollListener);
        mRvFriend.setAdapter(mComAdapter);
        mRvFriend.setLayoutManager(new LinearLayoutManager(this));
        mRvGroup.setAdapter(mGComAdapter);
        mRvGroup.setLayoutManager(new LinearLayoutManager(this));
    }

    private void editFriend(String uid, String remark) {
        Observable<BaseResult> mListResultObservable = accessRequestService.editFriend(ParamsHelper.editFriend(uid, remark));
        // Errors go to netFailure(2), which only shows a toast and does not touch either page
        // counter.
        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::editResult, throwable -> netFailure(2)));
    }

    /**
     * On success this closes the open swipe menu but does not reload the list, unlike delResult.
     */
    final void editResult(BaseResult baseResult) {
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("备注成功");
            mRvFriend.smoothCloseMenu();
        } else {
            ToastUtils.showToast("备注失败:" + baseResult.errmsg);
        }
    }

    private void deleteFriend(String uid) {
        Observable<BaseResult> mListResultObservable = accessRequestService.delFriend(ParamsHelper.delFriend(uid));
        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::delResult, throwable -> netFailure(2)));
    }

    /**
     * After a delete, friend paging restarts from page 1 and the adapter is cleared. This keeps
     * adapter positions in line with the server's list for later swipe actions.
     */
    final void delResult(BaseResult baseResult) {
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("删除成功");
            mRvFriend.smoothCloseMenu();
            page=1;
            isload = true;
            mComAdapter.clear();
            loadFriend();
        } else {
            ToastUtils.showToast("删除失败:" + baseResult.errmsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists restart from page 1 every time the activity resumes, including after
        // returning from AddFriendOrGroupActivity. loadFriend and loadGroup use
        // accessRequestService, so loadData must have run before this.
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
        Observable<FriendResult> mListResultObservable = accessRequestService.getFriends(ParamsHelper.getFriends(page));
        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::friendListResult, throwable -> netFailure(0)));
    }

    /**
     * The loading view is hidden first, whatever the outcome, which lets the scroll listeners
     * request pages again.
     */
    final void friendListResult(FriendResult friendResult) {
        //网络成功
        loadMoreComplete();
        if (friendResult.getErrcode() == 0) {
            // An empty page marks the end of the list without lowering page. For example, if page
            // 3 comes back empty, page stays 3 and isload becomes false, so no page 4 is
            // requested.
            if (friendResult.getData().size() == 0) {
                isload = false;
            } else {
                domain = friendResult.getDomain();
                mComAdapter.domain = domain;
                mComAdapter.addAll(friendResult.getData());
            }
            // The empty view is only updated while the friends tab is showing; resetStatus handles
            // it when the tabs are switched.
            if (choice == 0) {
                if (mComAdapter.mDatas.size() == 0) {
                    mRlNoFriend.setVisibility(View.VISIBLE);
                } else {
                    mRlNoFriend.setVisibility(View.GONE);
                }
            }
        } else {
            ToastUtils.showToast("获取好友列表失败:" + friendResult.getErrmsg());
            // If the page 2 request fails, page drops back to 1, so the next scroll to the bottom
            // asks for page 2 again.
            if (page > 1) {
                page--;//回滚
            }
        }
    }

    /**
     * 加载更多结束
     */
    private void loadMoreComplete() {
        // Hiding this view re-enables paging for both lists, because both scroll listeners check
        // the same view.
        mLlLoading.setVisibility(View.GONE);
    }

    /**
     * 加载群组
     */
    private void loadGroup() {
        Observable<GroupsResult> mGListResultObservable = accessRequestService.getGroups(ParamsHelper.getGroups(gpage));
        addSubscription(mGListResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::groupListResult, throwable -> netFailure(1)));
    }

    /**
     * Works the same way as friendListResult, but uses gpage, isgload and the group empty view,
     * which is only updated while choice is 1.
     */
    final void groupListResult(GroupsResult groupsResult) {
        //网络成功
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
            //回滚
            if (gpage > 1) {
                gpage--;
            }
        }
    }

    /**
     * type 0 stands for a friend page, 1 for a group page, and 2 for an edit or delete; only 0 and
     * 1 hide the loading view and roll back their page counter.
     */
    public void netFailure(int type) {
        ToastUtils.showToast(R.string.net_error);
        if (type == 0) {
            loadMoreComplete();
            if (page > 1) {
                page--;//回滚
            }
        } else if (type == 1) {
            loadMoreComplete();
            //回滚
            if (gpage > 1) {
                gpage--;
            }

        }
    }

    /**
     * 适配器
     */
    private void getAdapter() {
        // The friend adapter is built over mList and the group adapter over mGList; initView
        // attaches them to their RecyclerViews.
        mComAdapter = new FriendAdapter(mList, this);
        mGComAdapter = new GroupAdapter(mGList, this);
    }

    @Override
    public void loadData() {
        // Creates the request service used by every load, edit and delete call in this class.
        accessRequestService = ServiceGenerator.getRequestService();
    }

    @Override
    public void initListener() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_friend_or_group;
    }

    /**
     * Adds the same two right-side items to every friend row. Their order fixes the menuPosition
     * values checked in initView.
     */
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            SwipeMenuItem remarkItem = new SwipeMenuItem(FriendOrGroupActivity.this)
                    .setBackgroundColor(0xff269bf3)
                    .setText("备注")
                    .setTextColor(Color.WHITE)
                    .setTextSize(12)
                    .setWidth(200)
                    .setImage(R.mipmap.ic_edit)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(remarkItem);

            SwipeMenuItem deleteItem = new SwipeMenuItem(FriendOrGroupActivity.this)
                    .setBackgroundColor(0xffff508b)
                    .setText("删除")
                    .setTextColor(Color.WHITE)
                    .setTextSize(12)
                    .setWidth(200)
                    .setImage(R.mipmap.ic_delete)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

            swipeRightMenu.addMenuItem(deleteItem);
        }
    };


    /**
     * canScrollVertically(1) returns false once the list can't move further down. A page is
     * requested only if a first page is already present, more pages may exist, and no request is
     * pending, which the visible loading view shows. For example, with page 1 loaded, reaching the
     * bottom shows the loading view, sets page to 2 and calls loadFriend.
     */
    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            //判断滑动到底部
            if (!recyclerView.canScrollVertically(1)) {
                //向上滑动,还有下一页,且上一页已返回
                if (mList.size() > 0 && isload && mLlLoading.getVisibility() != View.VISIBLE) {
                    mLlLoading.setVisibility(View.VISIBLE);
                    page++;
                    loadFriend();
                }
            }
        }
    };


    private RecyclerView.OnScrollListener mGOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            //判断滑动到底部
            if (!recyclerView.canScrollVertically(1)) {
                //向上滑动,还有下一页
                if (isfirst) {
                    isfirst = false;
                    return;
                }
                // These are the same three guards as the friend listener, applied to mGList,
                // isgload and gpage.
                if (mGList.size() > 0 && isgload && mLlLoading.getVisibility() != View.VISIBLE) {
                    mLlLoading.setVisibility(View.VISIBLE);
                    gpage++;
                    loadGroup();
                }
            }
        }
    };

    @OnClick({R.id.iv_back, R.id.tv_add, R.id.tv_friend, R.id.tv_group})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_add:
                // Returning from the add screen triggers onResume, which reloads both lists.
                start(AddFriendOrGroupActivity.class);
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
     * Swaps the tab colours and list visibility, and records the tab in choice. The selected tab's
     * empty view is shown only when its adapter is empty, and the other tab's empty view is hidden
     * only when that tab's adapter is empty.
     */
    private void resetStatus(int status) {
        choice = status;
        if (status == 0) {
            //好友
            mTvFriend.setBackgroundColor(0xffffffff);
            mTvFriend.setTextColor(0xff199eff);
            mTvGroup.setBackgroundColor(0x00000000);
            mTvGroup.setTextColor(0xffffffff);
            mRvFriend.setVisibility(View.VISIBLE);
            mRvGroup.setVisibility(View.GONE);
            // Shows the no-friend view when switching to an empty friend list; the no-group view
            // is hidden so it can't appear over the friend list.
            if (mComAdapter.mDatas.size() == 0 && mRlNoFriend.getVisibility() == View.GONE) {
                mRlNoFriend.setVisibility(View.VISIBLE);
            }
            if (mGComAdapter.mDatas.size() == 0 && mRlNoGroup.getVisibility() == View.VISIBLE) {
                mRlNoGroup.setVisibility(View.GONE);
            }
        } else {
            //群组
            mTvFriend.setBackgroundColor(0x00000000);
            mTvFriend.setTextColor(0xffffffff);
            mTvGroup.setBackgroundColor(0xffffffff);
            mTvGroup.setTextColor(0xff199eff);
            mRvFriend.setVisibility(View.GONE);
            mRvGroup.setVisibility(View.VISIBLE);
            if (mComAdapter.mDatas.size() == 0 && mRlNoFriend.getVisibility() == View.VISIBLE) {
                mRlNoFriend.setVisibility(View.GONE);
            }
            // Shows the no-group view for an empty group list, after the friend empty view has
            // been hidden in the step above.
            if (mGComAdapter.mDatas.size() == 0 && mRlNoGroup.getVisibility() == View.GONE) {
                mRlNoGroup.setVisibility(View.VISIBLE);
            }
        }
    }
}
