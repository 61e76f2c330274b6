/*
 * Runs phone-number registration in two server round trips: a captcha request, then a register
 * request. Each is checked locally first, sent on an IO thread and answered on the main thread.
 * The captcha button is disabled when its request goes out and stays disabled while a
 * Handler-driven countdown in mCaptchaTime ticks once a second. It is enabled again when the count
 * reaches zero, on a server error, or on a network failure while no countdown tick is pending. A
 * successful register saves the returned uid and token in a local User record, makes it the
 * application's current user and opens MainActivity.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.Activitystack;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.RegisterResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 注册界面
 */

public class RegisterActivity extends BaseActivity {

    /**
     * Message code for one countdown tick; netFailure checks for pending messages with this code
     * to tell whether a countdown is running.
     */
    private static final int WHAT_CAPTCHA_TIME = 0x100;
    /**
     * Tick interval in milliseconds, so the 60-step countdown lasts about one minute.
     */
    private static final int DELAY_CAPTCHA_TIME = 1000;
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
    @BindView(R.id.btn_register)
    Button mBtnRegister;
    @BindView(R.id.ll_login)
    LinearLayout mLlLogin;
    private AccessRequestService accessRequestService;
    private Observable<BaseResult> mVerificationResultObservable;
    private Observable<RegisterResult> mRegisterResultNowObservable;
    private MaterialDialog dialog;
    /**
     * Seconds left before another captcha may be requested; reset to 60 on every successful
     * captcha response.
     */
    private int mCaptchaTime = 60;

    /**
     * Each tick decrements the count and reposts itself until the count reaches zero. Example:
     * after a success shows 60s, the ticks show 59 down to 1. The tick that brings it to 0
     * restores the button text and enables it, about 60 seconds after the success.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_CAPTCHA_TIME) {
                mCaptchaTime--;
                if (mCaptchaTime > 0) {
                    mTvVerify.setText(getCaptchaTimeText(mCaptchaTime));
                    mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME,
                            DELAY_CAPTCHA_TIME);
                } else {
                    mTvVerify.setEnabled(true);
                    mTvVerify.setText(getString(R.string.get_captcha));
                }
            }
        }
    };
    private MaterialDialog rdialog;

    @Override
    public int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void initListener() {

    }

    /**
     * Builds the two progress dialogs once: dialog covers the captcha request and rdialog the
     * register request. Both are shown and dismissed elsewhere rather than rebuilt.
     */
    @Override
    public void initView() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).progress(true, 0).content("正在获取验证码...");
        dialog = builder.build();
        MaterialDialog.Builder rbuilder = new MaterialDialog.Builder(this).progress(true, 0).content("正在注册...");
        rdialog = rbuilder.build();

    }

    /**
     * The service is set here, and postCaptcha and postRegister use it without a null check.
     */
    @Override
    public void loadData() {
        accessRequestService = ServiceGenerator.getRequestService();
    }

    @OnClick({R.id.iv_back, R.id.tv_verify, R.id.btn_register, R.id.ll_login})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_verify:
                postCaptcha();
                break;
            case R.id.btn_register:
                postRegister();
                break;
            case R.id.ll_login:
                start(LoginActivity.class);
                break;
        }
    }

    /**
     * Checks the trimmed phone for emptiness and then for format; if either fails it shows a toast
     * and sends nothing.
     */
    private void postCaptcha() {
        String userName = mEtPhone.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.please_input_phone);
        } else {
            if (!PatternUtils.isPhone(userName)) {
                ToastUtils.showToast(R.string.input_correct_phone);
            } else {
                dialog.show();
                // Disabling the button blocks duplicate captcha requests while one is in flight;
                // verificationResult or netFailure enables it again.
                mTvVerify.setEnabled(false);
                //verification,获取验证码
                mVerificationResultObservable = accessRequestService.verification(ParamsHelper.verification(userName, 1));
                addSubscription(mVerificationResultObservable
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(baseResult -> verificationResult(baseResult), throwable -> netFailure()));
            }
        }
    }

    /**
     * Runs on the main thread. errcode 0 starts the countdown with its first tick one second out.
     * Any other code shows the server message and enables the button again, so the user can retry
     * at once.
     */
    final void verificationResult(BaseResult baseResult) {
        dialog.dismiss();
        if (baseResult.errcode == 0) {
            ToastUtils.showToast("验证码获取成功");
            mCaptchaTime = 60;
            mTvVerify.setText(getCaptchaTimeText(mCaptchaTime));
            mHandler.sendEmptyMessageDelayed(WHAT_CAPTCHA_TIME,
                    DELAY_CAPTCHA_TIME);

        } else {
            ToastUtils.showToast("验证码获取失败:" + baseResult.errmsg);
            mTvVerify.setEnabled(true);
        }
    }

    /**
     * On errcode 0, the response data's uid, token and time are passed to registerSuccess, with
     * time turned into a string by concatenation. Any other code only shows the server message in
     * a toast.
     */
    final void registerResult(RegisterResult registerResult) {
        rdialog.dismiss();
        if (registerResult.getErrcode() == 0) {
            String uid = registerResult.getData().getUid();
            String token = registerResult.getData().getToken();
            String time = registerResult.getData().getTime() + "";

            registerSuccess(uid, token, time);
        } else {
            ToastUtils.showToast("注册失败:" + registerResult.getErrmsg());
        }
    }

    /**
     * Builds the countdown label; for example, 42 gives "42s后重试".
     */
    private String getCaptchaTimeText(int time) {
        return time + "s后重试";
    }

    /**
     * 提交注册
     */
    private void postRegister() {
        // The phone is trimmed but the password and captcha are not, so surrounding spaces count
        // toward the six-character minimum.
        String userName = mEtPhone.getText().toString().trim();
        String password = mEtPsd.getText().toString();
        String vcode = mEtVerify.getText().toString();
        // Checks run in this order: phone present, phone format, captcha present, password
        // present, password length. The first failure shows its toast and stops, so one tap shows
        // only one message.
        if (TextUtils.isEmpty(userName)) {
            ToastUtils.showToast(R.string.please_input_phone);
        } else {
            if (!PatternUtils.isPhone(userName)) {
                ToastUtils.showToast(R.string.input_correct_phone);
            } else {
                if (TextUtils.isEmpty(vcode)) {
                    ToastUtils.showToast(R.string.input_captcha_please);
                } else {
                    if (TextUtils.isEmpty(password)) {
                        ToastUtils.showToast(R.string.input_password_please);
                    } else {
                        // Example: "12345" has length 5 and is rejected; "123456" passes.
                        if (password.length() < 6) {
                            ToastUtils.showToast("请输入六位或以上的密码!");
                        } else {

                            // rdialog is dismissed by registerResult or netFailure.
                            rdialog.show();
                            // The trimmed userName that was validated is the phone sent.
                            mRegisterResultNowObservable = accessRequestService.register(ParamsHelper.register(
                                    userName,
                                    mEtPsd.getText().toString(),
                                    mEtVerify.getText().toString()
                            ));
                            addSubscription(mRegisterResultNowObservable
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(registerResult -> registerResult(registerResult), throwable -> netFailure()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses a stored User with the same uid if there is one, so registering again updates that
     * record instead of adding a second. The phone comes from the current input field, not from
     * the response.
     */
    private void registerSuccess(String uid, String token, String time) {
        String userName = mEtPhone.getText().toString().trim();
        User currentUser = User.getUserById(uid);
        if (currentUser == null) {
            currentUser = new User();
        }
        currentUser.uid = uid;
        currentUser.phone = userName;
        currentUser.type = 1;
        currentUser.token = token;
        currentUser.save();
        // The user is saved and set as current before finishAll and the MainActivity launch, so it
        // is in place before the next screen starts.
        MyApplication.getInstance().setCurrentUser(currentUser);
        Activitystack.finishAll();
        Intent managerIntent = new Intent(this, MainActivity.class);
        startActivity(managerIntent);
        LoginActivity.getOssBaseParams();
    }

    /**
     * This handles failures of both the captcha and register requests, so it closes both dialogs
     * whichever request failed, and resets the captcha button unless a countdown is still running.
     */
    public void netFailure() {
        if (!mHandler.hasMessages(WHAT_CAPTCHA_TIME)) {
            mTvVerify.setEnabled(true);
        }
        dialog.dismiss();
        rdialog.dismiss();
        ToastUtils.showToast(R.string.net_error);
    }

}
