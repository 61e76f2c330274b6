/*
 * Lets a signed-in user change their password. reset checks the three fields in a fixed order and
 * stops at the first failure with a toast. When every check passes it shows a progress dialog and
 * sends the old and new passwords through updatePsd. updateResult or netFailure then dismisses the
 * dialog, and only a zero errcode closes the screen. The request service is created in loadData,
 * so reset needs loadData to have run before the button is tapped.
 */
package com.bradavan.recordingpen.activitys;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdatePsdActivity extends BaseActivity {


    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.et_oldpsd)
    EditText mEtOldpsd;
    @BindView(R.id.et_newpsd)
    EditText mEtNewpsd;
    @BindView(R.id.et_againpsd)
    EditText mEtAgainpsd;
    @BindView(R.id.btn_update)
    Button mBtnUpdate;
    private MaterialDialog dialog;
    private AccessRequestService accessRequestService;
    private Observable<BaseResult> mUpdateResultNowObservable;

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_psd;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在修改...");
        dialog = builder.build();
    }

    @Override
    public void loadData() {
        // The request service is created here and not in initView, so reset depends on this method
        // having run.
        accessRequestService = ServiceGenerator.getRequestService();
    }

    @OnClick({R.id.iv_back, R.id.btn_update})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_update:
                reset();
                break;
        }
    }

    /**
     * The mismatch check comes before the length check, so a short new password that doesn't match
     * the confirmation gets the mismatch message. TextUtils.isEmpty counts a field holding only
     * spaces as filled.
     */
    private void reset() {
        if (TextUtils.isEmpty(mEtOldpsd.getText().toString())) {
            ToastUtils.showToast(this, "请输入旧密码!");
        } else if (TextUtils.isEmpty(mEtNewpsd.getText().toString())) {
            ToastUtils.showToast(this, "请输入新密码!");
        } else if (TextUtils.isEmpty(mEtAgainpsd.getText().toString())) {
            ToastUtils.showToast(this, "请输入确定密码!");
        } else if (!mEtNewpsd.getText().toString().equals(mEtAgainpsd.getText().toString())) {
            ToastUtils.showToast(this, "请保持新密码与确定密码一致!");

        } else if (mEtNewpsd.getText().length() < 6) {
            ToastUtils.showToast("新密码不得低于6位!");
        } else {

            // The dialog is shown before subscribing, and both updateResult and netFailure dismiss
            // it.
            dialog.show();
            mUpdateResultNowObservable = accessRequestService.updatePsd(ParamsHelper.updatePsd(mEtOldpsd.getText().toString(), mEtNewpsd.getText().toString()));
            addSubscription(mUpdateResultNowObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(baseResult -> updateResult(baseResult), throwable -> netFailure()));
        }
    }

    /**
     * On a transport error the screen stays open with the typed values kept, so the user can try
     * again.
     */
    public void netFailure() {
        dialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }

    final void updateResult(BaseResult baseResult) {
        dialog.dismiss();
        // Only errcode 0 counts as success; any other code shows errmsg and leaves the screen
        // open.
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("修改密码成功");
            finish();
        } else {
            ToastUtils.showToast("修改密码失败:" + baseResult.errmsg);
        }
    }
}
