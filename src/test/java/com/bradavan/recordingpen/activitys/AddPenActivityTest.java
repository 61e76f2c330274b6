package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bradavan.recordingpen.activitys.PenScreens.click;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Device;
import com.bradavan.recordingpen.stub.PenStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J11: from the device tab, the pen card, Bluetooth, location and GPS, a 5 s scan, then the pen is added. */
@RunWith(RobolectricTestRunner.class)
public class AddPenActivityTest {
    private static final String MAC = "00:1A:7D:DA:71:21";
    private PenStub mPen;
    private Activity mSetup;

    @Before
    public void setUp() {
        AppHost.signIn();
        mPen = PenStub.install(RuntimeEnvironment.getApplication());
        Activity main = AppHost.launch();
        click(main.findViewById(R.id.tv_add));
        mSetup = AppHost.next();
    }

    @After
    public void tearDown() {
        mPen.powerOff();
    }

    @Test
    public void addAPen() {
        mPen.powerOn("BM1021-0001", MAC);
        LocationManager lm = (LocationManager) mSetup.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tapPenCard(Activity.RESULT_OK);
        MaterialDialog gps = (MaterialDialog) ShadowDialog.getLatestDialog();
        click(gps.getActionButton(DialogAction.POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tapPenCard(Activity.RESULT_OK);
        AddPenActivity add = (AddPenActivity) AppHost.next();
        RecyclerView list = (RecyclerView) add.findViewById(R.id.rv_pen);
        AppHost.waitFor(() -> list.getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppHost.texts(add).contains("已搜索到的设备 | BM1021-0001 | 连接"));

        click(list.getChildAt(0).findViewById(R.id.btn_connect));
        assertEquals(-1, Device.getDeviceByMac(MAC).type);
        Activity main = AppHost.next();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(AppHost.texts(main).contains("BM1021-0001 | 未连接"));
    }

    /** Bluetooth refused, then location refused: no scan screen. */
    @Test
    public void bluetoothOrLocationRefused() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        tapPenCard(Activity.RESULT_CANCELED);
        assertEquals("请打开蓝牙，否则无法添加设备", ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(fine);
        shadowOf(mSetup.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
        tapPenCard(Activity.RESULT_OK);
        ShadowActivity.PermissionsRequest ask = shadowOf(mSetup).getLastRequestedPermission();
        mSetup.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请打开位置权限，否则无法添加设备", ShadowToast.getTextOfLatestToast());
    }

    /** The pen card asks to turn Bluetooth on; the phone answers. */
    private void tapPenCard(int answer) {
        click(mSetup.findViewById(R.id.cv_pen));
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(mSetup).receiveResult(ask, answer, null);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
