/*
 * Drives the my tab of the main screen for a signed-in user. Before the tab opens, each test
 * prepares the server state through the same request service the app uses, so the tab has to show
 * what the server returns: a nickname, an uploaded avatar or collected files. Each test then
 * follows one path from the tab: every entry to its screen, settings to the password change, the
 * about page, and the collection list with its paging and reload. Glide is torn down after each
 * test, since the avatar is loaded through it.
 */
package com.bradavan.recordingpen.fragments;

import static com.bradavan.recordingpen.AppHost.click;
import static com.bradavan.recordingpen.activitys.LoginActivityTest.toast;
import static com.bradavan.recordingpen.activitys.LoginActivityTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.*;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.activitys.*;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.retrofit.*;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import okhttp3.*;

/**
 * The my tab: J8 name, avatar and entries; J6 settings -> change password; J27 about.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    @After
    public void resetGlide() {
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    private static Activity myTab() {
        Activity main = AppHost.launch();
        click(main, R.id.rb_my);
        return main;
    }

    @Test
    public void j8NameAvatarAndEntries() throws Exception {
        AppHost.signIn();
        AccessRequestService service = ServiceGenerator.getRequestService();
        // Only the nickname is set, and the other four fields go as null.
        service.setUserInfo(ParamsHelper.setUserInfo("Pen owner", null, null, null, null)).toBlocking().single();
        // uploadFile takes the getInfo parameters as multipart text parts beside the image part.
        Map<String, RequestBody> parts = new HashMap<>();
        for (Map.Entry<String, String> e : ParamsHelper.getInfo().entrySet()) {
            parts.put(e.getKey(), RequestBody.create(MediaType.parse("multipart/form-data"), e.getValue()));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small valid PNG is encoded here to be uploaded as the avatar.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        service.uploadFile(parts, MultipartBody.Part.createFormData("image", "a.png",
                RequestBody.create(MediaType.parse("image/jpeg"), png.toByteArray()))).toBlocking().single();

        Activity main = myTab();
        ImageView icon = main.findViewById(R.id.iv_icon);
        AppHost.waitFor(() -> icon.getDrawable() instanceof GlideDrawable);
        assertEquals("Pen owner", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        // The stored current user picks up the avatar as an http URL.
        assertTrue(User.getCurrentUser().avatar.startsWith("http"));
        // entries and screens are parallel arrays: tapping entries[i] must start screens[i], so
        // both change together.
        int[] entries = {R.id.iv_icon, R.id.rl_friends, R.id.rl_collect, R.id.rl_set, R.id.rl_about, R.id.iv_noise,
                R.id.iv_downlist, R.id.iv_phone};
        Class<?>[] screens = {PersonInfoActivity.class, FriendOrGroupActivity.class, CollectActivity.class,
                SettingActivity.class, AboutUsActivity.class, MyVoiceActivity.class, DownListActivity.class,
                PhoneRecordActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            assertEquals(screens[i], AppHost.next().getClass());
        }
        // The shop entry is not open yet and only shows a toast.
        click(main, R.id.rl_shop);
        toast("该功能暂未开放");
    }

    @Test
    public void j6ChangeThePasswordFromTheSettings() {
        User user = AppHost.signIn();
        click(myTab(), R.id.rl_set);
        click(AppHost.next(), R.id.rl_update_psd);
        Activity update = AppHost.next();
        type(update, R.id.et_oldpsd, "wrong1");
        type(update, R.id.et_newpsd, "newpass");
        type(update, R.id.et_againpsd, "newpass");
        // The server refuses the wrong old password, and the screen shows this toast.
        click(update, R.id.btn_update);
        toast("修改密码失败:原密码错误");
        // Only the old password is retyped; the two new fields keep the text from the first try.
        type(update, R.id.et_oldpsd, AppHost.PASSWORD);
        click(update, R.id.btn_update);
        toast("修改密码成功");
        assertTrue(update.isFinishing());
        // An errcode of 0 from a login with the new password shows that the change reached the
        // server.
        assertEquals(0, ServiceGenerator.getRequestService().login(ParamsHelper.login(user.phone, "newpass"))
                .toBlocking().single().getErrcode());
    }

    @Test
    public void j27AboutShowsTheBundledPage() throws Exception {
        AppHost.signIn();
        click(myTab(), R.id.rl_about);
        Activity about = AppHost.next();
        // The about screen loads a page bundled in the app's assets, not a remote one.
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.wv)).getLastLoadedUrl());
        try (InputStream in = about.getAssets().open("about.html")) {
            // The \A delimiter makes the scanner's single token the whole asset.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("录音笔"));
        }
    }

    @Test
    public void collectionReloadsFromPage1AndPagesOn() {
        AppHost.signIn();
        String album = AppHost.albumId("未分类");
        AppHost.upload(album, "first.amr", 100);
        collectAll(album);
        click(myTab(), R.id.rl_collect);
        Activity collect = AppHost.next();
        android.support.v7.widget.RecyclerView list = collect.findViewById(R.id.rv_collect);
        // one short page, so page 2 is asked for at once and is empty
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Together with the first file this makes twelve: one full page of ten and two more.
        for (int i = 0; i < 11; i++) {
            AppHost.upload(album, "s" + i + ".amr", 100);
        }
        // collectAll goes over pages 1 and 2 of the album's files again.
        collectAll(album);
        MusicFragmentTest.idle();
        // resume() calls onResume by hand, and that is where the list restarts from page 1.
        MusicFragmentTest.resume(collect);
        // the old rows go at once, before the reload answers
        assertNull(list.findViewHolderForAdapterPosition(0));
        // The reload brings back only page 1, which holds ten of the twelve.
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Scrolling to the last of the ten rows brings in page 2, for 12 in all.
        list.scrollToPosition(9);
        AppHost.waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    /** Collects every file of the album (up to two pages). */
    private static void collectAll(String album) {
        AccessRequestService service = ServiceGenerator.getRequestService();
        // Two pages are enough for the twelve files the collection test uploads at most.
        for (int page = 1; page <= 2; page++) {
            for (var f : service.getFileList(ParamsHelper.getFileList(album, page)).toBlocking().single().getData()) {
                service.collect(ParamsHelper.collect(f.getId(), "1")).toBlocking().single();
            }
        }
    }
}
