/*
 * Drives a password reset in two steps: request a captcha for a phone number, then submit phone,
 * captcha and new password. Each step reads the view's fields, validates them with the private
 * check methods and only then calls the interactor with an anonymous callback that relays the
 * reply to the view. Each check reports its own message to the view and returns false, so callers
 * chain them with && and short-circuiting shows only the first failure. onDestroy only stops the
 * interactor; the view reference is kept.
 */
package com.bradavan.dtlibrary.contract.user.presenter;

import android.text.TextUtils;

import com.bradavan.dtlibrary.R;
import com.bradavan.dtlibrary.contract.user.interactor.ForgetInteractorImpl;
import com.bradavan.dtlibrary.interfaces.RequestCallBack;
import com.bradavan.dtlibrary.interfaces.user.CaptchaPresenter;
import com.bradavan.dtlibrary.interfaces.user.ForgetPwdPresenter;
import com.bradavan.dtlibrary.result.BaseResult;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.TextViewUtils;
import com.bradavan.dtlibrary.views.user.ForgetView;

public class ForgetpwdPresenterImpl implements ForgetPwdPresenter, CaptchaPresenter {

    private ForgetInteractorImpl forgetInteractor;
    private ForgetView forgetView;

    public ForgetpwdPresenterImpl(ForgetView forgetView) {
        this.forgetView = forgetView;
        this.forgetInteractor = new ForgetInteractorImpl();
    }

    @Override
    public void postCaptcha() {
        if (forgetView != null) {
            String userName = forgetView.getUserName();
            // It returns true when the phone is valid, and otherwise it
            // has already shown a message.
            if (checkPhone(userName)) {
                // captcha type "2" is used for password reset
                forgetInteractor.captcha(userName, "2", new RequestCallBack<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        // The reply's content is not read; any success just signals the view.
                        forgetView.captchaSuccess();
                    }

                    @Override
                    public void onFail(String fail) {
                        forgetView.onFail(fail);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        forgetView.onError(throwable);
                    }
                });
            }
        }

    }

    @Override
    public void forget() {
        if (forgetView != null) {
            String userName = forgetView.getUserName();
            String vcode = forgetView.getCaptcha();
            String password = forgetView.getPassword();
            // Order decides the message: phone, then captcha, then password. A valid phone with a
            // 5-character captcha reports the captcha error and never looks at the password.
            if (checkPhone(userName) && checkVcode(vcode) && checkPassword(password)) {
                // The interactor takes the password before the captcha, unlike the order the
                // fields are read and checked.
                forgetInteractor.forget(userName, password, vcode, new RequestCallBack<BaseResult>() {
                    @Override
                    public void onSuccess(BaseResult baseResult) {
                        // As with the captcha step, the reply body is dropped and the view is only
                        // told the reset succeeded.
                        forgetView.resetSuccess();
                    }

                    @Override
                    public void onFail(String fail) {
                        forgetView.onFail(fail);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        forgetView.onError(throwable);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        forgetInteractor.onDestroy();
    }

    /**
     * Null or empty input gets the account prompt; non-empty input that PatternUtils.isPhone
     * rejects gets the invalid-phone message; only a matching phone returns true.
     */
    private boolean checkPhone(String userName) {
        boolean valid = false;
        if (TextUtils.isEmpty(userName)) {
            forgetView.onFail(TextViewUtils.getTextStr(R.string.input_account_please));
        } else {
            boolean isPhone = PatternUtils.isPhone(userName);
            if (!isPhone) {
                forgetView.onFail(TextViewUtils.getTextStr(R.string.error_invalid_phone));
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Length is the only rule: exactly 6 characters, so "abcdef" passes while "12345" and
     * "1234567" fail.
     */
    private boolean checkVcode(String vcode) {
        boolean valid = false;
        if (TextUtils.isEmpty(vcode)) {
            forgetView.onFail(TextViewUtils.getTextStr(R.string.input_captcha_please));
        } else if (vcode.length() != 6) {
            forgetView.onFail(TextViewUtils.getTextStr(R.string.error_invalid_captcha));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * A minimum of 6 characters with no upper bound or character rules; "12345" fails, "123456"
     * passes.
     */
    private boolean checkPassword(String password) {
        boolean valid = false;
        if (TextUtils.isEmpty(password)) {
            forgetView.onFail(TextViewUtils.getTextStr(R.string.input_password_please));
        } else if (password.length() < 6) {
            forgetView.onFail(TextViewUtils.getTextStr(R.string.password_invalid_hint));
        } else {
            valid = true;
        }
        return valid;
    }
}
