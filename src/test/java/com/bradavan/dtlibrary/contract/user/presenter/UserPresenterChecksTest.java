/*
 * Within each test the order of cases fixes the order the presenter checks its fields, since an
 * input breaking two rules must report the one checked first. Every helper builds a fresh
 * CallerView and presenter, so no events carry over between cases.
 */
package com.bradavan.dtlibrary.contract.user.presenter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.dtlibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * J37: the presenters' input checks. A bad input gets exactly one message on the view and sends no
 * request (requests that reach the server are tested against the backend stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserPresenterChecksTest {

    private static final String PHONE = "13800138000";

    @Before
    public void setUp() {
        DtLibrary.init(RuntimeEnvironment.getApplication(), null);
        // a request that slips through fails at once instead of leaving the machine
        System.setProperty("recordingpen.base.url", "http://127.0.0.1:9/");
    }

    @Test
    public void loginChecksAccountPhoneAndPassword() {
        // A 10-digit number gets input_correct_phone here, where register and forget use
        // error_invalid_phone.
        assertLogin("", "123456", R.string.input_account_please);
        assertLogin("1380013800", "123456", R.string.input_correct_phone);
        assertLogin(PHONE, "", R.string.input_password_please);
    }

    @Test
    public void registerChecksPhoneThenPasswordThenCaptcha() {
        assertRegister("", "123456", "123456", R.string.please_input_phone);
        // An 11-digit number not starting with 1 is rejected, so length alone does not pass.
        assertRegister("23800138000", "123456", "123456", R.string.error_invalid_phone);
        // Both password and captcha empty report the password, so it is checked first.
        assertRegister(PHONE, "", "", R.string.input_password_please);
        // Five characters are too short and six pass; captchas of five and seven characters are
        // also rejected.
        assertRegister(PHONE, "12345", "", R.string.password_invalid_hint);
        assertRegister(PHONE, "123456", "", R.string.input_captcha_please);
        assertRegister(PHONE, "123456", "12345", R.string.error_invalid_captcha);

        // postCaptcha runs the phone checks alone, reading only the user name.
        CallerView view = new CallerView("", null, null);
        new RegisterPresenterImpl(view).postCaptcha();
        view.assertOnly(R.string.please_input_phone);
        view = new CallerView("abc", null, null);
        new RegisterPresenterImpl(view).postCaptcha();
        view.assertOnly(R.string.error_invalid_phone);
    }

    @Test
    public void forgetChecksPhoneThenCaptchaThenPassword() {
        // The same empty phone gets input_account_please here but please_input_phone in register.
        assertForget("", "123456", "123456", R.string.input_account_please);
        assertForget("138001380001", "123456", "123456", R.string.error_invalid_phone);
        // Captcha is checked before password here, the reverse of register: a too-short password
        // still reports the missing captcha.
        assertForget(PHONE, "12", "", R.string.input_captcha_please);
        assertForget(PHONE, "12", "1234567", R.string.error_invalid_captcha);
        assertForget(PHONE, "", "123456", R.string.input_password_please);
        assertForget(PHONE, "12345", "123456", R.string.password_invalid_hint);

        CallerView view = new CallerView("", null, null);
        new ForgetpwdPresenterImpl(view).postCaptcha();
        view.assertOnly(R.string.input_account_please);
        view = new CallerView("1380013800a", null, null);
        new ForgetpwdPresenterImpl(view).postCaptcha();
        view.assertOnly(R.string.error_invalid_phone);
    }

    @Test
    public void changePwdChecksFieldsAndConfirmation() {
        assertChangePwd("", "b", "b", R.string.pls_old_pwd);
        assertChangePwd("a", "", "", R.string.pls_new_pwd);
        assertChangePwd("a", "b", "", R.string.pls_confirm_pwd);
        // Fields filled but new and confirmation differing gives confirm_pwd, and the one-letter
        // values raise no other message first.
        assertChangePwd("a", "b", "c", R.string.confirm_pwd);
    }

    /**
     * assertOnly runs right after the call, so the message must reach the view before the method
     * returns.
     */
    private void assertLogin(String user, String password, int message) {
        CallerView view = new CallerView(user, password, null);
        new LoginPresenterImpl(view).login();
        view.assertOnly(message);
    }

    private void assertRegister(String user, String password, String captcha, int message) {
        CallerView view = new CallerView(user, password, captcha);
        new RegisterPresenterImpl(view).register();
        view.assertOnly(message);
    }

    private void assertForget(String user, String password, String captcha, int message) {
        CallerView view = new CallerView(user, password, captcha);
        new ForgetpwdPresenterImpl(view).forget();
        view.assertOnly(message);
    }

    private void assertChangePwd(String oldPwd, String newPwd, String confirmPwd, int message) {
        CallerView view = new CallerView(oldPwd, newPwd, confirmPwd);
        new ChangePwdImpl(view).changePwd();
        view.assertOnly(message);
    }
}
