/*
 * Under Robolectric, installs a PenStub powered on with a name and MAC, then drives the
 * RxBleHelper singleton through one observer: scan until a result arrives, connect, write one
 * command and wait for the notification. until() moves the main looper and real time forward
 * together so results produced elsewhere can reach the observer before each check.
 */
package com.bradavan.dtlibrary.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.recordingpen.stub.PenStub;
import com.polidea.rxandroidble.RxBleScanResult;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The BLE path: RxBleHelper scans the pen, connects, writes a command and gets the reply through onNotify. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MyApplication is not on this branch
public class RxBleHelperTest {
    private static final String MAC = "00:1A:7D:DA:71:13";
    private PenStub mPen;

    /**
     * Runs after the test, passed or failed, to power the pen off again.
     */
    @After
    public void tearDown() {
        mPen.powerOff();
    }

    @Test
    public void scanConnectWriteAndReply() {
        Application app = RuntimeEnvironment.getApplication();
        // The library context is assigned before the pen is installed and before any helper call.
        DtLibrary.context = app;
        mPen = PenStub.install(app).powerOn("BM1021-0001", MAC);
        // Thread-safe lists and a one-element array let the anonymous observer, which can capture
        // only effectively final locals, record callbacks the test loop then reads.
        List<RxBleScanResult> found = new CopyOnWriteArrayList<>();
        List<byte[]> notified = new CopyOnWriteArrayList<>();
        boolean[] connected = {false};
        RxBleHelper helper = RxBleHelper.getInstance();
        helper.addRxBleDeviceObserver(new RxBleDeviceObserver() {
            @Override
            public void onScanBleDevice(RxBleScanResult result) {
                found.add(result);
            }

            @Override
            public void onConnectSuccess() {
                connected[0] = true;
            }

            @Override
            public void onNotify(byte[] bytes) {
                notified.add(bytes);
            }
        });

        helper.startBleScan();
        until(() -> !found.isEmpty());
        // Scanning stops once a result is in, and only found.get(0) is checked.
        helper.stopBleScan();
        assertEquals("BM1021-0001", found.get(0).getBleDevice().getName());
        assertEquals(MAC, found.get(0).getBleDevice().getMacAddress());

        helper.connectBle(MAC);
        // The write is only attempted after onConnectSuccess has set connected.
        until(() -> connected[0]);
        helper.write(new byte[]{0x55, 0x02, 0x01, 0x01}); // BleUtils.controlRecord(1)
        until(() -> !notified.isEmpty());
        assertArrayEquals(new byte[]{0x56, 0x02, 0x02, 0x01, 0x00, 0x0D, 0x0A}, notified.get(0));
        // Checks the pen itself changed state, not only that a reply came back.
        assertEquals(PenStub.RECORDING, mPen.recordState());
    }

    /** Idles the main looper (moving the clock) and sleeps a little until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // Fails with an AssertionError after 5 s of real time; each round idles the main looper by
        // 5 ms of virtual time, then sleeps 5 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
