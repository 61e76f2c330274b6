/*
 * Shows one user's albums as a paged list and opens an album's track list when a row is tapped.
 * loadData reads the "name" and "id" extras, gets the request service and asks for the first page
 * through initData, and each load-more gesture raises page and calls initData again. listResult
 * appends each page to mList, the list the adapter from getAdapter was given, and turns loading
 * off once a page comes back empty. On a server error or network failure the page counter is
 * stepped back, so the next load-more asks for the same page again.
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
import com.bradavan.recordingpen.result.FriendAlbumResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ZoneActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.tv_title)
    TextView mTvTitle;
    @BindView(R.id.iv_icon)
    CircleImageView mIvIcon;
    @BindView(R.id.tv_nickname)
    TextView mTvNickname;
    @BindView(R.id.rv_special)
    XRecyclerView mRvSpecial;
    @BindView(R.id.tv_noshare)
    TextView mTvNoShare;


    private ComAdapter<FriendAlbumResult.DataBean> mComAdapter;
    private List<FriendAlbumResult.DataBean> mList = new ArrayList<>();
    /**
     * Page asked for by the next request, starting at 1: if the request for page 2 fails it drops
     * back to 1, and the next load-more asks for page 2 again.
     */
    private int page = 1;
    /**
     * User id from the intent, sent with every page request and passed on as "friend_uid" when an
     * album is opened.
     */
    private String id;
    private AccessRequestService accessRequestService;
    private String domain;


    @Override
    public int getLayoutId() {
        return R.layout.activity_zone;
    }

    @Override
    public void initListener() {
        mRvSpecial.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Raised before the request so initData asks for the following page; listResult or
                // netFailure lower it again if that request fails.
                page++;
                initData();
            }
        });
    }

    @Override
    public void initView() {
        getAdapter();
        // Pull-to-refresh is off, which matches the empty onRefresh, so after the first page only
        // load-more starts requests.
        mRvSpecial.setPullRefreshEnabled(false);
        mRvSpecial.setAdapter(mComAdapter);
        mRvSpecial.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void loadData() {
        String name = getIntent().getStringExtra("name");
        id = getIntent().getStringExtra("id");
        // Title and nickname are set only for a non-empty name; otherwise the layout's own text
        // stays.
        if (name != null && !name.equals("")) {
            mTvTitle.setText(name + "的空间");
            mTvNickname.setText(name);
        }
        // initData uses this service, so it is set here before the first page is asked for.
        accessRequestService = ServiceGenerator.getRequestService();
        initData();
    }

    private void initData() {
        Observable<FriendAlbumResult> mListResultObservable = accessRequestService
                .getFriendAlbums(ParamsHelper.getFriendAlbums(id, page));

        // The work runs on the io scheduler and the result is handled on the main thread, because
        // listResult and netFailure change views.
        this.addSubscription(mListResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> listResult(result),
                        (Throwable throwable) -> netFailure(0)));
    }

    final void listResult(FriendAlbumResult adResult) {
        mRvSpecial.loadMoreComplete();
        // The domain is stored before the adapter is notified, because convert puts it in front of
        // each image path.
        domain = adResult.getDomain();
        if (adResult.getErrcode() == 0) {
            // An empty page means no more albums: load-more is switched off and mList is left
            // unchanged.
            if (adResult.getData().size() == 0) {
                mRvSpecial.setLoadingMoreEnabled(false);
            } else {
                mList.addAll(adResult.getData());
                mComAdapter.notifyDataSetChanged();
            }
            // The empty view depends on the whole list, not on this page: 0 albums on page 1 shows
            // the "no share" text and hides the list, while an empty page 3 after 20 albums keeps
            // the list showing.
            if (mList.size() == 0) {
                mTvNoShare.setVisibility(View.VISIBLE);
                mRvSpecial.setVisibility(View.GONE);
            } else {
                mTvNoShare.setVisibility(View.GONE);
                mRvSpecial.setVisibility(View.VISIBLE);
            }
        } else {
            ToastUtils.showToast("获取专辑列表失败:" + adResult.getErrmsg());
            // The counter never drops below 1, so after a failed first page it stays at 1.
            if (page > 1) page--;
        }

    }

    /**
     * Also ends the load-more spinner; the counter is stepped back only for flag 0, which is the
     * value initData passes.
     */
    public void netFailure(int flag) {
        mRvSpecial.loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);
        if (flag == 0 && page > 1) page--;
    }

    private void getAdapter() {
        // Each row shows the album title and its file count with the "首" suffix, and loads the
        // cover only for a non-empty image path joined to domain.
        mComAdapter = new ComAdapter<FriendAlbumResult.DataBean>(this, R.layout.special_item, mList) {
            @Override
            public void convert(ComHolder holder, FriendAlbumResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getTitle());
                holder.setText(R.id.tv_num, bean.getAlbum_file_num() + "首");
                if (bean.getImage() != null && !bean.getImage().equals(""))
                    holder.loadNetImage(R.id.iv_icon, domain + bean.getImage());
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the album's track list, passing this user's id as "friend_uid" and
                        // the album's own id as "id".
                        Intent intent = new Intent(ZoneActivity.this, FriendSpecialListActivity.class);
                        intent.putExtra("name", bean.getTitle());
                        intent.putExtra("friend_uid", id);
                        intent.putExtra("id", bean.getId());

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
