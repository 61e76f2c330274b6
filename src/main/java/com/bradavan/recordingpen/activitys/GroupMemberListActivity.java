/*
 * Lists the members of one group, whose id comes from the "group_id" intent extra, in a
 * RecyclerView with no paging. loadData reads the id and gets the request service, initData makes
 * one request, and listResult appends every returned member to mList and refreshes the adapter
 * built in initView. Each row shows the member's group nickname and an avatar whose URL is built
 * from the domain saved from the response.
 */
package com.bradavan.recordingpen.activitys;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.result.GroupMemeberResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GroupMemberListActivity extends BaseActivity {


    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rv_friend)
    RecyclerView mRvFriend;

    /**
     * Shared with the adapter and filled only by listResult, which appends, so it holds one copy
     * of the members as long as initData runs once, from loadData.
     */
    private List<GroupMemeberResult.DataBean> mList = new ArrayList<>();
    private ComAdapter<GroupMemeberResult.DataBean> mComAdapter;
    private AccessRequestService accessRequestService;
    /**
     * Domain from the last member response, read by convert when building avatar URLs.
     */
    private String domain;
    private String group_id;


    @Override
    public int getLayoutId() {
        return R.layout.activity_group_member_list;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {

        getAdapter();
        mRvFriend.setAdapter(mComAdapter);
        mRvFriend.setLayoutManager(new LinearLayoutManager(this));

    }

    private void  getAdapter(){
        mComAdapter = new ComAdapter<GroupMemeberResult.DataBean>(this, R.layout.friend_item, mList) {
            @Override
            public void convert(ComHolder holder, GroupMemeberResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getGroup_nickname());
                // The avatar is loaded only when an image path is present. Otherwise the row's load
                // is cleared and the layout's default icon put back, as a recycled holder may show
                // another member's avatar.
                if (null!=bean.getImage()&&!bean.getImage().equals("")){
                    // The image path is relative and gets the domain from the latest response put
                    // in front of it. Rows are only bound after listResult sets domain, so it is
                    // not null here.
                    holder.loadNetImage(R.id.iv_icon,domain+bean.getImage());
                }else {
                    Glide.clear((ImageView) holder.itemView.findViewById(R.id.iv_icon));
                    holder.setImageView(R.id.iv_icon,R.mipmap.ic_launcher);
                }


            }
        };


    }

    @Override
    public void loadData() {

         group_id = getIntent().getStringExtra("group_id");
        accessRequestService = ServiceGenerator.getRequestService();
        initData();
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }


    /**
     * Fetches the whole member list in one call on an IO thread and hands the result to listResult
     * on the main thread, or to netFailure on an error.
     */
    private void initData(){
        Observable<GroupMemeberResult> mListResultObservable =
                accessRequestService.getGroupMembers(ParamsHelper.getGroupMembers(group_id));
        addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result ->
                                listResult(result)
                        , throwable -> netFailure(0)));
    }

    private void listResult(GroupMemeberResult adResult) {

        // Domain is stored before the error check, so it is set even when the server reports a
        // failure.
        domain = adResult.getDomain();
        if (adResult.getErrcode()==0){
            mList.addAll(adResult.getData());
            mComAdapter.notifyDataSetChanged();

        }else {
            // On a server error the list is left as it was and only a toast shows the message.
            ToastUtils.showToast("获取成员列表失败:"+adResult.getErrmsg());
        }

    }


    /**
     * The type argument is ignored here; a failed request only shows the network-error toast, with
     * no retry and no change to the list.
     */
    public void  netFailure(int type){

        ToastUtils.showToast(R.string.net_error);
    }

}
