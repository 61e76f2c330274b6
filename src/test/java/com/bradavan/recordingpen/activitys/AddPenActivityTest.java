/*
 * Drives adding a pen from the device tab. setUp signs in, taps the add button on the launched
 * main screen and keeps the setup screen that opens. addAPen powers on the pen, first with
 * location off, so the dialog sends the user to the system location settings. It then enables only
 * the network provider and goes on to the scan screen, where the found pen is connected, saved and
 * listed on the main screen. The other test checks the refusal toasts for Bluetooth and location.
 */
package com.bradavan.recordingpen.activitys;

import static com.bradavan.recordingpen.activitys.PenScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J11: from the device tab, the pen card, Bluetooth, location (GPS or network), a 5 s scan, then the pen is added. */
@RunWith(RobolectricTestRunner.class)
public class AddPenActivityTest {
    private static final String MAC = "00:1A:7D:DA:71:21";
    @Rule
    public final PenScreens.Pen mPen = new PenScreens.Pen();
    private Activity mSetup;

    @Before
    public void setUp() {
        AppHost.signIn();
        click(AppHost.launch().findViewById(R.id.tv_add));
        mSetup = AppHost.next();
    }

    @Test
    public void addAPen() {
        mPen.stub.powerOn("BM1021-0001", MAC);
        LocationManager lm = (LocationManager) mSetup.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, granting Bluetooth is not enough: the app asks for location,
        // and the dialog's positive button opens the location settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        PenScreens.askBluetooth(mSetup, mSetup.findViewById(R.id.cv_pen), Activity.RESULT_OK);
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // One provider is enough. This second pass through the pen card goes on to the scan
        // screen.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // battery saving: no GPS
        PenScreens.askBluetooth(mSetup, mSetup.findViewById(R.id.cv_pen), Activity.RESULT_OK);
        Activity add = AppHost.next();
        ViewGroup list = (ViewGroup) add.findViewById(R.id.rv_pen);
        // The row appears while the scan is still running. waitFor polls until one device is
        // listed.
        AppHost.waitFor(() -> list.getChildCount() == 1);
        // Five seconds of main-looper time let the scan finish, so the text checked is the list's
        // final state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(AppHost.texts(add).contains("已搜索到的设备 | BM1021-0001 | 连接"));

        click(list.getChildAt(0).findViewById(R.id.btn_connect));
        // The connect tap stores the pen under its MAC with type -1 before the main screen opens.
        assertEquals(-1, Device.getDeviceByMac(MAC).type);
        Activity main = AppHost.next();
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(AppHost.texts(main).contains("BM1021-0001 | 未连接"));
    }

    @Test
    public void bluetoothOrLocationRefused() {
        assertEquals("请打开蓝牙，否则无法添加设备 / 请打开位置权限，否则无法添加设备",
                PenScreens.refuse(mSetup, mSetup.findViewById(R.id.cv_pen)));
    }
}
