/*
 * Shows a paged list of albums from the recording_pen/Album/get_list endpoint for one type value,
 * and opens MySongActivity for the album the user taps. initData creates the service and requests
 * page 1, and each load-more asks for the next page. listResult appends every non-empty page to
 * mList, which the adapter built in getAdapter reads directly. The page field is shared by the
 * loading, success and failure paths. An "update" EventBus message, received between registration
 * in initData and unregistration in onDestroy, resets that page and the list and reloads from the
 * start.
 */
package com.bradavan.recordingpen.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import butterknife.BindView;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.activitys.MySongActivity;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.beans.EventMsg;
import com.bradavan.recordingpen.result.SpecialResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SpecialFragment extends BaseFragment {

    /**
     * Both listResult and netFailure call loadMoreComplete on this view, so the loading footer is
     * cleared after each request, whether it succeeded or failed.
     */
    @BindView(R.id.rv_special)
    XRecyclerView mRvSpecial;
    private Observable<SpecialResult> mListResultObservable;
    private AccessRequestService accessRequestService;
    /**
     * A 1-based page number sent with each request; it only moves back after a failed load, and
     * never below 1.
     */
    private int page = 1;
    /**
     * Passed unchanged to ParamsHelper.getSpeciallist with every request; the no-argument
     * constructor leaves it at 0.
     */
    private int mType;
    /**
     * Shared with mComAdapter by reference, so the screen changes by appending to or clearing this
     * list and then calling notifyDataSetChanged.
     */
    private List<SpecialResult.DataBean> mList = new ArrayList();
    private ComAdapter<SpecialResult.DataBean> mComAdapter;
    /**
     * Taken from the most recent non-empty page and put in front of each item's image path when a
     * row is bound.
     */
    private String domain;

    public SpecialFragment() {
    }

    /**
     * Lint's ValidFragment check is suppressed for this constructor; a fragment recreated through
     * the no-argument constructor keeps mType at its default of 0.
     */
    @SuppressLint("ValidFragment")
    public SpecialFragment(int type) {
        this.mType = type;
    }

    @Override
    public int getLayoutID() {
        return R.layout.fragment_special;
    }

    /**
     * The adapter is built before setAdapter uses it. Pull-to-refresh is off, so a reload only
     * comes from the "update" event, while load-more stays enabled.
     */
    @Override
    public void initView() {
        getAdapter();
        mRvSpecial.setPullRefreshEnabled(false);
        mRvSpecial.setAdapter(mComAdapter);
        mRvSpecial.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void getAdapter() {
        mComAdapter = new ComAdapter<SpecialResult.DataBean>(getActivity(), R.layout.special_item, mList) {
            // Fills one album row with the title and the file count plus a fixed suffix. The image
            // is loaded only when the item's path is non-null and non-empty. A tap opens
            // MySongActivity with the album's title and id as the "name" and "id" extras.
            @Override
            public void convert(ComHolder holder, SpecialResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getTitle());
                holder.setText(R.id.tv_num, bean.getAlbum_file_num() + "首");
                if (bean.getImage() != null && !bean.getImage().equals("")) {
                    holder.loadNetImage(R.id.iv_icon, domain + bean.getImage());
                }
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), MySongActivity.class);
                        intent.putExtra("name", bean.getTitle());
                        intent.putExtra("id", bean.getId());
                        startActivity(intent);
                    }
                });
            }
        };
    }

    @Override
    public void initListener() {
        mRvSpecial.setLoadingListener(new XRecyclerView.LoadingListener() {
            // Left empty because pull-to-refresh is disabled in initView.
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The page number is advanced before the request. listResult and netFailure roll
                // it back if the request fails.
                page++;
                loadData();
            }
        });
    }

    @Override
    public void initData() {
        accessRequestService = ServiceGenerator.getRequestService();
        loadData();
        EventBus.getDefault().register(this);
    }

    /**
     * Builds a new request for the current mType and page, so the value of page at call time
     * decides which page is fetched.
     */
    private void loadData() {
        mListResultObservable = accessRequestService.getSpeciallist(ParamsHelper.getSpeciallist(mType, page));
        // The call runs on the io scheduler and its result comes back on the main thread, where
        // listResult or netFailure update the views; the subscription is passed to the base
        // class's addSubscription.
        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::listResult, throwable -> netFailure()));
    }

    /**
     * Only errcode 0 counts as success; any other code shows the server's errmsg in a toast.
     */
    final void listResult(SpecialResult specialResult) {
        mRvSpecial.loadMoreComplete();
        if (specialResult.getErrcode() == 0) {
            if (specialResult.getData().size() == 0) {
                // An empty page is taken as the end of the data, so load-more is switched off
                // until an "update" reloads from page 1. domain is only updated from pages that
                // contain items.
                mRvSpecial.setLoadingMoreEnabled(false);
            } else {
                domain = specialResult.getDomain();
                mList.addAll(specialResult.getData());
                mComAdapter.notifyDataSetChanged();
            }
        } else {
            ToastUtils.showToast("获取专辑列表失败:" + specialResult.getErrmsg());
            // For example, a failed page 3 sets page to 2, so the next load-more asks for page 3
            // again; a failed page 1 stays at 1.
            if (page > 1) {
                page--;
            }
        }
    }

    /**
     * Runs for any error raised by the request stream and applies the same page rollback as the
     * error branch of listResult.
     */
    public void netFailure() {
        mRvSpecial.loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);
        if (page > 1) {
            page--;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initData so that no events reach this fragment after it
        // is destroyed.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Delivered on the main thread, so it can change the adapter and the recycler view directly;
     * messages other than "update" are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void handleEvent(EventMsg eventMsg) {
        // "update" restarts from page 1 with load-more turned back on. The list is cleared before
        // reloading so the old items are not kept alongside the fresh ones.
        if (eventMsg.getMsg().equals("update")) {
            page = 1;
            mList.clear();
            mComAdapter.notifyDataSetChanged();
            mRvSpecial.setLoadingMoreEnabled(true);
            loadData();
        }
    }


}
