/*
 * Shows the paged list of sound files shared by the user named in the intent's "id" extra, with
 * icon, name, nickname and date, and opens the player for a tapped row. loadData only reads the
 * extras and gets the request service. Each onResume clears the list and asks again from page 1,
 * so initData relies on loadData having run first. listResult keeps the reply's domain, which the
 * adapter puts in front of relative image paths. It appends the rows, then reset() shows either
 * the list or the "no share" block. Both zone controls open ZoneActivity with the same name and
 * id.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.result.ShareResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.VoiceTimeUtils;
import com.bumptech.glide.Glide;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * @description: 听友
 */
public class FriendsActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.tv_zone)
    TextView mTvZone;
    @BindView(R.id.rv_share)
    XRecyclerView mRvShare;
    @BindView(R.id.ll_noshare)
    LinearLayout mLlNoshare;
    @BindView(R.id.btn_zone)
    Button mBtnZone;
    /**
     * Set in loadData; initData, and so onResume, needs it to be set.
     */
    private AccessRequestService accessRequestService;
    private List<ShareResult.DataBean> mList = new ArrayList<>();
    private ComAdapter<ShareResult.DataBean> mComAdapter;
    private int page = 1;
    /**
     * User id from the "id" extra; it is sent with each page request, passed to the player as
     * "share_uid" and to ZoneActivity as "id".
     */
    private String id;
    /**
     * Prefix from the latest reply, read by convert when it builds image URLs.
     */
    private String domain;
    /**
     * Screen title, also passed on to ZoneActivity.
     */
    private String name;

    @Override
    public int getLayoutId() {
        return R.layout.activity_friends;
    }

    @Override
    public void initListener() {
        mRvShare.setLoadingListener(new XRecyclerView.LoadingListener() {
            // Left empty because pull-to-refresh is off.
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Raised before the request; listResult and netFailure step it back when the page
                // fails.
                page++;
                initData();
            }
        });
    }

    @Override
    public void initView() {
        getAdapter();
        mRvShare.setPullRefreshEnabled(false);
        mRvShare.setAdapter(mComAdapter);
        mRvShare.setLayoutManager(new LinearLayoutManager(this));
    }

    private void getAdapter() {
        mComAdapter = new ComAdapter<ShareResult.DataBean>(this, R.layout.share_item, mList) {
            @Override
            public void convert(ComHolder holder, ShareResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getFull_name());
                holder.setText(R.id.tv_accout, bean.getNickname());
                // The formatted date must split into at least three slash-separated parts, shown
                // in order as year, month and day.
                String[] s = VoiceTimeUtils.getSlashDateStrFromMillis(Long.parseLong(bean.getCtime())).split("/");
                holder.setText(R.id.tv_time, s[0] + "年" + s[1] + "月" + s[2] + "日");
                // Image paths are relative and are prefixed with the domain from the last list
                // response; rows without an image clear the row's load and put the layout's
                // default icon back, so a recycled view does not show an earlier row's icon.
                if(bean.getImage()!=null&&!bean.getImage().equals("")){
                    holder.loadNetImage(R.id.iv_icon, domain + bean.getImage());
                }else {
                    Glide.clear((ImageView) holder.itemView.findViewById(R.id.iv_icon));
                    holder.setImageView(R.id.iv_icon, R.mipmap.ic_launcher);
                }
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(FriendsActivity.this, CloudMusicPlayActivity.class);
                        // Type 1 tells the player the id is a shared sound file id, with the
                        // sharer passed as "share_uid".
                        intent.putExtra("id", bean.getSound_file_id());
                        intent.putExtra("share_uid",id);
                        intent.putExtra("name", bean.getFull_name());
                        intent.putExtra("type",1);
                        startActivity(intent);
                    }
                });
            }
        };
    }

    @Override
    public void loadData() {
        name = getIntent().getStringExtra("name");
        id = getIntent().getStringExtra("id");
        if(name!=null&&!name.equals("")){
            mTvTitle.setText(name);
        }
        // No request is made here; the first one comes from onResume.
        accessRequestService= ServiceGenerator.getRequestService();
    }

    /**
     * The list is cleared and fetched again from page 1 each time the screen comes back to the
     * front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Old rows are dropped before page 1 is asked for again, so a reload does not duplicate
        // them.
        mList.clear();
        mComAdapter.notifyDataSetChanged();
        page = 1;
        // Load-more is turned back on here because an earlier empty page may have turned it off.
        mRvShare.setLoadingMoreEnabled(true);
        initData();
    }

    /**
     * tv_zone and btn_zone start the same ZoneActivity intent with the same extras.
     */
    @OnClick({R.id.iv_back, R.id.tv_zone,R.id.btn_zone})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_zone:
                Intent intent = new Intent(this, ZoneActivity.class);
                intent.putExtra("name",name);
                intent.putExtra("id",id);
                startActivity(intent);
                break;
            case R.id.btn_zone:
                intent=new Intent(this, ZoneActivity.class);
                intent.putExtra("name",name);
                intent.putExtra("id",id);
                startActivity(intent);
                break;
        }
    }

    private void initData() {
        // Asks for one page of shares for this user at the current page number.
        Observable<ShareResult> mListResultObservable = accessRequestService.getShareList(ParamsHelper.getShareList(id,page));
        addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::listResult,
                        throwable ->
                                netFailure(0)));
    }

    final void listResult(ShareResult shareResult) {
        mRvShare.loadMoreComplete();
        // The domain is taken before the errcode check, so an error reply also replaces it.
        domain=shareResult.getDomain();
        if (shareResult.getErrcode() == 0) {
            if(shareResult.getData().size()==0){
                // An empty page turns load-more off until onResume reloads from page 1.
                mRvShare.setLoadingMoreEnabled(false);
            }else {
                mList.addAll(shareResult.getData());
                mComAdapter.notifyDataSetChanged();
            }
        } else {
            // On an error reply the page is stepped back so the same page is asked for again.
            ToastUtils.showToast("获取分享列表失败:" + shareResult.getErrmsg());
            if(page>1){
                page--;
            }
        }
        // reset runs after success and after an error reply, but not after netFailure, so a
        // network failure leaves the visibility as it was.
        reset();
    }

    /**
     * Only errorType 0 reaches this from initData; other values only show the toast.
     */
    public void netFailure(int errorType) {
        mRvShare.loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);
        if (errorType == 0){
            if(page>1){
                page--;
            }
        }
    }

    /**
     * An empty mList hides the list and shows the "no share" block; otherwise the reverse.
     */
    private void reset(){
        if(mList.size()==0){
            mLlNoshare.setVisibility(View.VISIBLE);
            mRvShare.setVisibility(View.GONE);
        }else {
            mLlNoshare.setVisibility(View.GONE);
            mRvShare.setVisibility(View.VISIBLE);
        }
    }
}
