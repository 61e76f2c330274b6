/*
 * Validates login input and sends it to an interactor, acting as that interactor's callback
 * itself. login() stores the user name and password in fields before the request so onSuccess can
 * hand them back to the view with the server result. Validation stops at the first failure: empty
 * account, then a non-phone account, then an empty password. onDestroy only stops the interactor.
 */
package com.bradavan.dtlibrary.contract.user.presenter;

import android.text.TextUtils;

import com.bradavan.dtlibrary.R;
import com.bradavan.dtlibrary.contract.user.interactor.LoginInteractorImpl;
import com.bradavan.dtlibrary.interfaces.RequestCallBack;
import com.bradavan.dtlibrary.interfaces.user.LoginPresenter;
import com.bradavan.dtlibrary.result.LoginResult;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.TextViewUtils;
import com.bradavan.dtlibrary.views.user.LoginView;

public class LoginPresenterImpl implements LoginPresenter, RequestCallBack<LoginResult> {

    private LoginView loginView;
    private LoginInteractorImpl loginInteractor;
    /**
     * Written on each login() call and read in onSuccess; a second login before the first reply
     * overwrites them.
     */
    private String userName;
    private String password;

    public LoginPresenterImpl(LoginView loginView) {
        this.loginView = loginView;
        loginInteractor = new LoginInteractorImpl();
    }

    @Override
    public void login() {
        if (loginView != null) {
            // Stored even when validation then fails, replacing values from an earlier attempt.
            password = loginView.getPassword();
            userName = loginView.getUserName();
            if (TextUtils.isEmpty(userName)) {
                loginView.onFail(TextViewUtils.getTextStr(R.string.input_account_please));
            } else {
                boolean isPhone = PatternUtils.isPhone(userName);
                if (!isPhone) {
                    loginView.onFail(TextViewUtils.getTextStr(R.string.input_correct_phone));
                } else if (TextUtils.isEmpty(password)) {
                    loginView.onFail(TextViewUtils.getTextStr(R.string.input_password_please));
                } else {
                    loginInteractor.login(userName, password, this);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        loginInteractor.onDestroy();
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        if (loginView != null) {
            // The view receives the credentials that were submitted along with the LoginResult.
            loginView.loginSuccess(userName, password, loginResult);
        }
    }

    @Override
    public void onFail(String fail) {
        if (loginView != null) {
            loginView.onFail(fail);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        if (loginView != null) {
            loginView.onError(throwable);
        }
    }
}
