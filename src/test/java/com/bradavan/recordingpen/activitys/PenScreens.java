package com.bradavan.recordingpen.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bradavan.recordingpen.AppHost;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.db.Device;
import com.bradavan.recordingpen.stub.PenStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The pen screens as the app reaches them: a saved pen on the device tab, tapped and connected. */
public final class PenScreens {
    public static final String MAC = "00:1A:7D:DA:71:31";

    private PenScreens() {
    }

    /** A signed-in user who added the pen before (as AddPenActivity saves it), the pen on: the device tab. */
    public static MainActivity main(PenStub pen) {
        AppHost.signIn();
        Device device = new Device();
        device.mac = MAC;
        device.deviceName = "BM1021-0001";
        device.type = -1;
        device.save();
        pen.powerOn("BM1021-0001", MAC);
        return (MainActivity) AppHost.launch();
    }

    /** Taps the pen's row; the phone answers the Bluetooth request. */
    public static void tapPen(MainActivity main, int answer) {
        click(((RecyclerView) main.findViewById(R.id.rv_setup)).getChildAt(0));
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(main).receiveResult(ask, answer, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J13's way in: tap, Bluetooth on, "连接成功", then the control screen the app opened. */
    public static ControlPenActivity connect(MainActivity main) {
        tapPen(main, Activity.RESULT_OK);
        AppHost.waitFor(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
        return (ControlPenActivity) AppHost.next();
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
