/*
 * Covers merging recordings and downloads on the merge screen. FileWritingRecorder shadows the
 * recorder, so record(n) writes a file of n seconds and saves a Voice for it. The helpers go to my
 * recordings, tick rows in choose mode and tap combine, then tap merge, confirm and wait until the
 * progress dialog is gone. The tests check that drag order decides the result's bytes, and check
 * the refusals and the failure toast. They also check that download lengths add up and that the
 * merge runs off the main thread while the sources stay until the result is named.
 */
package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradavan.recordingpen.utils.FileWritingRecorder;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Down;
import com.bradavan.recordingpen.db.Voice;
import com.bradavan.recordingpen.views.CombiningDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** J23: chosen recordings are ordered by drag, merged with progress and saved under a name. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileWritingRecorder.class)
public class CombineActivityTest {

    @Before
    public void storage() {
        // Granted before each test so the screens' storage permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void click(View view) {
        view.performClick();
        // Runs whatever the click posted to the main looper, so the next step sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main screen -> my tab -> my recordings. */
    static Activity myRecordings(Activity main) {
        click(main.findViewById(R.id.rb_my));
        click(main.findViewById(R.id.iv_noise));
        Activity voices = AppHost.next();
        // The list fills from posted work. idle lets that work run before rows are read by index.
        shadowOf(Looper.getMainLooper()).idle();
        return voices;
    }

    /** Choose mode, tick the given rows, merge. */
    private static void chooseAndMerge(Activity voices, int... rows) {
        click(voices.findViewById(R.id.tv_choose));
        RecyclerView list = voices.findViewById(R.id.rv_local);
        for (int row : rows) {
            // Rows are taken by child index, so the ticks follow the list's order on screen.
            click(list.getChildAt(row).findViewById(R.id.iv_sel));
        }
        click(voices.findViewById(R.id.rl_combine));
    }

    /** Taps merge, confirms it and waits for the merge to end. */
    private static void merge(Activity combine) {
        click(combine.findViewById(R.id.tv_combine));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        // The wait ends when the newest dialog is no longer the progress dialog (for example, the
        // naming dialog has opened) or when that dialog has closed.
        AppHost.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof CombiningDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 20, y, 0));
        // 600 ms after each event passes the long-press delay, so the first DOWN turns the gesture
        // into a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void draggedRecordingsMergeIntoOneSavedFile() throws Exception {
        AppHost.signIn();
        Voice a = FileWritingRecorder.record(2);
        Voice b = FileWritingRecorder.record(3);
        byte[] bytesA = Files.readAllBytes(new File(a.path).toPath());
        byte[] bytesB = Files.readAllBytes(new File(b.path).toPath());
        Activity main = AppHost.launch();
        chooseAndMerge(myRecordings(main), 0, 1);
        Activity combine = AppHost.next();
        shadowOf(Looper.getMainLooper()).idle();

        // long-press the first row and drag it below the second
        RecyclerView rows = combine.findViewById(R.id.rv_song);
        // The drag goes from half the first row down to twice its height in quarter-row steps,
        // which puts the first row below the second.
        int h = rows.getChildAt(0).getHeight();
        touch(rows, MotionEvent.ACTION_DOWN, h / 2);
        for (int y = h / 2; y <= h * 2; y += h / 4) {
            touch(rows, MotionEvent.ACTION_MOVE, y);
        }
        touch(rows, MotionEvent.ACTION_UP, h * 2);
        // b now comes first, so the merge takes b before a.
        assertEquals(b.name, ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        merge(combine);
        Dialog named = ShadowDialog.getLatestDialog();
        ((EditText) named.findViewById(R.id.et_name)).setText("mix");
        click(named.findViewById(R.id.tv_sure));

        // The progress dialog is second to last among the shown dialogs, because the naming dialog
        // opened after it.
        Dialog merging = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("正在合并文件 （2/2)", ((TextView) merging.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, ((ProgressBar) merging.findViewById(R.id.progressBar)).getProgress());
        assertTrue(combine.isFinishing());
        List<Voice> saved = Voice.getVoiceList();
        assertEquals(1, saved.size());
        Voice mix = saved.get(0);
        assertEquals("mix.amr", mix.name);
        // 5 is the sum of the 3-second and 2-second recordings.
        assertEquals(5, mix.length);
        // The expected file is all of b, then a without its leading FileWritingRecorder.AMR bytes,
        // so the result holds only one copy of them.
        assertArrayEquals(concat(bytesB, Arrays.copyOfRange(bytesA, FileWritingRecorder.AMR.length, bytesA.length)),
                Files.readAllBytes(new File(mix.path).toPath()));
        // The sources may be deleted after the save returns, so the test waits for both to
        // disappear.
        AppHost.waitFor(() -> !new File(a.path).exists() && !new File(b.path).exists());
        assertTrue(AppHost.texts(myRecordings(main)).contains("mix.amr | " + mix.time + " | 0:05"));
    }

    @Test
    public void mergeNeedsTwoFilesAndFailsWithoutTheirSound() {
        AppHost.signIn();
        Voice a = FileWritingRecorder.record(1);
        Voice b = FileWritingRecorder.record(1);
        Activity voices = myRecordings(AppHost.launch());
        // With only one row ticked, combine is refused.
        chooseAndMerge(voices, 0);
        assertEquals("请选择至少两个文件", ShadowToast.getTextOfLatestToast());

        click(((RecyclerView) voices.findViewById(R.id.rv_local)).getChildAt(1).findViewById(R.id.iv_sel));
        click(voices.findViewById(R.id.rl_combine));
        Activity combine = AppHost.next();
        // Both files are removed before merging, so the merge fails. The screen stays open and
        // both Voice rows remain.
        new File(a.path).delete();
        new File(b.path).delete();
        merge(combine);
        assertEquals("合并失败", ShadowToast.getTextOfLatestToast());
        assertFalse(combine.isFinishing());
        assertEquals(2, Voice.getVoiceList().size());
    }

    @Test
    public void downloadsMergeWithTheirLengths() throws Exception {
        AppHost.signIn();
        for (String name : new String[] {"a.mp3", "b.mp3"}) { // finished downloads, as the cloud player keeps them
            Down down = new Down();
            down.name = name;
            // Each file holds only its own name. The saved length of 3 is what the screen shows as
            // 0:03, and the merged length is 3 + 3 = 6.
            down.path = Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(), name.getBytes()).toString();
            down.length = 3;
            down.isfinish = true;
            down.save();
        }
        Activity main = AppHost.launch();
        click(main.findViewById(R.id.rb_my));
        click(main.findViewById(R.id.iv_downlist));
        Activity downs = AppHost.next();
        click(downs.findViewById(R.id.tv_downed));
        click(downs.findViewById(R.id.tv_choose));
        RecyclerView downed = downs.findViewById(R.id.rv_downed);
        click(CloudFilesTest.row(downed, "a.mp3").findViewById(R.id.iv_sel));
        click(CloudFilesTest.row(downed, "b.mp3").findViewById(R.id.iv_sel));
        click(downs.findViewById(R.id.rl_combine));
        Activity combine = AppHost.next();
        assertTrue(AppHost.texts(combine).contains("a.mp3 | 0:03 | b.mp3 | 0:03"));
        merge(combine);
        // Confirms the naming dialog with whatever name it offers.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        assertEquals(6, Down.getDownedList().get(0).length);
    }

    @Test
    public void theMergeLeavesTheMainThreadFreeAndTheSourcesStayUntilNamed() throws Exception {
        AppHost.signIn();
        FileWritingRecorder.record(1);
        FileWritingRecorder.record(1);
        chooseAndMerge(myRecordings(AppHost.launch()), 0, 1);
        Activity combine = AppHost.next();
        // Schedulers.from(io::add) queues each io task in the list instead of running it, so the
        // merge waits until the test starts it.
        List<Runnable> io = new ArrayList<>(); // the io scheduler's work, run below on a thread of the test's own
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.from(io::add));
        try {
            click(combine.findViewById(R.id.tv_combine));
            click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        } finally {
            // Reset in finally, so the hook is removed even if a click throws.
            RxJavaHooks.reset();
        }
        Dialog merging = ShadowDialog.getLatestDialog();
        assertTrue(merging instanceof CombiningDialog);
        TextView title = merging.findViewById(R.id.tv_title);
        // 0/2 shows the dialog opened before any merge work ran.
        assertEquals("正在合并文件 （0/2)", title.getText().toString());
        // Runs the queued task on a separate thread and joins it. idle then delivers the progress
        // the task posted to the main thread.
        Thread worker = new Thread(io.get(0));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在合并文件 （2/2)", title.getText().toString());

        // the naming dialog is open when the screen goes (say, rebuilt on rotation): both recordings stay
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(combine);
        // Destroying the screen deletes nothing, so both recordings remain.
        assertEquals(2, Voice.getVoiceList().size());
    }

    private static byte[] concat(byte[] x, byte[] y) {
        // copyOf pads x with zeros up to the combined length, and arraycopy fills that tail with
        // y.
        byte[] all = Arrays.copyOf(x, x.length + y.length);
        System.arraycopy(y, 0, all, x.length, y.length);
        return all;
    }
}
