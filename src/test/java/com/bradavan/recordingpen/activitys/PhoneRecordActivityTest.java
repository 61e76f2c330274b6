/*
 * Records with the phone's microphone on the recording screen opened from the my tab, under the
 * FileWritingRecorder shadow, which the test steers through its static sNext and sAmplitude
 * fields. Time moves only when idle advances the main looper's clock, so the timer label is
 * checked after set numbers of seconds. The tests cover a full take with a pause that is saved and
 * then listed, leaving in the middle of a take, and denied permissions. The static helpers are
 * package-visible for other screen tests.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.utils.FileWritingRecorder.AMR;
import static com.bradavan.recordingpen.utils.FileWritingRecorder.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.utils.FileWritingRecorder;
import com.bradavan.recordingpen.views.DrawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * J25: from the my tab, record with the phone's microphone (start, pause, resume, stop) and keep the recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileWritingRecorder.class)
public class PhoneRecordActivityTest {

    /**
     * The first two tests grant these up front; the third leaves them ungranted so the screen has
     * to ask.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The main screen of a new signed-in user, on the my tab. */
    static Activity myTab() {
        AppHost.signIn();
        Activity main = AppHost.launch();
        click(main, R.id.rb_my);
        return main;
    }

    static void click(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    static void tap(View view) {
        view.performClick();
        // idle(0) runs what is already due on the main looper without moving the clock.
        idle(0);
    }

    /**
     * Advances the main looper's clock by whole seconds and runs every task due within that span.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Answers the permission request the screen made last. */
    static void deny(Activity activity) {
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Each requested permission gets PERMISSION_DENIED, and the answer uses the request's own
        // code so the screen can match it to its request.
        int[] denied = new int[ask.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, denied);
        idle(0);
    }

    @Test
    public void recordPauseResumeStopAndSave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        FileWritingRecorder.sNext = 1;
        // At this amplitude the wave view must show 0.4, which is checked below.
        FileWritingRecorder.sAmplitude = 6000;
        click(myTab(), R.id.iv_phone);
        Activity record = AppHost.next();
        TextView time = record.findViewById(R.id.tv_time);

        click(record, R.id.iv_record);
        // Two seconds of recording show as 00:00:02.
        idle(2);
        assertEquals("00:00:02", time.getText().toString());
        assertEquals(0.4f, ((DrawView) record.findViewById(R.id.drawview)).amplitude, 0.001f);
        // The second tap pauses, and the five idle seconds that follow must not count.
        click(record, R.id.iv_record);
        idle(5);
        click(record, R.id.iv_record);
        idle(1);
        // Resumed for one more second, the label reads 2 + 1 = 3 seconds; the paused 5 are left
        // out.
        assertEquals("00:00:03", time.getText().toString());
        click(record, R.id.iv_stop);
        assertEquals("录音完成!", ShadowToast.getTextOfLatestToast());
        // Stopping resets the timer label.
        assertEquals("00:00:00", time.getText().toString());

        Dialog save = ShadowDialog.getLatestDialog();
        String name = ((TextView) save.findViewById(R.id.tv_name)).getText().toString();
        save.findViewById(R.id.tv_sure).performClick();
        // The new recording comes first in the list and carries the name the save dialog offered.
        Voice voice = Voice.getVoiceList().get(0);
        assertEquals(name, voice.name);
        assertEquals(3, voice.length);
        // Both stretches land in one file: the AMR header once, then frame(1) and frame(2) in
        // order.
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(AMR);
        both.write(frame(1));
        both.write(frame(2));
        assertArrayEquals(both.toByteArray(), Files.readAllBytes(Paths.get(voice.path)));

        click(record, R.id.iv_list);
        assertTrue(AppHost.texts(AppHost.next()).contains(name));
    }

    @Test
    public void leavingMidRecordingKeepsTheRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        click(myTab(), R.id.iv_phone);
        Activity record = AppHost.next();
        click(record, R.id.iv_record);
        idle(2);
        click(record, R.id.tv_cancel);
        // The screen is destroyed without going through a save dialog, yet the two recorded
        // seconds still end up as a voice.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(record);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, Voice.getVoiceList().get(0).length);
    }

    @Test
    public void deniedPermissionsStopRecording() {
        click(myTab(), R.id.iv_phone);
        Activity record = AppHost.next();
        // The rationale flag for storage is set before the denial is answered.
        shadowOf(record.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        deny(record);
        // With permissions denied, tapping record only shows the refusal toast and stores no
        // voice.
        click(record, R.id.iv_record);
        assertEquals("录音或存储权限拒绝了", ShadowToast.getTextOfLatestToast());
        assertTrue(Voice.getVoiceList().isEmpty());
    }
}
