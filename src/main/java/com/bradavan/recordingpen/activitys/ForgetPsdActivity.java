/*
 * Drives a password-reset screen: the user enters a phone number, requests a verification code,
 * then submits the code with a new password. Clicks funnel into postCaptcha or postReset. Each
 * validates its input, shows its progress dialog and subscribes to a network request whose result
 * lands in verificationResult or resetResult, with netFailure covering errors from either. A
 * successful code request starts a one-second Handler countdown that keeps the code button
 * disabled until it reaches zero. The request service is set in loadData and the dialogs in
 * initView, so both must have run before any click is handled.
 */
package com.bradavan.recordingpen.activitys;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgetPsdActivity extends BaseActivity {

    /**
     * Message code for each countdown tick; a pending message of this kind is how the code tells
     * that a countdown is still running.
     */
    private static final int WHAT_CAPTCHA_TIME = 0x00000100;// 验证码倒计时

    private static final int DELAY_CAPTCHA_TIME = 1000;// 验证码倒计时时间

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.et_phone)
    EditText mEtPhone;
    @BindView(R.id.et_verify)
    EditText mEtVerify;
    @BindView(R.id.tv_verify)
    TextView mTvVerify;
    @BindView(R.id.et_psd)
    EditText mEtPsd;
    @BindView(R.id.btn_update)
    Button mBtnUpdate;

    private AccessRequestService accessRequestService;
    private Observable<BaseResult> mResetPsdResultObservable;
    private Observable<BaseResult> mVerificationResultObservable;

    /**
     * Seconds left in the countdown; reset to 60 on each successful code request and lowered by
     * one on each handler tick.
     */
    private int mCaptchaTime = 60;

    /**
     * dialog covers the code request and rdialog the reset request; both are indeterminate
     * spinners built once in initView and reused.
     */
    private MaterialDialog dialog;
    private MaterialDialog rdialog;


    @Override
    public int getLayoutId() {
        return R.layout.activity_forget_psd;
    }

    @Override
    public void initView() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在获取验证码...");
        dialog = builder.build();
        MaterialDialog.Builder rbuilder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在重置密码...");
        rdialog = rbuilder.build();
    }

    @Override
    public void initListener() {

    }

    @Override
    public void loadData() {
        accessRequestService = ServiceGenerator.getRequestService();
    }

    @OnClick({R.id.iv_back, R.id.tv_verify, R.id.btn_update})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_verify:
                postCaptcha();
                break;
            case R.id.btn_update:
                postReset();
                break;
        }
    }

    private void postCaptcha() {
        String userName = mEtPhone.getText().toString().trim();

        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.please_input_phone);
        } else {
            boolean b = PatternUtils.isPhone(userName);
            if (!b) {
                ToastUtils.showToast(R.string.input_correct_phone);
            } else {
                dialog.show();
                // The button is disabled before the request so repeated taps cannot start
                // overlapping code requests; only a failure result, netFailure or the end of the
                // countdown enables it again.
                mTvVerify.setEnabled(false);
                mVerificationResultObservable = accessRequestService.verification(ParamsHelper.verification
                        (userName, 2));
                // The request runs on an IO thread and its callbacks are delivered on the main
                // thread, so they can update views directly.
                addSubscription(mVerificationResultObservable
                        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                                baseResult -> verificationResult(baseResult),
                                throwable -> netFailure()));
            }
        }
    }

    final void verificationResult(BaseResult baseResult) {
        dialog.dismiss();
        // An errcode of 0 means success; any other value shows errmsg and re-enables the button at
        // once, with no countdown.
        if (baseResult.errcode == 0) {
            mCaptchaTime = 60;
            mTvVerify.setText(getCaptchaTimeText(mCaptchaTime));
            // Example: the label shows 60s后重试, one second later the handler lowers it to 59, and
            // after sixty ticks the count hits 0 and the default label returns.
            mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
            ToastUtils.showToast("验证码获取成功");
        } else {
            ToastUtils.showToast("验证码获取失败" + ":" + baseResult.errmsg);
            mTvVerify.setEnabled(true);
        }
    }


    final void resetResult(BaseResult baseResult) {
        rdialog.dismiss();
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("重置成功");
            // Only a successful reset closes the screen; on failure the user stays to correct the
            // inputs and try again.
            finish();
        } else {
            ToastUtils.showToast("重置失败" + ":" + baseResult.errmsg);
        }
    }

    // 获取倒计时
    private String getCaptchaTimeText(int captchaTime) {
        return captchaTime + "s后重试";
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_CAPTCHA_TIME:
                    // The decrement comes before the test, so the last value shown is 1s and the
                    // tick that reaches 0 restores the button instead of showing 0s.
                    mCaptchaTime--;
                    if (mCaptchaTime > 0) {
                        mTvVerify.setText(getCaptchaTimeText(mCaptchaTime));
                        mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME, DELAY_CAPTCHA_TIME);
                    } else {
                        mTvVerify.setEnabled(true);
                        mTvVerify.setText(getString(R.string.get_captcha));
                    }
                    break;
            }
        }
    };

    private void postReset() {
        String userName = mEtPhone.getText().toString().trim();
        // Password and code are not trimmed, so surrounding spaces count toward the six-character
        // minimum; checks run in the order phone, code, password, and only the first failing one
        // shows a toast.
        String password = mEtPsd.getText().toString();
        String vcode = mEtVerify.getText().toString();

        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.please_input_phone);
        } else {
            boolean b = PatternUtils.isPhone(userName);
            if (!b) {
                ToastUtils.showToast(R.string.input_correct_phone);
            } else if (TextUtils.isEmpty(vcode)) {
                ToastUtils.showToast(R.string.input_captcha_please);
            } else if (TextUtils.isEmpty(password)) {
                ToastUtils.showToast(R.string.input_password_please);
            } else if (password.length() < 6) {
                ToastUtils.showToast("请输入六位或以上的密码!");
            } else {
                rdialog.show();
                // The trimmed phone that was validated is the one sent.
                mResetPsdResultObservable = accessRequestService.resetPsd(ParamsHelper.resetPsd
                        (userName, mEtPsd.getText().toString(), mEtVerify.getText()
                                .toString()));
                addSubscription(mResetPsdResultObservable
                        .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(
                                baseResult -> resetResult(baseResult),
                                throwable -> netFailure()));
            }
        }
    }

    /**
     * 网络异常
     */
    public void netFailure() {
        // This handler serves both requests, so it dismisses both dialogs whichever call failed; the
        // code button comes back unless a countdown is still running.
        if (!mHandler.hasMessages(WHAT_CAPTCHA_TIME)) {
            mTvVerify.setEnabled(true);
        }
        dialog.dismiss();
        rdialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }
}
