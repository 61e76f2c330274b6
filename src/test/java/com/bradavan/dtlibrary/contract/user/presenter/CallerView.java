/*
 * One view object serving the login, register, forget-password and change-password interfaces:
 * three constructor strings answer the getters, and each callback appends a short event string
 * that tests consume in order with await or check whole with assertNone and assertOnly.
 */
package com.bradavan.dtlibrary.contract.user.presenter;

import static org.junit.Assert.assertEquals;

import com.bradavan.dtlibrary.result.LoginResult;
import com.bradavan.dtlibrary.views.user.ChangePwdView;
import com.bradavan.dtlibrary.views.user.ForgetView;
import com.bradavan.dtlibrary.views.user.LoginView;
import com.bradavan.dtlibrary.views.user.RegisterView;
import com.bradavan.recordingpen.AppHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A caller's view: its inputs, and what it was told. */
class CallerView implements LoginView, RegisterView, ForgetView, ChangePwdView {
    /**
     * Positional by interface: mFirst is the user name or old password, mSecond the password or
     * new password, mThird the captcha or confirmation.
     */
    private final String mFirst, mSecond;
    /**
     * Left non-final so a test can fill in the captcha after requesting it.
     */
    String mThird;
    /**
     * Entries are "fail: msg", "error: t" or one word per success; both captchaSuccess overloads
     * record "captcha".
     */
    private final List<String> mEvents = new ArrayList<>();

    CallerView(String first, String second, String third) {
        mFirst = first;
        mSecond = second;
        mThird = third;
    }

    void await(String event) {
        // Waits within AppHost.waitFor's limit for any event, then removes the oldest, so a fail
        // or error arriving first shows as the mismatched actual value.
        AppHost.waitFor(() -> !mEvents.isEmpty());
        assertEquals(event, mEvents.remove(0));
    }

    /** The view was told nothing yet. */
    void assertNone() {
        assertEquals(Collections.emptyList(), mEvents);
    }

    /** Nothing was sent: the view was told just this one message. */
    void assertOnly(int message) {
        // Compares the whole list, so an extra event or a different message fails.
        assertEquals(Collections.singletonList("fail: " + RuntimeEnvironment.getApplication().getString(message)), mEvents);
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
    @Override public void captchaSuccess() { mEvents.add("captcha"); }
    @Override public void resetSuccess() { mEvents.add("reset"); }
    @Override public void changePwdSuccess(String msg) { mEvents.add("change"); }
}
