package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J2: phone + password (its four checks, a wrong password), then the main screen and the OSS parameters.
 * J3: QQ, WeChat and Weibo through the sign-in stand-in; the platform's nickname reaches the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    static void login(Activity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.et_psd)).setText(password);
        click(login, R.id.btn_login);
    }

    @Test
    public void phoneLoginOpensTheMainScreenAndKeepsTheOssParams() {
        String phone = AppHost.newPhone();
        AppHost.register(phone);
        Activity login = AppHost.launch();
        String[][] checks = {{"", "x", "请输入手机号"}, {"1380013800", "x", "请输入正确的手机号"},
                {phone, "", "请输入密码"}, {phone, "12345", "请输入六位或以上的密码!"}};
        for (String[] check : checks) {
            login(login, check[0], check[1]);
            assertEquals(check[2], ShadowToast.getTextOfLatestToast());
        }
        login(login, phone, "wrong1");
        AppHost.waitFor(() -> "登录失败:密码错误".equals(ShadowToast.getTextOfLatestToast()));

        login(login, phone, AppHost.PASSWORD);
        AppHost.waitFor(() -> MyApplication.getInstance().oss != null);
        assertEquals(MainActivity.class, AppHost.next().getClass());
        assertTrue(login.isFinishing());
        assertEquals(phone, MyApplication.getInstance().getCurrentUser().phone);
        assertEquals(AppHost.backend().bucket(), MyApplication.getInstance().bucket);
    }

    @Test
    public void thirdPartyLoginSavesThePlatformNickname() {
        AppHost.backend();
        int[] buttons = {R.id.iv_login_qq, R.id.iv_login_weixin, R.id.iv_login_weibo};
        String[] names = {"QQ user", "Wechat user", "SinaWeibo user"};
        for (int i = 0; i < 3; i++) {
            MyApplication.getInstance().setCurrentUser(null);
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            click(login, buttons[i]);
            AppHost.waitFor(() -> MyApplication.getInstance().getCurrentUser() != null);
            assertEquals(MainActivity.class, AppHost.next().getClass());
            String name = names[i];
            User user = MyApplication.getInstance().getCurrentUser();
            assertEquals(name, User.getUserById(user.uid).nickname);
            AppHost.waitFor(() -> name.equals(nicknameOnServer()));
        }
    }

    private static String nicknameOnServer() {
        return ServiceGenerator.getRequestService().getInfo(ParamsHelper.getInfo()).toBlocking().single().getData()
                .getNickname();
    }
}
