/*
 * Robolectric tests of the player screen opened from a list row. Each test signs in, creates
 * recordings through the FileWritingRecorder shadow or saves finished Down rows, launches the app
 * through AppHost and taps a row with playRow. The @Before hook makes every shadowed MediaPlayer
 * report a 3000 ms length, so the total reads 0:03 and three seconds of looper time reach a file's
 * end. Assertions read the screen's TextViews, the resource behind the play button's drawable and
 * the latest toast, and the main looper is idled after each tap so posted work runs first.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.activitys.CombineActivityTest.click;
import static com.bradavan.recordingpen.activitys.CombineActivityTest.myRecordings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.recordingpen.utils.FileWritingRecorder;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.db.Voice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J24: a recorded or downloaded file plays with the others of its list: previous / next, progress, total time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileWritingRecorder.class)
public class MusicPlayActivityTest {

    @Before
    public void media() {
        // MediaInfo(3000, 0) gives every data source a 3000 ms duration and no preparation delay,
        // so prepare completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Clicks the row-th laid-out child, which is a view index and not an adapter position, then
     * takes the activity that click started and idles so the player's startup work has run before
     * the caller asserts.
     */
    private static Activity playRow(Activity list, int listId, int row) {
        click(((RecyclerView) list.findViewById(listId)).getChildAt(row));
        Activity play = AppHost.next();
        shadowOf(Looper.getMainLooper()).idle();
        return play;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(Activity play) {
        // getCreatedFromResId returns the resource the ImageView's drawable came from, which is
        // how the play and stop icons are told apart.
        return shadowOf(((ImageView) play.findViewById(R.id.iv_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void recordingPlaysWithTheOthersInItsList() {
        grantStorage();
        AppHost.signIn();
        // Two 3-second recordings; row 0 of the local list turns out to be a, so a is first in the
        // player's order and b follows it.
        Voice a = FileWritingRecorder.record(3);
        Voice b = FileWritingRecorder.record(3);
        Activity main = AppHost.launch();
        AppHost.startServices();
        Activity play = playRow(myRecordings(main), R.id.rv_local, 0);
        assertEquals(a.name, text(play, R.id.tv_filename));
        assertEquals("0:03", text(play, R.id.tv_all));
        assertEquals(R.mipmap.play_ic_stop, icon(play));
        // 1.2 s of playback shows as 0:01, so the progress text counts whole elapsed seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("0:01", text(play, R.id.tv_now));

        // Each tap on iv_play toggles pause and resume: the play icon while paused, the stop icon
        // while playing.
        click(play.findViewById(R.id.iv_play));
        assertEquals(R.mipmap.play_ic_play, icon(play));
        click(play.findViewById(R.id.iv_play));
        assertEquals(R.mipmap.play_ic_stop, icon(play));

        // On the first file, previous stays put and only shows the toast saying it is already the
        // first track.
        click(play.findViewById(R.id.iv_last));
        assertEquals("已经是第一首了", ShadowToast.getTextOfLatestToast());
        // the end of a file goes on to the next
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(b.name, text(play, R.id.tv_filename));
        // On the last file, next shows the already-last toast; previous then returns to a, so the
        // list order holds in both directions.
        click(play.findViewById(R.id.iv_next));
        assertEquals("已经是最后一首了", ShadowToast.getTextOfLatestToast());
        click(play.findViewById(R.id.iv_last));
        assertEquals(a.name, text(play, R.id.tv_filename));
    }

    @Test
    public void closedPlayerLetsGoOfTheService() {
        grantStorage();
        AppHost.signIn();
        FileWritingRecorder.record(1);
        Activity voices = myRecordings(AppHost.launch());
        AppHost.startServices();
        click(((RecyclerView) voices.findViewById(R.id.rv_local)).getChildAt(0));
        // The started intent is built into a controller so the test can drive pause, stop and
        // destroy itself.
        ActivityController<MusicPlayActivity> play = Robolectric.buildActivity(MusicPlayActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        play.pause().stop().destroy();
        // After destroy no service connection may remain bound on the application, so the player
        // has to unbind when it is torn down.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void downloadReopenedWhilePlayingShowsItsLength() {
        grantStorage();
        AppHost.signIn();
        downloaded("one.mp3");
        downloaded("two.mp3");
        Activity main = AppHost.launch();
        AppHost.startServices();
        // Opens the my tab, then the download list, then its finished tab, where row 1 is two.mp3.
        click(main.findViewById(R.id.rb_my));
        click(main.findViewById(R.id.iv_downlist));
        Activity downs = AppHost.next();
        click(downs.findViewById(R.id.tv_downed));
        Activity play = playRow(downs, R.id.rv_downed, 1);
        assertEquals("two.mp3", text(play, R.id.tv_filename));
        assertEquals("0:03", text(play, R.id.tv_all));
        // Back leaves the player while the service keeps playing two.mp3, so reopening the same
        // row finds that file already playing.
        click(play.findViewById(R.id.iv_back));

        // the service goes on with the same file: the total comes from the download's row
        play = playRow(downs, R.id.rv_downed, 1);
        assertEquals("0:03", text(play, R.id.tv_all));
        // Previous from two.mp3 reaches one.mp3, so the reopened player still has the whole
        // finished list.
        click(play.findViewById(R.id.iv_last));
        assertEquals("one.mp3", text(play, R.id.tv_filename));
    }

    /** A finished download as DownManager's callers keep it: the length known when it was queued. */
    private static void downloaded(String name) {
        // The row is saved twice: first with name, url and length only, then again with path,
        // finish flag and time, so it is an existing row when it is marked finished.
        Down down = new Down();
        down.name = name;
        // The url is the backend's endpoint plus a sounds path, and a length of 3 matches the 3000
        // ms the media provider reports.
        down.url = AppHost.backend().ossEndpoint() + "/sounds/1/2/" + name;
        down.length = 3;
        down.save();
        down.path = Environment.getExternalStorageDirectory() + "/mgtDownFile/" + name;
        down.isfinish = true;
        down.time = "2024-01-01 10:00:00";
        down.save();
    }

    @Test
    public void refusedStoragePlaysNothing() {
        // No storage grant in this test, so the player has to request READ_EXTERNAL_STORAGE.
        AppHost.signIn();
        FileWritingRecorder.record(1);
        Activity voices = myRecordings(AppHost.launch());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // With the rationale flag true, a denial is an ordinary refusal and yields the toast that
        // playback failed because storage access was refused.
        shadowOf(pm).setShouldShowRequestPermissionRationale(read, true);
        Activity play = playRow(voices, R.id.rv_local, 0);
        ShadowActivity.PermissionsRequest asked = shadowOf(play).getLastRequestedPermission();
        // Answers the activity's own request code and permissions with a denied result, as the
        // system dialog would.
        play.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertEquals("播放失败，读写权限拒绝了", ShadowToast.getTextOfLatestToast());

        // With the flag false after a denial, the screen treats it as "don't ask again" and points
        // the user to the app's settings.
        shadowOf(pm).setShouldShowRequestPermissionRationale(read, false);
        play = playRow(voices, R.id.rv_local, 0);
        asked = shadowOf(play).getLastRequestedPermission();
        play.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertEquals("设置了不再询问，请在设置-应用中打开", ShadowToast.getTextOfLatestToast());
    }
}
