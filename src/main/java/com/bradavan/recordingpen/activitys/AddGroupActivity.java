/*
 * Finds a group by its number and sends a request to join it. search() fetches the group info,
 * shows it in the result row and stores its id, which addGroup() later sends. Only the search
 * shows a delayed progress dialog; the join request runs without one.
 */
package com.bradavan.recordingpen.activitys;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.GroupResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import de.hdodenhof.circleimageview.CircleImageView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddGroupActivity extends BaseActivity {
    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.et_accout)
    EditText mEtAccout;
    @BindView(R.id.rl_search)
    RelativeLayout mRlSearch;
    @BindView(R.id.iv_icon)
    CircleImageView mIvIcon;
    @BindView(R.id.tv_name)
    TextView mTvName;
    @BindView(R.id.tv_accout)
    TextView mTvAccout;
    @BindView(R.id.btn_add)
    Button mBtnAdd;
    @BindView(R.id.rl_add_group_item)
    RelativeLayout mRlAddGroupItem;
    private MaterialDialog dialog;
    private AccessRequestService accessRequestService;
    /**
     * The group id from the last successful search; addGroup() sends this value.
     */
    private String id;
    @BindView(R.id.tv_already)
    TextView mTvAlready;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_group;
    }

    @Override
    public void loadData() {
        accessRequestService = ServiceGenerator.getRequestService();
    }

    @Override
    public void initView() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在搜索...");
        dialog = builder.build();
    }

    @Override
    public void initListener() {

    }

    @OnClick({R.id.iv_back, R.id.rl_search, R.id.btn_add})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_search:
                // Only emptiness is checked here; unlike the friend screen, the group number has
                // no format check.
                if (TextUtils.isEmpty(mEtAccout.getText().toString())) {
                    ToastUtils.showToast("请输入群号");
                    return;
                }
                search();
                break;
            case R.id.btn_add:
                addGroup();
                break;
            default:
                break;
        }
    }

    /**
     * No delayed message is posted here, so this request opens no progress dialog.
     */
    private void addGroup() {
        Observable<BaseResult> maddObservable = accessRequestService.applyGroup(ParamsHelper.applyGroup(id));
        addSubscription(maddObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(baseResult -> addResult(baseResult),
                        throwable -> netFailure()
                ));
    }

    /**
     * Success and error both hide the add button and show the "already" label; only a new
     * successful search brings the button back.
     */
    final void addResult(BaseResult baseResult) {
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("申请成功");
        } else {
            ToastUtils.showToast("申请失败:" + baseResult.errmsg);
        }
        mTvAlready.setVisibility(View.VISIBLE);
        mBtnAdd.setVisibility(View.GONE);
    }

    private void search() {

        // Posts message -1000 with a 500 ms delay; searchResult and netFailure remove it, so a
        // reply within that time cancels it before delivery.
        dialogHandler.sendEmptyMessageDelayed(-1000, 500);

        Observable<GroupResult> mObservable = accessRequestService.getGroupInfo(ParamsHelper.getGroupInfo(mEtAccout.getText().toString()));
        addSubscription(mObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(groupResult -> searchResult(groupResult),
                        throwable -> netFailure()
                ));
    }

    /**
     * The result row is shown only on errcode 0; on failure any earlier result is hidden, so its
     * add button no longer applies to it.
     */
    final void searchResult(GroupResult groupResult) {
        dialogHandler.removeMessages(-1000);
        dialog.dismiss();
        if (groupResult.getErrcode() == 0) {
            mRlAddGroupItem.setVisibility(View.VISIBLE);
            mTvName.setText(groupResult.getData().getGroup_name());
            mTvAccout.setText(groupResult.getData().getId());
            id = groupResult.getData().getId();
            // An empty image string skips the Glide load and leaves whatever image the icon view
            // already shows.
            if (!groupResult.getData().getImage().equals("")) {
                Glide.with(this).load(groupResult.getData().getImage()).into(mIvIcon);
            }
            // Resets the row from any earlier join attempt so the newly found group can be
            // requested.
            mTvAlready.setVisibility(View.GONE);
            mBtnAdd.setVisibility(View.VISIBLE);
        } else {
            mRlAddGroupItem.setVisibility(View.GONE);
            ToastUtils.showToast("搜索失败:" + groupResult.getErrmsg());
        }
    }

    /**
     * Shared by search and join failures; both dismiss the single searching dialog.
     */
    public void netFailure() {
        dialogHandler.removeMessages(-1000);
        dialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }

    @Override
    public void showdialog() {
        // This screen has one progress dialog, so it is opened with no choice between dialogs.
        super.showdialog();
        dialog.show();
    }
}
