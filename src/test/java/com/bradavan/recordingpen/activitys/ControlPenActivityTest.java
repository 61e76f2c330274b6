package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.activitys.PenScreens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.stub.PenStub;
import com.bradavan.recordingpen.views.SaveDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** J13 connect to a saved pen, J14 control it. */
@RunWith(RobolectricTestRunner.class)
public class ControlPenActivityTest {
    private PenStub mPen;

    @Before
    public void setUp() {
        mPen = PenStub.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mPen.powerOff();
    }

    @Test
    public void connectToASavedPen() {
        MainActivity main = PenScreens.main(mPen);
        ControlPenActivity control = PenScreens.connect(main);
        assertEquals(PenScreens.MAC, control.getIntent().getStringExtra("mac"));
        byte[] uid = MyApplication.getInstance().getCurrentUser().uid.getBytes(); // BleUtils.connect()
        AppHost.waitFor(() -> mPen.writes().stream().anyMatch(w -> Arrays.equals(uid, w)));
        click(main.findViewById(R.id.rb_my));
        click(main.findViewById(R.id.rb_setup));
        assertTrue(AppHost.texts(main).contains("BM1021-0001 | 在线"));
    }

    /** MainActivity's checks before connecting: Bluetooth refused, then location refused. */
    @Test
    public void bluetoothOrLocationRefused() {
        MainActivity main = PenScreens.main(mPen);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PenScreens.tapPen(main, Activity.RESULT_CANCELED);
        assertEquals("请打开蓝牙，否则连接设备", ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(fine);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
        PenScreens.tapPen(main, Activity.RESULT_OK);
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请打开位置权限，否则无法操作设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlThePen() {
        ControlPenActivity control = PenScreens.connect(PenScreens.main(mPen));
        // readStatus() is empty in the first commit: nothing asks, the pen reports by itself
        mPen.sendStatus();
        AppHost.waitFor(() -> icon(control, R.id.iv_stop) == R.mipmap.record_ic_stop_no
                && icon(control, R.id.iv_mp3) == R.mipmap.home_ic_music_sel);

        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record_sel);
        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record);
        assertEquals(PenStub.PAUSED, mPen.recordState());
        assertEquals("REC001.mp3", stopAndAnswer(control, R.id.tv_sure));
        AppHost.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("REC001.mp3"), mPen.files());

        click(control.findViewById(R.id.iv_wav));
        AppHost.waitFor(() -> icon(control, R.id.iv_wav) == R.mipmap.home_ic_score_sel);
        mPen.failNextReply();
        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> "录音操作失败".equals(ShadowToast.getTextOfLatestToast()));
        click(control.findViewById(R.id.iv_record));
        AppHost.waitFor(() -> icon(control, R.id.iv_record) == R.mipmap.record_ic_record_sel);
        assertEquals("REC002.wav", stopAndAnswer(control, R.id.tv_cancel));
        AppHost.waitFor(() -> Arrays.equals(new byte[]{0x55, 0x11, 1, 1}, last(mPen.writes())));
        assertEquals(1, mPen.files().size());

        click(control.findViewById(R.id.iv_disconnect));
        assertTrue(control.isFinishing());
        AppHost.waitFor(() -> !mPen.isConnected());
    }

    /** Stops the recording and answers the save dialog; returns the name it showed. */
    private static String stopAndAnswer(ControlPenActivity control, int button) {
        Dialog before = ShadowDialog.getLatestDialog();
        click(control.findViewById(R.id.iv_stop));
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog save = ShadowDialog.getLatestDialog();
        String name = ((TextView) save.findViewById(R.id.tv_name)).getText().toString();
        click(save.findViewById(button));
        return name;
    }

    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static byte[] last(List<byte[]> writes) {
        return writes.get(writes.size() - 1);
    }
}
