/*
 * Tests the pen screens against the PenStub that the Pen rule provides. PenScreens opens the main
 * screen, connects or refuses, and reads back what the app wrote to the pen. The pen's replies
 * come later than the taps, so each step waits for a toast, a text or an icon's resource id.
 * failNextReply() makes the next command fail once, which lets a test check the error path and
 * then a retry. Some changes come only when the pen reports by itself through sendStatus,
 * sendFileList, sendCapacity or press.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.activitys.PenScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.stub.PenStub;
import com.bradavan.recordingpen.views.DrawView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** J13 connect to a saved pen, J14 control it, J15 its settings and Wi-Fi, J16 its files, as far as BleUtils' frames go. */
@RunWith(RobolectricTestRunner.class)
public class ControlPenActivityTest {
    @Rule
    public final PenScreens.Pen mPen = new PenScreens.Pen();

    @Test
    public void connectToASavedPen() {
        MainActivity main = PenScreens.main(mPen.stub);
        ControlPenActivity control = PenScreens.connect(main);
        // The control screen opens for the saved pen's MAC.
        assertEquals(PenScreens.MAC, control.getIntent().getStringExtra("mac"));
        // Connecting writes the signed-in user's uid to the pen, and wrote() checks that the pen
        // received those bytes.
        byte[] uid = MyApplication.getInstance().getCurrentUser().uid.getBytes(); // BleUtils.connect()
        AppHost.waitFor(() -> PenScreens.wrote(mPen.stub, uid));
        click(main.findViewById(R.id.rb_my));
        // The setup tab's device list then shows the pen as online.
        click(main.findViewById(R.id.rb_setup));
        assertTrue(AppHost.texts(main).contains("BM1021-0001 | 在线"));
    }

    @Test
    public void bluetoothOrLocationRefused() {
        MainActivity main = PenScreens.main(mPen.stub);
        assertEquals("请打开蓝牙，否则连接设备 / 请打开位置权限，否则无法操作设备",
                PenScreens.refuse(main, PenScreens.row(main)));
    }

    @Test
    public void controlThePen() {
        PenStub pen = mPen.stub;
        ControlPenActivity control = PenScreens.connect(PenScreens.main(pen));
        pen.sendStatus(); // readStatus() is empty in the first commit: the pen reports by itself
        // The mp3 icon turning selected shows the status report was applied.
        AppHost.waitFor(() -> icon(control, R.id.iv_mp3) == R.mipmap.home_ic_music_sel);

        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record_sel);
        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record);
        // The first tap started recording and the second paused it. The pen's own state agrees.
        assertEquals(PenStub.PAUSED, pen.recordState());
        // Confirming the save dialog keeps the file, named REC001.mp3 in mp3 mode.
        assertEquals("REC001.mp3", stopAndAnswer(control, R.id.tv_sure));
        AppHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("REC001.mp3"), pen.files());

        click(control.findViewById(R.id.iv_wav));
        AppHost.waitFor(() -> icon(control, R.id.iv_wav) == R.mipmap.home_ic_score_sel);
        // The failed start shows a toast and leaves the icon unchanged, so the next tap starts
        // recording for real.
        pen.failNextReply();
        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> "录音操作失败".equals(ShadowToast.getTextOfLatestToast()));
        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record_sel);
        // Cancelling the save dialog sends the frame compared below, and the pen's file count
        // stays at 1.
        assertEquals("REC002.wav", stopAndAnswer(control, R.id.tv_cancel));
        AppHost.waitFor(() -> Arrays.equals(new byte[]{0x55, 0x11, 1, 1}, PenScreens.lastWrite(pen)));
        assertEquals(1, pen.files().size());

        click(control.findViewById(R.id.iv_disconnect));
        // Disconnect finishes the screen at once. The pen drops the link later, so the test waits
        // for it.
        assertTrue(control.isFinishing());
        AppHost.waitFor(() -> !pen.isConnected());
    }

    @Test
    public void giveThePenAWifi() {
        PenStub pen = mPen.stub;
        ControlPenActivity control = PenScreens.connect(PenScreens.main(pen));
        click(control.findViewById(R.id.iv_more));
        Activity setting = AppHost.next();
        assertEquals("0M/0M", text(setting, R.id.tv_capital)); // queryCapital() is empty: no capacity comes
        click(setting.findViewById(R.id.ll_setwifi));
        PenWifiActivity wifi = (PenWifiActivity) AppHost.next();
        EditText name = (EditText) wifi.findViewById(R.id.et_wifiname);
        EditText psd = (EditText) wifi.findViewById(R.id.et_wifipsd);
        // An empty name is refused, and so is a 7-character password. An 8-character password is
        // accepted.
        name.setText("");
        click(wifi.findViewById(R.id.btn_commit));
        assertEquals("请输入wifi名称", ShadowToast.getTextOfLatestToast());
        name.setText("HomeNet");
        psd.setText("1234567");
        click(wifi.findViewById(R.id.btn_commit));
        assertEquals("请输入8位或以上的wifi密码", ShadowToast.getTextOfLatestToast());
        psd.setText("12345678");
        // The first valid commit fails once and shows the retry toast, and the commit after it
        // goes through.
        pen.failNextReply();
        click(wifi.findViewById(R.id.btn_commit));
        AppHost.waitFor(() -> "连接失败，请重试!".equals(ShadowToast.getTextOfLatestToast()));

        click(wifi.findViewById(R.id.btn_commit));
        // name, then password; configWifiType() is empty: the pen gets nothing to answer and the dialog stays
        AppHost.waitFor(() -> "12345678".equals(pen.wifiPassword()) && PenScreens.lastWrite(pen).length == 0);
        assertEquals("HomeNet", pen.wifiName());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        pen.sendStatus(); // the pen reports its network by itself (readStatus() is empty)
        AppHost.waitFor(() -> AppHost.texts(control).contains("WIFI在线"));
        click(control.findViewById(R.id.iv_more));
        // The settings screen shows the Wi-Fi name the pen reported.
        assertEquals("HomeNet", text(AppHost.next(), R.id.tv_wifiname));
    }

    @Test
    public void filesOnThePen() {
        PenStub pen = mPen.stub;
        // Sizes 0x25 (37) and 0x1A (26) are shown as 37.0KB and 26.0KB.
        pen.addFile("A001.mp3", 0x25);
        pen.addFile("A002.mp3", 0x1A);
        ControlPenActivity control = PenScreens.connect(PenScreens.main(pen));
        click(control.findViewById(R.id.iv_list));
        RecordFileActivity files = (RecordFileActivity) AppHost.next();
        RecyclerView list = (RecyclerView) files.findViewById(R.id.rv_file);
        TextView label = (TextView) files.findViewById(R.id.tv_name);
        // getFilePage() is empty: nothing asks, the pen sends its list by itself
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pen.sendFileList();
        AppHost.waitFor(() -> list.getChildCount() == 2);
        assertTrue(AppHost.texts(files).contains("A001.mp3 | 37.0KB | 上传 | A002.mp3 | 26.0KB"));
        assertEquals("A001.mp3", label.getText().toString());

        // Next moves the label from the first file to the second.
        click(files.findViewById(R.id.iv_next));
        AppHost.waitFor(() -> label.getText().toString().equals("A002.mp3"));

        pen.failNextReply();
        // The first delete fails and shows a toast. The second removes A001 from the pen.
        delete(list);
        AppHost.waitFor(() -> "删除失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        delete(list);
        AppHost.waitFor(() -> "文件已从该设备中删除".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("A002.mp3"), pen.files());
        // The list changes only when the pen sends it again.
        pen.sendFileList();
        AppHost.waitFor(() -> list.getChildCount() == 1);

        // uploadFile() is the bare name: the pen has no frame to answer, so no upload reply comes
        click(list.getChildAt(0).findViewById(R.id.btn_upload));
        // The toast appears as soon as the tap happens, before the name is written to the pen.
        assertEquals("已加入上传队列", ShadowToast.getTextOfLatestToast());
        AppHost.waitFor(() -> PenScreens.wrote(pen, "A002.mp3".getBytes()));
    }

    @Test
    public void recordingOnThePensButtons() {
        PenStub pen = mPen.stub;
        ControlPenActivity control = PenScreens.connect(PenScreens.main(pen));
        DrawView wave = (DrawView) control.findViewById(R.id.drawview);
        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record_sel);
        // While the pen is paused, a second of looper time leaves the wave's phase where it was.
        pen.press(PenStub.PAUSED); // paused on the pen: the wave stands still
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record);
        float phase = wave.phase;
        idle();
        // The phase is compared exactly (delta 0), so any movement fails the test.
        assertEquals(phase, wave.phase, 0f);
        pen.press(PenStub.RECORDING); // resumed on the pen: it moves again
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record_sel);
        phase = wave.phase;
        idle();
        assertNotEquals(phase, wave.phase, 0f);
        pen.press(PenStub.STOPPED); // stopped on the pen: flat and still
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record);
        phase = wave.phase;
        idle();
        // Once stopped, the phase holds and the amplitude is 0.
        assertEquals(phase + " / 0.0", wave.phase + " / " + wave.amplitude);

        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record_sel);
        click(control.findViewById(R.id.iv_disconnect)); // the closed screen's loops end with it
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(control);
        phase = wave.phase;
        idle();
        // After destroy, a second of looper time does not move the phase, even though recording
        // was on.
        assertEquals(phase, wave.phase, 0f);
    }

    @Test
    public void sizesWithZeroDigits() {
        PenStub pen = mPen.stub;
        pen.addFile("A001.mp3", 0); // an empty recording
        pen.addFile("A002.mp3", 0x102);
        ControlPenActivity control = PenScreens.connect(PenScreens.main(pen));
        pen.sendCapacity(0x1A0C, 0); // a freshly emptied pen; then its status, to know the capacity came
        pen.sendStatus();
        AppHost.waitFor(() -> icon(control, R.id.iv_mp3) == R.mipmap.home_ic_music_sel);
        click(control.findViewById(R.id.iv_more));
        // The values 0 and 0x1A0C (6668) are shown as 0M/6668M.
        assertEquals("0M/6668M", text(AppHost.next(), R.id.tv_capital));

        click(control.findViewById(R.id.iv_list));
        RecordFileActivity files = (RecordFileActivity) AppHost.next();
        RecyclerView list = (RecyclerView) files.findViewById(R.id.rv_file);
        pen.sendFileList();
        AppHost.waitFor(() -> list.getChildCount() == 2);
        // The empty file shows 0.0KB, and 0x102 (258) shows 258.0KB.
        assertTrue(AppHost.texts(files).contains("A001.mp3 | 0.0KB | 上传 | A002.mp3 | 258.0KB"));
        delete(list); // the list empties until the pen sends it again
        AppHost.waitFor(() -> "文件已从该设备中删除".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.waitFor(() -> list.getChildCount() == 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The first row's menu: delete. */
    private static void delete(RecyclerView list) {
        // Tapping a row opens a popup window, and the test clicks its delete item.
        click(list.getChildAt(0));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(popup.findViewById(R.id.tv_delete));
    }

    /** Stops the recording and answers the save dialog; returns the name it showed. */
    private static String stopAndAnswer(ControlPenActivity control, int button) {
        // Remembers the latest dialog so the wait can tell when the save dialog replaces it.
        Dialog before = ShadowDialog.getLatestDialog();
        click(control.findViewById(R.id.iv_stop));
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog save = ShadowDialog.getLatestDialog();
        String name = ((TextView) save.findViewById(R.id.tv_name)).getText().toString();
        click(save.findViewById(button));
        return name;
    }

    private static int icon(Activity activity, int id) {
        // getCreatedFromResId gives the resource the drawable came from, so the tests compare
        // icons by resource id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
