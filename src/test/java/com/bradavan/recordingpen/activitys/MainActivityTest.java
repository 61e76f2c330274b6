/*
 * Exercises MainActivity under Robolectric after AppHost.signIn sets up a user. One test walks the
 * three tabs and checks that exactly the matching fragment shows, that the play service was
 * started, and that two back presses close both main and an opened settings activity and stop that
 * service. The other saves an expired token so the first server answer ends the session, and
 * expects a toast, a finished main screen and the login screen in its place.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.AppHost.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.fragments.*;
import com.bradavan.recordingpen.service.MediaPlayService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.util.Arrays;

/**
 * J10: the three tabs switch; back twice within a second finishes every activity and stops the play service.
 * J9: an answer with errcode 400006 (here the device tab's) ends the session and brings back the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void j10TabsSwitchAndBackTwiceExits() {
        AppHost.signIn();
        MainActivity main = (MainActivity) AppHost.launch();
        int[] tabs = {R.id.rb_music, R.id.rb_my, R.id.rb_setup};
        Class<?>[] shown = {MusicFragment.class, MyFragment.class, SetupFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(main, tabs[i]);
            // Only fragments of the three tab classes count, and exactly one of them may be
            // visible, matching the tab just clicked.
            int visible = 0;
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                if (fragment != null && Arrays.asList(shown).contains(fragment.getClass()) && fragment.isVisible()) {
                    assertEquals(shown[i], fragment.getClass());
                    visible++;
                }
            }
            assertEquals(1, visible);
        }
        // Launching the main screen starts MediaPlayService, seen as the next started service.
        assertEquals(MediaPlayService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Opening settings first shows that the exit finishes activities above main as well.
        click(main, R.id.rb_my);
        click(main, R.id.rl_set);
        Activity setting = AppHost.next();
        // The first press only warns with a toast and keeps main running.
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing() && setting.isFinishing());
        assertEquals(MediaPlayService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void j9ExpiredSessionBringsBackTheLoginScreen() {
        User user = AppHost.signIn();
        // Saved so the stored user carries the bad token into the requests main makes.
        user.token = "expired";
        user.save();
        Activity main = AppHost.launch();
        // the device tab's ad request is answered 400006
        AppHost.waitFor(() -> MyApplication.getInstance().getCurrentUser() == null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invaild_token),
                ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class, AppHost.next().getClass());
        // With no current user, a fresh launch goes to the login screen.
        assertEquals(LoginActivity.class, AppHost.launch().getClass());
    }
}
