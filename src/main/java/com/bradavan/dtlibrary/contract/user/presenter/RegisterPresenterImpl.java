/*
 * Handles registration in two requests, captcha then register, with the presenter itself as the
 * one callback for both. Because both replies land in the same onSuccess, it tells them apart by
 * the result's runtime type. Each private check reports its own message and returns false, and
 * callers chain them with &&. register() checks the password before the captcha, so a short
 * password is reported ahead of a bad captcha.
 */
package com.bradavan.dtlibrary.contract.user.presenter;

import android.text.TextUtils;

import com.bradavan.dtlibrary.R;
import com.bradavan.dtlibrary.contract.user.interactor.RegisterInteractorImpl;
import com.bradavan.dtlibrary.interfaces.RequestCallBack;
import com.bradavan.dtlibrary.interfaces.user.CaptchaPresenter;
import com.bradavan.dtlibrary.interfaces.user.RegisterPresenter;
import com.bradavan.dtlibrary.result.BaseResult;
import com.bradavan.dtlibrary.result.LoginResult;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.TextViewUtils;
import com.bradavan.dtlibrary.views.user.RegisterView;

/**
 * RequestCallBack is implemented without a type argument, so onSuccess receives Object and has to
 * test and cast.
 */
public class RegisterPresenterImpl implements RegisterPresenter, CaptchaPresenter, RequestCallBack {

    private RegisterView registerView;
    private RegisterInteractorImpl registerInteractor;
    // captcha type used for registration
    private String captchaType = "1";

    public RegisterPresenterImpl(RegisterView registerView) {
        this.registerView = registerView;
        this.registerInteractor = new RegisterInteractorImpl();
    }

    @Override
    public void onDestroy() {
        registerInteractor.onDestroy();
    }

    @Override
    public void postCaptcha() {
        if (registerView != null) {
            String username = registerView.getUserName();
            if (checkPhone(username)) {
                // Sends captchaType "1", where the reset flow sends "2".
                registerInteractor.captcha(username, captchaType, this);
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        if (registerView != null) {
            // a LoginResult answers the register request, a plain BaseResult the captcha request
            if (result instanceof LoginResult) {
                registerView.registerSuccess(((BaseResult) result).errmsg);
            } else if (result instanceof BaseResult) {
                registerView.captchaSuccess(((BaseResult) result).errmsg);
            }
        }
    }

    @Override
    public void onFail(String fail) {
        if (registerView != null) {
            registerView.onFail(fail);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        if (registerView != null) {
            registerView.onError(throwable);
        }
    }


    @Override
    public void register() {
        if (registerView != null) {
            String username = registerView.getUserName();
            String password = registerView.getPassword();
            String captcha = registerView.getCaptcha();
            // With an empty password and an empty captcha, only the password prompt shows, since
            // the password check runs first.
            if (checkPhone(username) && checkPassword(password) && checkVcode(captcha)) {
                // The same callback as postCaptcha, so the reply is routed by the type test in
                // onSuccess.
                registerInteractor.register(username, password, captcha, this);
            }
        }
    }

    /**
     * Null or empty input gets the please_input_phone prompt, and a non-empty value that
     * PatternUtils.isPhone rejects gets the invalid-phone message.
     */
    private boolean checkPhone(String userName) {
        boolean valid = false;
        if (TextUtils.isEmpty(userName)) {
            if (registerView != null) {
                registerView.onFail(TextViewUtils.getTextStr(R.string.please_input_phone));
            }
        } else {
            boolean isPhone = PatternUtils.isPhone(userName);
            if (!isPhone) {
                registerView.onFail(TextViewUtils.getTextStr(R.string.error_invalid_phone));
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Exactly 6 characters are required; the content itself is not checked.
     */
    private boolean checkVcode(String vcode) {
        boolean valid = false;
        if (TextUtils.isEmpty(vcode)) {
            registerView.onFail(TextViewUtils.getTextStr(R.string.input_captcha_please));
        } else if (vcode.length() != 6) {
            registerView.onFail(TextViewUtils.getTextStr(R.string.error_invalid_captcha));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * At least 6 characters: "12345" is rejected, "123456" accepted.
     */
    private boolean checkPassword(String password) {
        boolean valid = false;
        if (TextUtils.isEmpty(password)) {
            registerView.onFail(TextViewUtils.getTextStr(R.string.input_password_please));
        } else if (password.length() < 6) {
            registerView.onFail(TextViewUtils.getTextStr(R.string.password_invalid_hint));
        } else {
            valid = true;
        }
        return valid;
    }
}
