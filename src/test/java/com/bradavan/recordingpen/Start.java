package com.bradavan.recordingpen;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher under Robolectric with the backend stand-in and prints the screen that
 * shows after the splash. Run it with `mvn -B -q test -Dtest=Start` (it is not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        // launch() returns the activity shown once the splash has passed, so the printed name is
        // the screen after it.
        Activity screen = AppHost.launch();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println("Texts:  " + AppHost.texts(screen));
    }
}
