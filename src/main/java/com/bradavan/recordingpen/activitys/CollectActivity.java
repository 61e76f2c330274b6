/*
 * Shows the user's collected sound files as a paged list and lets each one be removed by swiping
 * it. Each onResume clears the shared list and requests page 1, and scrolling to the bottom
 * requests the next page until an empty page clears isload. Results arrive on the main thread in
 * listResult, which appends them through the adapter built on mList and switches between the list
 * and the empty-collection view. A tap opens the player with the entry's id and name, and a swipe
 * delete sends a request whose success resets paging and reloads from page 1.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.CollectAdapter;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.CollectResult;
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

public class CollectActivity extends BaseActivity {


    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rv_collect)
    SwipeMenuRecyclerView mRvCollect;
    @BindView(R.id.ll_loading)
    LinearLayout mLlLoading;

    @BindView(R.id.rl_nocollect)
    RelativeLayout mRlNocollect;
    /**
     * Backing list handed to CollectAdapter in getAdapter; the click handler, the scroll check and
     * the empty-view check all read it, so the adapter's items are expected to be these.
     */
    private List<CollectResult.DataBean> mList = new ArrayList<>();

    private CollectAdapter mComAdapter;

    /**
     * One-based number of the next page to request; the scroll listener raises it before a
     * load-more request, and it is lowered again if that request fails.
     */
    private int page = 1;
    /**
     * Set to false once a page comes back empty, which stops further load-more requests; it is set
     * back to true when the list reloads from page 1.
     */
    private boolean isload = true;
    /**
     * Set in loadData; initData and discollect both call it, so loadData has to have run before
     * either.
     */
    private AccessRequestService accessRequestService;

    @Override
    public int getLayoutId() {
        return R.layout.activity_collect;
    }

    @Override
    public void initListener() {
        mComAdapter.setOnItemClick(new CollectAdapter.ItemClickListener() {
            @Override
            public void onClick(int position) {
                Intent intent = new Intent(CollectActivity.this,CloudMusicPlayActivity.class);
                intent.putExtra("id", mList.get(position).getSound_file_id());
                intent.putExtra("name", mList.get(position).getFull_name());
                intent.putExtra("type",5);
                startActivity(intent);
            }
        });
    }

    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // The right-side menu holds this single item, so the listener in initView treats
            // menuPosition 0 as delete; the item is 200 wide and fills the row's height.
            SwipeMenuItem deleteItem = new SwipeMenuItem(CollectActivity.this)
                    .setBackgroundColor(0xFFFF508B)
                    .setText("删除")
                    .setTextColor(0xffffffff)
                    .setTextSize(12)
                    .setWidth(200)
                    .setImage(R.mipmap.ic_delete)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(deleteItem);// 添加菜单到右侧。

        }
    };

    @Override
    public void initView() {
        mRvCollect.setSwipeMenuCreator(swipeMenuCreator);
        mRvCollect.setSwipeMenuItemClickListener(new OnSwipeMenuItemClickListener() {
            @Override
            public void onItemClick(Closeable closeable, int adapterPosition, int menuPosition, int direction) {
                if (menuPosition == 0) {
                    // Reads the id from the adapter's mDatas rather than mList, so both must
                    // index the same items for the right entry to be removed.
                    discollect(mComAdapter.mDatas.get(adapterPosition).getSound_file_id());
                }
            }
        });
        mRvCollect.addOnScrollListener(mOnScrollListener);
        // The adapter is created here, before setAdapter, because mComAdapter stays null until
        // getAdapter runs.
        getAdapter();
        mRvCollect.setAdapter(mComAdapter);
        mRvCollect.setLayoutManager(new LinearLayoutManager(this));

    }

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // 判断是否拉到底，拉到底自动拉取下一页数据
            if (!recyclerView.canScrollVertically(1) && mList.size() > 0  //  是否已经拉到底
                    && isload) {

                // Runs only when the list cannot scroll further down, already holds items and no
                // empty page has been seen; e.g. with page at 2, reaching the bottom shows the
                // loading row, sets page to 3 and requests page 3.
                mLlLoading.setVisibility(View.VISIBLE);
                page++;
                initData();
            }
        }
    };

    @Override
    public void loadData() {
        accessRequestService = ServiceGenerator.getRequestService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen rebuilds the list from scratch: clearing and notifying drops
        // the old rows, then page and isload are reset so an earlier empty page does not stop
        // loading.
        mList.clear();
        mComAdapter.notifyDataSetChanged();
        page = 1;
        isload = true;
        initData();
    }

    private void initData() {
        // The request runs on the io scheduler and its callbacks on the main thread, so listResult
        // and netFailure can touch views; a failure passes code 0 so the page counter is rolled
        // back.
        Observable<CollectResult> mListResultObservable = accessRequestService.getCollectList(ParamsHelper.getCollectList(page));
        addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::listResult, (throwable -> {
                    netFailure(0);
                })));
    }

    final void listResult(CollectResult result) {
        // The loading row is hidden first, whatever the outcome.
        loadMoreComplete();
        if (result.getErrcode() == 0) {
            // An empty page marks the end: isload false stops the scroll listener from asking for
            // more until onResume or a successful delete resets it.
            if (result.getData().size() == 0) {
                isload = false;
            } else {
                mComAdapter.addAll(result.getData());
            }
            // Checked on mList after appending, so an empty first page leaves it at zero and shows
            // the no-collection view.
            if (mList.size() == 0) {
                mRlNocollect.setVisibility(View.VISIBLE);
                mRvCollect.setVisibility(View.GONE);
            } else {
                mRlNocollect.setVisibility(View.GONE);
                mRvCollect.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtils.showToast("获取收藏列表失败:" + result.getErrmsg());
            // Undoes the scroll listener's increment so the next scroll asks for the same page
            // again; e.g. a failed request for page 3 leaves page at 2, and the next scroll
            // requests 3 again. Page 1 is never lowered.
            if (page > 1) {
                page--;
            }
        }


    }

    public void netFailure(int code) {
        loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);
        // Code 0 comes from list loading and rolls back the page as listResult does; code 1 comes
        // from discollect and only shows the toast.
        if (code == 0) {
            if (page > 1) {
                page--;
            }
        }
    }

    private void loadMoreComplete() {
        mLlLoading.setVisibility(View.GONE);
    }


    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }

    private void getAdapter() {
        mComAdapter = new CollectAdapter(mList);
    }


    private void discollect(String id) {
        // Sends the id with the flag "0"; the reply goes to collectResult and a network error to
        // netFailure(1).
        Observable<BaseResult> mcollectResultObservable = accessRequestService.collect(ParamsHelper.collect(id, "0"));
        addSubscription(mcollectResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::collectResult, (throwable -> {
                    netFailure(1);
                })));
    }

    final void collectResult(BaseResult baseResult) {
        if (baseResult.errcode == 0) {
            // On success the list reloads from page 1. initData is called before clear, yet the
            // clear still happens first, because the reply is delivered through the main thread
            // only after this method has returned.
            page = 1;
            isload = true;
            initData();
            mComAdapter.clear();
        } else {
            ToastUtils.showToast("删除失败:" + baseResult.errmsg);
        }
    }
}
