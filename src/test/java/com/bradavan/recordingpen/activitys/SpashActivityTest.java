/*
 * Starts the app with and without a signed-in user and checks which screen launch lands on. With a
 * user, it also checks that the main screen shows a visible SetupFragment.
 */
package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.fragments.SetupFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1: the splash leads to the login screen, or to the main screen's device tab for a saved user.
 */
@RunWith(RobolectricTestRunner.class)
public class SpashActivityTest {

    @Test
    public void withoutSavedUserTheLoginScreenShows() {
        assertEquals(LoginActivity.class, AppHost.launch().getClass());
    }

    @Test
    public void withSavedUserTheDeviceTabShows() {
        AppHost.signIn();
        Activity main = AppHost.launch();
        assertEquals(MainActivity.class, main.getClass());
        boolean setupShown = false;
        for (Fragment fragment : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            // The manager can hold several fragments, and the flag turns true if any one of them
            // is a visible SetupFragment.
            setupShown |= fragment instanceof SetupFragment && fragment.isVisible();
        }
        assertTrue(setupShown);
    }
}
