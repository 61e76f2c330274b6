/*
 * Shows the join applications for one group and lets the user agree to or refuse each pending one.
 * The group id comes from the "group_id" intent extra. loadData reads the id and gets the request
 * service, then initData fetches the current page, and listResult appends it to mList for the
 * adapter built in initView. Scrolling to the end bumps page and fetches the next page, while a
 * successful agree or refuse clears mList and reloads from page 1. group_id and
 * accessRequestService must be set before any request is made.
 */
package com.bradavan.recordingpen.activitys;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.result.ApplyResult;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GroupApplyActivity extends BaseActivity {


    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rv_apply)
    XRecyclerView mRvApply;

    /**
     * Backing list shared with the adapter; rows are only appended after a list response and only
     * cleared after a handled application, each time followed by notifyDataSetChanged.
     */
    private List<ApplyResult.DataBean> mList = new ArrayList<>();
    /**
     * One-based page number sent with each list request; it never drops below 1 because every
     * rollback checks page>1 first.
     */
    private int page = 1;
    private ComAdapter<ApplyResult.DataBean> mComAdapter;
    private AccessRequestService accessRequestService;
    private String domain;
    private String group_id;

    @Override
    public int getLayoutId() {
        return R.layout.activity_group_apply;
    }

    @Override
    public void initListener() {
        mRvApply.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The page is bumped before the request. If the request fails, listResult or
                // netFailure(0) steps it back so the same page is asked for again.
                page++;
                initData();
            }
        });
    }

    @Override
    public void initView() {
        // Pull-to-refresh is off, so the empty onRefresh is never reached and the list only grows
        // through load-more.
        mRvApply.setPullRefreshEnabled(false);
        getAdapter();
        mRvApply.setAdapter(mComAdapter);
        mRvApply.setLayoutManager(new LinearLayoutManager(this));
    }


    private void  getAdapter(){
        mComAdapter = new ComAdapter<ApplyResult.DataBean>(this, R.layout.apply_item, mList) {
            @Override
            public void convert(final ComHolder holder, final ApplyResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getNickname());
                if (bean.getType().equals("1")) {
                    holder.setVisible(R.id.tv_apply, View.VISIBLE);
                    holder.setVisible(R.id.btn_agree, View.VISIBLE);
                    holder.setVisible(R.id.btn_refuse, View.VISIBLE);
                    holder.setVisible(R.id.tv_result, View.GONE);
                } else if (bean.getType().equals("2")) {
                    holder.setVisible(R.id.tv_apply, View.GONE);
                    holder.setVisible(R.id.btn_agree, View.GONE);
                    holder.setVisible(R.id.btn_refuse, View.GONE);
                    holder.setVisible(R.id.tv_result, View.VISIBLE);
                    holder.setText(R.id.tv_result,"已同意");
                } else if (bean.getType().equals("3")) {
                    holder.setVisible(R.id.tv_apply, View.GONE);
                    holder.setVisible(R.id.btn_agree, View.GONE);
                    holder.setVisible(R.id.btn_refuse, View.GONE);
                    holder.setVisible(R.id.tv_result, View.VISIBLE);
                    holder.setText(R.id.tv_result,"已拒绝");
                }

                // Agreeing hides the buttons at once and sends action 2, the same code a row of
                // type "2" carries; the row is redrawn from the server when handleResult reloads
                // the list.
                holder.setOnClickListener(R.id.btn_agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.setVisible(R.id.tv_apply, View.GONE);
                        holder.setVisible(R.id.btn_agree, View.GONE);
                        holder.setVisible(R.id.btn_refuse, View.GONE);
                        holder.setVisible(R.id.tv_result, View.VISIBLE);
                        handleApply(bean.getId(), 2);
                    }
                });
                // Refusing works the same way with action 3, matching type "3".
                holder.setOnClickListener(R.id.btn_refuse, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.setVisible(R.id.tv_apply, View.GONE);
                        holder.setVisible(R.id.btn_agree, View.GONE);
                        holder.setVisible(R.id.btn_refuse, View.GONE);
                        holder.setVisible(R.id.tv_result, View.VISIBLE);
                        handleApply(bean.getId(), 3);
                    }
                });

            }
        };
    }


    /**
     * Sends the decision on application id for this group; the call runs on an IO thread and its
     * result is handled on the main thread, where views may be touched.
     */
    private void handleApply(String id, int action) {
        Observable<BaseResult> mResultObservable =
                accessRequestService.handleApply(ParamsHelper.handleApply(group_id,action,id));
        // A failure here is reported as type 1, so netFailure shows the toast without touching
        // page.
        addSubscription(mResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result ->
                                handleResult(result)
                        , throwable -> netFailure(1)));
    }

    private void handleResult(BaseResult baseResult) {
        // After a successful agree/refuse the whole list is cleared and reloaded from page 1, so
        // each row's type comes back from the server, and load-more is on again for the pages
        // after it.
        if (baseResult.errcode == 0) {
            mList.clear();
            mComAdapter.notifyDataSetChanged();
            page=1;
            mRvApply.setLoadingMoreEnabled(true);
            initData();
        } else {
            ToastUtils.showToast("操作失败:"+baseResult.errmsg);
        }
    }

    @Override
    public void loadData() {
         group_id = getIntent().getStringExtra("group_id");
        accessRequestService = ServiceGenerator.getRequestService();
        initData();
    }




    /**
     * Requests the page held in page and feeds the response to listResult, or to netFailure(0) on
     * a network error, which undoes the bump from onLoadMore.
     */
    private void initData(){
        Observable<ApplyResult> mListResultObservable =
                accessRequestService.getApplylist(ParamsHelper.getApplylist(group_id,0,page));
        addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result ->
                                listResult(result)
                        , throwable -> netFailure(0)));
    }

    private void listResult(ApplyResult adResult) {
        // The load-more footer is closed first, on success and error alike, so the next scroll to
        // the end can fire again.
        mRvApply.loadMoreComplete();
        domain = adResult.getDomain();
        if (adResult.getErrcode()==0){
            if (adResult.getData().size()==0){
                // An empty page is taken as the end of the list, so load-more stays off until a
                // handled application reloads it.
                mRvApply.setLoadingMoreEnabled(false);
            }else {
                mList.addAll(adResult.getData());
                mComAdapter.notifyDataSetChanged();
            }


        }else {
            ToastUtils.showToast("获取分享列表失败:"+adResult.getErrmsg());
            // On a server error a failed page 3 goes back to 2, and the next load-more asks for 3
            // again; page 1 is never lowered.
            if (page>1){
                page--;
            }
        }

    }


    /**
     * Type 0 means a list fetch failed and rolls page back as listResult does; any other type only
     * closes the footer and shows the toast.
     */
    public void  netFailure(int type){
        mRvApply.loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);
        if (type==0){
            if (page>1){
                page--;
            }
        }

    }




    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }
}
