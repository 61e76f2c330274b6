/*
 * Lists the user's cloud albums a page at a time and lets them create, edit or delete albums.
 * onResume clears the list and loads page 1 through initData, and scrolling to the end loads the
 * next page. listResult or netFailure then handles the response and adjusts the shared page
 * counter. Deleting goes from a confirmation dialog to delSpecial and delResult, which reloads
 * from page 1 and posts an "update" EventBus message. The domain field holds the image host taken
 * from the last non-empty page; rows use it as a prefix for image paths, and it is passed on to
 * the edit screen.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.beans.EventMsg;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.SpecialResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.NumberUtils;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SpecialManagerActivity extends BaseActivity {


    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.ll_creat)
    LinearLayout mLlCreat;
    @BindView(R.id.tv_capital)
    TextView mTvCapital;
    @BindView(R.id.rv_special)
    XRecyclerView mRvSpecial;
    /**
     * Progress dialog shown while a delete request is running; delResult and delnetFailure dismiss
     * it.
     */
    private MaterialDialog dialog;
    private AccessRequestService accessRequestService;

    /**
     * Backing list shared with mComAdapter, so every change is followed by notifyDataSetChanged.
     */
    private List<SpecialResult.DataBean> mList = new ArrayList<>();
    private ComAdapter<SpecialResult.DataBean> mComAdapter;
    private Observable<SpecialResult> mListResultObservable;

    @Override
    public int getLayoutId() {
        return R.layout.activity_special_manager;
    }

    @Override
    public void initListener() {
        // Pull-to-refresh is turned off in initView, so only the load-more callback does work.
        mRvSpecial.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The next page is requested and appended; a failure in listResult or netFailure
                // steps page back.
                page++;
                initData();
            }
        });
    }

    @Override
    public void initView() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在删除专辑...");
        dialog = builder.build();

        // The adapter and the request service built here are what onResume and initData later use.
        getAdapter();
        mRvSpecial.setPullRefreshEnabled(false);
        mRvSpecial.setAdapter(mComAdapter);
        mRvSpecial.setLayoutManager(new LinearLayoutManager(this));
        accessRequestService = ServiceGenerator.getRequestService();
    }

    private void getAdapter() {
        mComAdapter = new ComAdapter<SpecialResult.DataBean>(this, R.layout.special_manager_item, mList) {


            @Override
            public void convert(ComHolder holder, final SpecialResult.DataBean bean) {
                holder.setText(R.id.tv_name, bean.getTitle());
                // The album size is parsed as bytes and converted to megabytes, e.g. "3145728" /
                // 1048576 = 3.0, then kept to one decimal place with an "M" appended.
                float size = (Float.parseFloat(bean.getAlbum_fize_size())) / (1024 * 1024f);
                holder.setText(R.id.tv_size, NumberUtils.keepPrecision(size, 1) + "M");
                holder.setText(R.id.tv_num, bean.getAlbum_file_num() + "首");
                // The icon is loaded only when an image path exists, built as domain + path.
                if (bean.getImage() != null && !bean.getImage().equals("")) {
                    holder.loadNetImage(R.id.iv_icon, domain + bean.getImage());
                }
                holder.setOnClickListener(R.id.iv_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new MaterialDialog.Builder(SpecialManagerActivity.this)
                                .content("确定删除该专辑？")
                                .positiveText("确定")
                                .negativeText("取消")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        delSpecial(bean.getId());
                                        dialog.dismiss();
                                    }
                                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();

                    }
                });
                holder.setOnClickListener(R.id.iv_edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An album whose title equals this default-category literal is refused
                        // with a toast instead of opening the editor.
                        if (bean.getTitle().equals("未分类")){
                            ToastUtils.showToast("默认专辑不能修改");
                        }else {
                            // type 1 opens the editor on an existing album, with its id, title,
                            // image, domain and type as mode; creating a new album passes type 0.
                            Intent i = new Intent(SpecialManagerActivity.this, EditSpecialActivity.class);
                            i.putExtra("name", bean.getTitle());
                            i.putExtra("type", 1);
                            i.putExtra("id", bean.getId());
                            i.putExtra("image", bean.getImage());
                            i.putExtra("domain", domain);
                            i.putExtra("mode", bean.getType());
                            SpecialManagerActivity.this.startActivity(i);
                        }

                    }
                });
            }
        };
    }

    /**
     * 删除
     */
    private void delSpecial(String id) {
        dialog.show();
        // The response is handled on the main thread and the request runs on an io thread; the
        // subscription is registered through addSubscription.
        Observable<BaseResult> mdelResultObservable = accessRequestService.deleteSpecial(ParamsHelper.deleteSpecial(id));
        addSubscription(mdelResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(baseResult -> delResult(baseResult), throwable -> delnetFailure()));
    }

    final void delResult(BaseResult baseResult) {
        dialog.dismiss();
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("删除成功");
            // The list is emptied and paging restarts at 1 so the reloaded first page replaces the
            // old rows instead of being appended after them; load-more is turned back on.
            mList.clear();
            mComAdapter.notifyDataSetChanged();
            page = 1;
            mRvSpecial.setLoadingMoreEnabled(true);
            initData();

            // Other EventBus subscribers are told that the album set changed.
            EventBus.getDefault().post(new EventMsg("update"));
        } else {
            ToastUtils.showToast("删除失败:" + baseResult.errmsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen, including back from the edit screen, reloads from page 1 so
        // changes made elsewhere show up, with load-more turned back on.
        mList.clear();
        mComAdapter.notifyDataSetChanged();
        page = 1;
        mRvSpecial.setLoadingMoreEnabled(true);
        initData();
    }

    /**
     * Page number of the most recent list request; it starts at 1 and goes back to 1 on every full
     * reload.
     */
    private int page = 1;
    private String domain;

    @Override
    public void loadData() {
    }

    /**
     * Requests the current page with 0 as the first argument, and each response is appended by
     * listResult.
     */
    private void initData() {
        //查询专辑列表
        mListResultObservable = accessRequestService.getSpeciallist(
                ParamsHelper.getSpeciallist(0, page));

        addSubscription(mListResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(adResult -> listResult(adResult), throwable -> netFailure()));
    }


    @OnClick({R.id.iv_back, R.id.ll_creat})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_creat:

                // type 0 opens the editor in create mode with no album data.
                Intent i = new Intent(this, EditSpecialActivity.class);
                i.putExtra("type", 0);
                startActivity(i);

                break;
        }
    }

    final void listResult(SpecialResult adResult) {
        // The load-more footer is released before any branch, so it stops spinning on both success
        // and error.
        mRvSpecial.loadMoreComplete();
        if (adResult.getErrcode() == 0) {
            // total_file_size is read as bytes for the capacity label, e.g. 524288000 / 1048576 =
            // 500.0, which shows as "500.0M/1G" if keepPrecision keeps one decimal place.
            int current = Integer.parseInt(adResult.getTotal_file_size());
            double fc = current * 1.0 / (1024 * 1024);
            String c = NumberUtils.keepPrecision(String.valueOf(fc), 1);
            mTvCapital.setText("云端存储可用" + c + "M/1G");
            // An empty page is taken as the end of the list and switches load-more off until the
            // list is reloaded from page 1.
            if (adResult.getData().size() == 0) {
                mRvSpecial.setLoadingMoreEnabled(false);
            } else {
                domain = adResult.getDomain();
                mList.addAll(adResult.getData());
                mComAdapter.notifyDataSetChanged();
            }
        } else {
            ToastUtils.showToast("获取专辑列表失败:" + adResult.getErrmsg());
            // The same rollback as netFailure: the page that failed will be requested again by the
            // next load-more.
            if (page > 1) {
                page--;
            }
        }
    }

    public void netFailure() {
        mRvSpecial.loadMoreComplete();
        ToastUtils.showToast(R.string.net_error);

        // page never goes below 1, e.g. a failed request for page 3 sets it back to 2, so the next
        // load-more asks for page 3 again.
        if (page > 1) {
            page--;
        }

    }

    /**
     * Unlike netFailure, the page counter and the list are not touched, because the delete changed
     * neither.
     */
    public void delnetFailure() {
        ToastUtils.showToast(R.string.net_error);
        dialog.dismiss();
    }
}
