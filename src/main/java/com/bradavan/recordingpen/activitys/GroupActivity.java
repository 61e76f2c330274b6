/*
 * Shows the paged list of sound files shared in one group, named by the intent's "group_id" extra,
 * and opens the player for a tapped row. loadData reads the extras. Each onResume clears the list
 * and asks for page 1 again, and load-more asks for the following pages. listResult keeps the
 * reply's domain for building image URLs, appends the rows, and shows the "no share" block when a
 * successful reply leaves the list empty. The manager control opens GroupManagerActivity with the
 * same group id.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.result.GroupShareResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bumptech.glide.Glide;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * @description: 组群
 */
public class GroupActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_manager)
    TextView mTvManager;
    @BindView(R.id.rv_share)
    XRecyclerView mRvShare;
    @BindView(R.id.rl_noshare)
    RelativeLayout mRlNoShare;
    private String create_id;
    /**
     * Group id from the intent; every page request is for it, and it is passed to the player and
     * the manager screen.
     */
    private String group_id;
    /**
     * Set in loadData and used by each initData call, so loadData must run before the first
     * onResume.
     */
    private AccessRequestService accessRequestService;
    private List<GroupShareResult.DataBean> mList = new ArrayList<>();
    private ComAdapter<GroupShareResult.DataBean> mComAdapter;
    private int page = 1;
    /**
     * Prefix from the latest reply, put in front of each relative image path in convert.
     */
    private String domain;
    private String name;

    @Override
    public int getLayoutId() {
        return R.layout.activity_group;
    }

    @Override
    public void initListener() {
        mRvShare.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The next page is asked for; failure paths lower page again, but not below 1.
                page++;
                initData();
            }
        });
    }

    @Override
    public void initView() {
        // With pull-to-refresh off, reloading happens only through onResume.
        mRvShare.setPullRefreshEnabled(false);
        getAdapter();
        mRvShare.setAdapter(mComAdapter);
        mRvShare.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void loadData() {
        name = getIntent().getStringExtra("name");
        create_id = getIntent().getStringExtra("create_id");
        group_id = getIntent().getStringExtra("group_id");
        if(name!=null&&!name.equals("")){
            mTvTitle.setText(name);
        }
        // No request here; onResume makes the first one.
        accessRequestService = ServiceGenerator.getRequestService();
    }

    /**
     * The list is cleared and requested again from page 1 on every resume, so changes made on the
     * manager screen show up; load-more is on again for the pages after it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mList.clear();
        mComAdapter.notifyDataSetChanged();
        page = 1;
        mRvShare.setLoadingMoreEnabled(true);
        initData();
    }

    private void initData() {
        // Asks for one page of the group's shares at the current page number.
        Observable<GroupShareResult> mListResultObservable = accessRequestService.getGroupShares(ParamsHelper.getGroupShares(group_id, page));
        addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::listResult,
                        throwable ->
                                netFailure(0)));
    }

    final void listResult(GroupShareResult adResult) {
        mRvShare.loadMoreComplete();
        // Taken before the errcode check, so an error reply also replaces the domain.
        domain=adResult.getDomain();
        if (adResult.getErrcode() == 0) {
            // An empty page turns load-more off.
            if(adResult.getData().size()==0){
                mRvShare.setLoadingMoreEnabled(false);
            }else {
                mList.addAll(adResult.getData());
                mComAdapter.notifyDataSetChanged();
            }
            // The placeholder is only updated on a successful reply; error replies and network
            // failures leave it as it was, and the list view is never hidden here.
            if(mList.size()==0){
                mRlNoShare.setVisibility(View.VISIBLE);
            }else {
                mRlNoShare.setVisibility(View.GONE);
            }
        } else {
            ToastUtils.showToast("获取分享列表失败:" + adResult.getErrmsg());
            // The failed page is asked for again on the next load-more.
            if (page > 1) {
                page--;
            }
        }
    }

    /**
     * Only errorType 0 is passed in; other values would only show the toast.
     */
    public void netFailure(int errorType) {
        mRvShare.loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);
        if (errorType == 0) {
            if (page > 1) {
                page--;
            }
        }
    }

    @OnClick({R.id.iv_back, R.id.tv_manager})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_manager:
                // The manager screen gets only the group id.
                Intent intent = new Intent(this, GroupManagerActivity.class);
                intent.putExtra("group_id",group_id);
                startActivity(intent);
                break;
        }
    }

    private void getAdapter() {
        mComAdapter = new ComAdapter<GroupShareResult.DataBean>(this, R.layout.share_item, mList) {
            @Override
            public void convert(ComHolder holder, GroupShareResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getFull_name());
                // The row shows the sharer's nickname within the group.
                holder.setText(R.id.tv_accout,bean.getGroup_nickname());
                // Rows without an image clear the row's load and put the layout's default icon
                // back, so a recycled view does not show an earlier row's icon.
                if(bean.getImage()!=null&&!bean.getImage().equals("")){
                    holder.loadNetImage(R.id.iv_icon,domain+bean.getImage());
                }else {
                    Glide.clear((ImageView) holder.itemView.findViewById(R.id.iv_icon));
                    holder.setImageView(R.id.iv_icon,R.mipmap.ic_launcher);
                }
                // Set on every bind, so a recycled row opens the bean it now shows.
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(GroupActivity.this, CloudMusicPlayActivity.class);
                        intent.putExtra("id", bean.getSound_file_id());
                        intent.putExtra("group_id",group_id);
                        intent.putExtra("name", bean.getFull_name());
                        // Type 3 tells the player the file comes from this group, which is passed
                        // as "group_id".
                        intent.putExtra("type",3);
                        startActivity(intent);
                    }
                });
            }
        };
    }

}
