/*
 * Lists the user's friends page by page and shares one sound file with the friend whose row is
 * tapped; the file id arrives as the "sound_file_id" intent extra. loadData fetches page 1, and
 * each load-more scroll requests the next page. Results are appended to mList, which the adapter
 * displays, and an empty page turns load-more off. Tapping a row sends a share request under a
 * progress dialog, and success finishes the activity. netFailure handles errors from both
 * requests, which its int argument tells apart.
 */
package com.bradavan.recordingpen.activitys;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.FriendResult;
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

public class ShareActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rv_friend)
    XRecyclerView mRvFriend;
    @BindView(R.id.parent)
    RelativeLayout mParent;
    private AccessRequestService accessRequestService;
    /**
     * 1-based number of the last friend page requested; failures move it back, but never below 1.
     */
    private int page = 1;
    /**
     * Backing list shared with mComAdapter; pages are only ever appended, since refresh is
     * disabled and its callback is empty.
     */
    private List<FriendResult.DataBean> mList = new ArrayList<>();
    private ComAdapter<FriendResult.DataBean> mComAdapter;
    /**
     * Image URL prefix from the latest non-empty page; the adapter joins it to each friend's image
     * path.
     */
    private String domain;
    /**
     * File id read from the intent in loadData and sent with every share request.
     */
    private String sound_file_id;
    private MaterialDialog dialog;


    @Override
    public int getLayoutId() {
        return R.layout.activity_share;
    }


    @Override
    public void initListener() {
        mRvFriend.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The page is advanced before the request. friendListResult and netFailure undo this
                // on error so the same page is requested again next time.
                page++;
                loadFriend();
            }
        });
    }

    /**
     * getAdapter must run before setAdapter, because it creates mComAdapter over mList.
     */
    @Override
    public void initView() {
        getAdapter();
        mRvFriend.setPullRefreshEnabled(false);
        mRvFriend.setAdapter(mComAdapter);
        mRvFriend.setLayoutManager(new LinearLayoutManager(this));
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).progress(true, 0).content("正在分享...");
        dialog = builder.build();

    }

    @Override
    public void loadData() {
        sound_file_id = getIntent().getStringExtra("sound_file_id");
        accessRequestService = ServiceGenerator.getRequestService();
        loadFriend();
    }


    /**
     * Requests the page held in page; errors go to netFailure(0), which undoes the page advance.
     */
    private void loadFriend() {
        Observable<FriendResult> mListResultObservable = accessRequestService.getFriends(ParamsHelper.getFriends(page));
        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(friendResult -> friendListResult(friendResult), throwable -> netFailure(0)));
    }

    /**
     * Always ends the load-more spinner first. Example: if page 3 comes back empty, loading more
     * is disabled and page stays 3. If it returns an error code, page goes back to 2.
     */
    final void friendListResult(FriendResult friendResult) {
        mRvFriend.loadMoreComplete();
        if (friendResult.getErrcode() == 0) {
            if (friendResult.getData().size() == 0) {
                mRvFriend.setLoadingMoreEnabled(false);
            } else {
                // domain is overwritten only when a page has data, so an empty page keeps the
                // previous prefix.
                domain = friendResult.getDomain();
                mList.addAll(friendResult.getData());
                mComAdapter.notifyDataSetChanged();
            }

        } else {
            ToastUtils.showToast("获取好友列表失败:" + friendResult.getErrmsg());
            if (page > 1) {
                page--;
            }
        }
    }


    /**
     * i is 0 for a friend-list error, which stops the spinner and rolls back page. It is 1 for a
     * share error, which closes the dialog. The toast shows for every value.
     */
    public void netFailure(int i) {
        ToastUtils.showToast(R.string.net_error);
        if (i == 0) {
            mRvFriend.loadMoreComplete();
            if (page > 1) {
                page--;
            }
        } else if (i == 1) {
            dialog.dismiss();
        }

    }

    /**
     * Binds each row's name, its avatar and a click listener that shares the file with that
     * friend's uid.
     */
    private void getAdapter() {
        mComAdapter = new ComAdapter<FriendResult.DataBean>(this, R.layout.friend_item, mList) {
            @Override
            public void convert(ComHolder holder, FriendResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getNickname());
                // The image is loaded only when there is a non-empty path, so the domain is never
                // requested on its own; otherwise the row's load is cleared and the layout's
                // default icon put back, so a recycled view does not show an earlier friend's.
                if (bean.getImage() != null && !bean.getImage().equals("")) {
                    holder.loadNetImage(R.id.iv_icon, domain + bean.getImage());
                } else {
                    Glide.clear((ImageView) holder.itemView.findViewById(R.id.iv_icon));
                    holder.setImageView(R.id.iv_icon, R.mipmap.ic_launcher);
                }
                holder.setOnItemClickListener(v -> share(bean.getUid()));
            }
        };
    }

    /**
     * The dialog stays up until shareResult or netFailure(1) dismisses it.
     */
    private void share(String uid) {
        dialog.show();
        Observable<BaseResult> shareObservable = accessRequestService.shareFile(ParamsHelper.shareFile(uid, sound_file_id));
        addSubscription(shareObservable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(baseResult -> shareResult(baseResult), throwable -> netFailure(1)));
    }

    /**
     * Only success closes the screen; on failure the list stays open so another friend can be
     * chosen.
     */
    final void shareResult(BaseResult baseResult) {
        dialog.dismiss();
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("分享成功");
            finish();
        } else {
            ToastUtils.showToast("分享失败:" + baseResult.errmsg);
        }
    }


    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }
}
