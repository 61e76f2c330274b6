package com.bradavan.dtlibrary.contract.user.presenter;

import static org.junit.Assert.*;

import android.app.Application;

import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.dtlibrary.UserInfo;
import com.bradavan.dtlibrary.result.LoginResult;
import com.bradavan.dtlibrary.views.user.*;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.stub.BackendStandIn;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * J37: each presenter's request against the backend stand-in, answering a caller's view. The caller signs with its
 * own app sign (DtLibrary.setAppInfo).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserPresenterRequestsTest {

    private BackendStandIn backend;
    private final String phone = AppHost.newPhone();

    @Before
    public void setUp() {
        backend = AppHost.backend();
        DtLibrary.init(RuntimeEnvironment.getApplication(), null);
        DtLibrary.setAppInfo("caller", "caller-key", "caller.sign", backend.baseUrl());
    }

    /** Registers phone with "secret1" through RegisterPresenterImpl: the captcha, then register. */
    private void register() {
        View view = new View(phone, "secret1", null);
        RegisterPresenterImpl presenter = new RegisterPresenterImpl(view);
        presenter.postCaptcha();
        view.await("captcha");
        view.mThird = backend.lastSmsCode(phone);
        presenter.register();
        view.await("register");
    }

    private void login(String password) {
        View view = new View(phone, password, null);
        new LoginPresenterImpl(view).login();
        view.await("login");
    }

    @Test
    public void registerSendsTheCaptchaThenRegisters() {
        register();
    }

    @Test
    public void loginKeepsTheUser() {
        register();
        login("secret1");
        assertNotNull(UserInfo.getInstance().getUserData().token);
    }

    @Test
    public void forgetResetsThePassword() {
        register();
        View view = new View(phone, "secret2", null);
        ForgetpwdPresenterImpl presenter = new ForgetpwdPresenterImpl(view);
        presenter.postCaptcha();
        view.await("captcha");
        view.mThird = backend.lastSmsCode(phone);
        presenter.forget();
        view.await("reset");
        login("secret2");
    }

    @Test
    public void changePwdChangesThePassword() {
        register();
        login("secret1");
        View view = new View("secret1", "secret3", "secret3");
        new ChangePwdImpl(view).changePwd();
        view.await("change");
        login("secret3");
    }

    /** A caller's view: its inputs, and what it was told. */
    private static class View implements LoginView, RegisterView, ForgetView, ChangePwdView {
        private final String mFirst, mSecond;
        String mThird;
        private final List<String> mEvents = new ArrayList<>();

        View(String first, String second, String third) {
            mFirst = first;
            mSecond = second;
            mThird = third;
        }

        void await(String event) {
            AppHost.waitFor(() -> !mEvents.isEmpty());
            assertEquals(event, mEvents.remove(0));
        }

        @Override public String getUserName() { return mFirst; }
        @Override public String getPassword() { return mSecond; }
        @Override public String getCaptcha() { return mThird; }
        @Override public String getOldPwd() { return mFirst; }
        @Override public String getNewPwd() { return mSecond; }
        @Override public String getConfirmPwd() { return mThird; }
        @Override public void onFail(String msg) { mEvents.add("fail: " + msg); }
        @Override public void onError(Throwable t) { mEvents.add("error: " + t); }
        @Override public void loginSuccess(String userName, String password, LoginResult result) { mEvents.add("login"); }
        @Override public void registerSuccess(String msg) { mEvents.add("register"); }
        @Override public void captchaSuccess(String msg) { mEvents.add("captcha"); }
        @Override public void captchasuccess() { mEvents.add("captcha"); }
        @Override public void resetsuccess() { mEvents.add("reset"); }
        @Override public void changePwdSuccess(String msg) { mEvents.add("change"); }
    }
}
