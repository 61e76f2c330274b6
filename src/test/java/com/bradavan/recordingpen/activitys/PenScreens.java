package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Device;
import com.bradavan.recordingpen.stub.PenStub;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The pen screens as the app reaches them: a saved pen on the device tab, tapped and connected. */
public final class PenScreens {
    /**
     * Used for both the saved Device and the powered pen, so the row and the pen match.
     */
    public static final String MAC = "00:1A:7D:DA:71:31";

    private PenScreens() {
    }

    /** The phone's side (PenStub.install) and the pen, switched off after the test. */
    public static final class Pen extends ExternalResource {
        public PenStub stub;

        @Override
        protected void before() {
            stub = PenStub.install(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void after() {
            // Powered off after every test, so no pen stays on into the next.
            stub.powerOff();
        }
    }

    /** A signed-in user who added the pen before (as AddPenActivity saves it), the pen on: the device tab. */
    public static MainActivity main(PenStub pen) {
        AppHost.signIn();
        Device device = new Device();
        device.mac = MAC;
        device.deviceName = "BM1021-0001";
        device.type = -1;
        device.save();
        // Same name and MAC as the saved device, so tapping its row reaches this pen.
        pen.powerOn("BM1021-0001", MAC);
        return (MainActivity) AppHost.launch();
    }

    /** The pen's row on the device tab. */
    public static View row(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.rv_setup)).getChildAt(0);
    }

    /** Taps a view that asks to turn Bluetooth on; the phone answers. */
    public static void askBluetooth(Activity screen, View view, int answer) {
        click(view);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Hands the answer back as the result of the enable request.
        shadowOf(screen).receiveResult(ask, answer, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J13's way in: tap, Bluetooth on, "连接成功", then the control screen the app opened. */
    public static ControlPenActivity connect(MainActivity main) {
        askBluetooth(main, row(main), Activity.RESULT_OK);
        AppHost.waitFor(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
        return (ControlPenActivity) AppHost.next();
    }

    /** Bluetooth refused, then the location permission refused: the two toasts the screen shows. */
    public static String refuse(Activity screen, View view) {
        // Bluetooth off, so the tap asks to enable it. It is turned back on so the second tap gets
        // past that step to the location permission.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        askBluetooth(screen, view, Activity.RESULT_CANCELED);
        String bluetooth = ShadowToast.getTextOfLatestToast();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(fine);
        // The rationale flag on: the screen sees a refusal it may ask about again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(fine, true);
        askBluetooth(screen, view, Activity.RESULT_OK);
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        return bluetooth + " / " + ShadowToast.getTextOfLatestToast();
    }

    public static boolean wrote(PenStub pen, byte[] bytes) {
        // Compares contents, since equals on byte arrays is identity.
        return pen.writes().stream().anyMatch(w -> Arrays.equals(bytes, w));
    }

    public static byte[] lastWrite(PenStub pen) {
        List<byte[]> writes = pen.writes();
        // Throws if the pen got no writes.
        return writes.get(writes.size() - 1);
    }

    public static void click(View view) {
        view.performClick();
        // Idled so whatever the click posted has run before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
