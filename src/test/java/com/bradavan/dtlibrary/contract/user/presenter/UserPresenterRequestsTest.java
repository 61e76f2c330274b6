/*
 * Runs each user presenter against the backend from AppHost.backend(), selected through
 * DtLibrary.setAppInfo, and awaits each outcome on a CallerView. Each test starts by registering a
 * fresh number; password changes are proven by logging in with the new password.
 */
package com.bradavan.dtlibrary.contract.user.presenter;

import static org.junit.Assert.*;

import android.app.Application;

import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.dtlibrary.UserInfo;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.stub.BackendStandIn;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * J37: each presenter's request against the backend stand-in, answering a caller's view. The caller signs with its
 * own app sign (DtLibrary.setAppInfo).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserPresenterRequestsTest {

    private BackendStandIn backend;
    /**
     * JUnit builds a new instance per test, so every test gets its own unused phone.
     */
    private final String phone = AppHost.newPhone();

    @Before
    public void setUp() {
        backend = AppHost.backend();
        DtLibrary.init(RuntimeEnvironment.getApplication(), null);
        DtLibrary.setAppInfo("caller", "caller-key", "caller.sign", backend.baseUrl());
    }

    /** Registers phone with "secret1" through RegisterPresenterImpl: the captcha, then register. */
    private void register() {
        CallerView view = new CallerView(phone, "secret1", null);
        RegisterPresenterImpl presenter = new RegisterPresenterImpl(view);
        presenter.postCaptcha();
        view.await("captcha");
        // getCaptcha reads mThird, so the code the backend recorded for this phone is placed there
        // before register().
        view.mThird = backend.lastSmsCode(phone);
        presenter.register();
        view.await("register");
    }

    private void login(String password) {
        CallerView view = new CallerView(phone, password, null);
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
        // The login leaves the token in the UserInfo singleton.
        assertNotNull(UserInfo.getInstance().getUserData().token);
    }

    @Test
    public void forgetResetsThePassword() {
        register();
        // A fresh view carrying the new password; its captcha is filled in once sent.
        CallerView view = new CallerView(phone, "secret2", null);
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
        // As a ChangePwdView the three fields are old, new and confirmation; it runs after a
        // login.
        CallerView view = new CallerView("secret1", "secret3", "secret3");
        new ChangePwdImpl(view).changePwd();
        view.assertNone(); // the request left the calling thread; the answer comes through the main looper
        view.await("change");
        login("secret3");
    }
}
