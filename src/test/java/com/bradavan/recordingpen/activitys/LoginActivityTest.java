/*
 * Drives the login screen under Robolectric through phone login, QQ/WeChat/Weibo login,
 * registration with an SMS code and password reset. Outcomes are read from the latest toast, from
 * the current user held by MyApplication and from the class of the next activity. The static
 * helpers are the shared steps: login fills both fields and clicks, toast waits until the latest
 * toast matches, and mainOpens waits for a signed-in user before checking that MainActivity
 * follows. Server-side values such as the bucket and the last SMS code come from
 * AppHost.backend().
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.AppHost.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.*;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.retrofit.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.time.Duration;

/**
 * From the login screen: J2 phone + password, J3 QQ / WeChat / Weibo, J4 register, J5 reset a forgotten password.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits instead of asserting at once, since the toast may follow an asynchronous answer; only
     * the latest toast is compared, so an identical earlier toast would satisfy it immediately,
     * which is why consecutive expected texts here differ.
     */
    public static void toast(String text) {
        AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void login(Activity login, String phone, String password) {
        type(login, R.id.et_phone, phone);
        type(login, R.id.et_psd, password);
        click(login, R.id.btn_login);
    }

    /**
     * The user check comes first so AppHost.next() is only taken once login has completed; the
     * MainActivity is returned for callers that go on using it.
     */
    static Activity mainOpens() {
        AppHost.waitFor(() -> MyApplication.getInstance().getCurrentUser() != null);
        Activity main = AppHost.next();
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    @Test
    public void j2PhoneLoginKeepsTheOssParams() {
        String phone = AppHost.newPhone();
        AppHost.register(phone);
        Activity login = AppHost.launch();
        // Each row is phone, password and expected toast: empty phone, a 10-digit phone, empty
        // password, a 5-character password, then a wrong password, so every rejection is seen
        // before the good login.
        String[][] checks = {{"", "x", "请输入手机号"}, {"1380013800", "x", "请输入正确的手机号"}, {phone, "", "请输入密码"},
                {phone, "12345", "请输入六位或以上的密码!"}, {phone, "wrong1", "登录失败:密码错误"}};
        for (String[] check : checks) {
            login(login, check[0], check[1]);
            toast(check[2]);
        }
        login(login, phone, AppHost.PASSWORD);
        mainOpens();
        // A successful login finishes the login screen rather than leaving it underneath.
        assertTrue(login.isFinishing());
        assertEquals(phone, MyApplication.getInstance().getCurrentUser().phone);
        // The OSS client is filled in after login, so it is awaited, and its bucket must equal the
        // backend's.
        AppHost.waitFor(() -> MyApplication.getInstance().oss != null);
        assertEquals(AppHost.backend().bucket(), MyApplication.getInstance().bucket);
    }

    @Test
    public void j3ThirdPartyLoginSavesTheNickname() {
        AppHost.backend();
        int[] buttons = {R.id.iv_login_qq, R.id.iv_login_weixin, R.id.iv_login_weibo};
        String[] names = {"QQ user", "Wechat user", "SinaWeibo user"};
        for (int i = 0; i < 3; i++) {
            // Cleared each round, or mainOpens would accept the previous round's user straight
            // away.
            MyApplication.getInstance().setCurrentUser(null);
            // A fresh LoginActivity each round, since the previous one hands off to MainActivity.
            click(Robolectric.buildActivity(LoginActivity.class).setup().get(), buttons[i]);
            mainOpens();
            String name = names[i];
            assertEquals(name, User.getUserById(MyApplication.getInstance().getCurrentUser().uid).nickname);
            // The nickname must also come back from the server's info call, retried until it
            // matches.
            AppHost.waitFor(() -> name.equals(ServiceGenerator.getRequestService().getInfo(ParamsHelper.getInfo())
                    .toBlocking().single().getData().getNickname()));
        }
    }

    @Test
    public void j4RegisterWithTheSmsCode() {
        click(AppHost.launch(), R.id.tv_register);
        Activity register = AppHost.next();
        String phone = AppHost.newPhone();
        TextView verify = register.findViewById(R.id.tv_verify);
        type(register, R.id.et_phone, phone);
        click(register, R.id.tv_verify);
        toast("验证码获取成功");
        // The countdown starts at 60 seconds once the code is sent.
        assertEquals("60s后重试", verify.getText().toString());
        // a second at a time (the dialog's animation frames may add a little to the clock)
        for (int s = 0; s < 65 && !verify.isEnabled(); s++) {
            // Accepts 0 to 69 seconds; the 65-step bound gives room past 60 ticks before the
            // button must be enabled again.
            assertTrue(verify.getText().toString().matches("[1-6]?[0-9]s后重试"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("获取验证码", verify.getText().toString());

        type(register, R.id.et_psd, AppHost.PASSWORD);
        // "0" is a code the backend rejects, shown by the expected failure toast.
        type(register, R.id.et_verify, "0");
        click(register, R.id.btn_register);
        toast("注册失败:验证码错误");
        // The backend's last code for this phone makes the second attempt succeed.
        type(register, R.id.et_verify, AppHost.backend().lastSmsCode(phone));
        click(register, R.id.btn_register);
        mainOpens();
        assertEquals(phone, MyApplication.getInstance().getCurrentUser().phone);
    }

    @Test
    public void j5ResetTheForgottenPassword() {
        String phone = AppHost.newPhone();
        AppHost.register(phone);
        Activity login = AppHost.launch();
        click(login, R.id.tv_forgetnum);
        Activity forget = AppHost.next();
        type(forget, R.id.et_phone, phone);
        click(forget, R.id.tv_verify);
        toast("验证码获取成功");
        type(forget, R.id.et_verify, AppHost.backend().lastSmsCode(phone));
        type(forget, R.id.et_psd, "newpass");
        click(forget, R.id.btn_update);
        toast("重置成功");
        assertTrue(forget.isFinishing());
        // The old password is now refused, proving the reset reached the server.
        login(login, phone, AppHost.PASSWORD);
        toast("登录失败:密码错误");
        login(login, phone, "newpass");
        mainOpens();
    }
}
