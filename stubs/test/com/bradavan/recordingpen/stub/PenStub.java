// Stands in for the recording pen (BM1021): a BLE peripheral on Robolectric's Bluetooth shadows answering BleUtils' frames.
package com.bradavan.recordingpen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.bradavan.dtlibrary.ble.BleConstants;
import com.bradavan.dtlibrary.ble.RxBleHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The pen for tests and the start. {@link #install} sets the phone's side (Bluetooth LE on, location allowed and on),
 * {@link #powerOn} lets the pen advertise under a name and mac; RxBleHelper then scans, connects, subscribes to
 * BleConstants' notify characteristic and writes to the write characteristic as on a phone.
 * A command {@code 55 cc LL <LL bytes>} (whole or split over writes) gets the reply {@code 56 cc LL <body> 0D 0A},
 * notified in 20-byte pieces; an empty or unframed write gets nothing. Pen work runs on its own "radio" thread.
 */
public final class PenStub {
    public static final int RECORDING = 1, PAUSED = 2, STOPPED = 3;
    public static final int MODE_MP3 = 1, MODE_WAV = 3;
    private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int RECORDING_KB = 0x25;

    private final BluetoothManager mManager;
    private final BluetoothAdapter mAdapter;
    private volatile ScheduledExecutorService mRadio;
    private BluetoothDevice mDevice;
    private String mName;
    private String mMac;

    // the link; null/false while not connected
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCharacteristic mNotifyChar;
    private volatile boolean mConnected;
    private volatile boolean mNotifying;
    private final ByteArrayOutputStream mInput = new ByteArrayOutputStream(); // radio thread
    private final List<byte[]> mWrites = new CopyOnWriteArrayList<>();

    // the pen's state
    private volatile int mRecordState = STOPPED;
    private volatile int mMode = MODE_MP3;
    private volatile String mWifiName;
    private volatile String mWifiPassword;
    private final Map<String, Integer> mFiles = new LinkedHashMap<>(); // name -> size in KB
    private String mPending; // stopped recording waiting for keep / discard
    private int mCurrent;
    private int mCount;
    private volatile boolean mFailNext;

    private PenStub(Context context) {
        mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = mManager.getAdapter();
    }

    /**
     * The phone's side: Bluetooth LE present and on, location permission granted, location on. The app's RxBleHelper
     * is a static singleton: it is dropped here so that this test's phone gets a client of its own.
     */
    public static PenStub install(Context context) {
        Application app = (Application) context.getApplicationContext();
        ReflectionHelpers.setStaticField(RxBleHelper.class, "mInstance", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PenStub pen = new PenStub(app);
        shadowOf(pen.mAdapter).setEnabled(true);
        return pen;
    }

    /** Switches the pen on: it advertises every 100 ms while not connected and accepts connections. */
    public PenStub powerOn(String name, String mac) {
        mName = name;
        mMac = mac;
        // the shadow adapter caches devices per address: RxAndroidBle gets this very instance
        mDevice = mAdapter.getRemoteDevice(mac);
        ShadowBluetoothDevice sd = shadowOf(mDevice);
        sd.setName(name);
        sd.setType(BluetoothDevice.DEVICE_TYPE_LE);
        sd.setGattConnectionInterceptor(this::onConnectGatt);
        mRadio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pen-radio-" + mac);
            t.setDaemon(true);
            return t;
        });
        mRadio.scheduleAtFixedRate(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Switches the pen off: the link drops (the client sees a disconnect), no more advertising. */
    public void powerOff() {
        post(() -> {
            BluetoothGatt g = mGatt;
            if (g != null && mConnected) shadowOf(g).notifyDisconnection(mMac);
        });
        if (mRadio != null) mRadio.shutdown();
    }

    // ---- for tests and the start

    /** The next reply carries a failing status (01) and changes nothing. */
    public void failNextReply() {
        mFailNext = true;
    }

    public void addFile(String name, int kb) {
        synchronized (mFiles) {
            mFiles.put(name, kb);
        }
    }

    public List<String> files() {
        synchronized (mFiles) {
            return new ArrayList<>(mFiles.keySet());
        }
    }

    /** RECORDING, PAUSED or STOPPED. */
    public int recordState() {
        return mRecordState;
    }

    /** MODE_MP3 or MODE_WAV (the type byte of BleUtils.updateModel). */
    public int mode() {
        return mMode;
    }

    public String wifiName() {
        return mWifiName;
    }

    public String wifiPassword() {
        return mWifiPassword;
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Every write that reached the write characteristic, in order (empty ones too). */
    public List<byte[]> writes() {
        return new ArrayList<>(mWrites);
    }

    /** The pen's own status report (0x0E) as the control screen reads it: state, mode, Wi-Fi flag and name. */
    public void sendStatus() {
        post(() -> {
            boolean online = mWifiName != null && mWifiPassword != null;
            byte[] head = {3, (byte) mRecordState, (byte) mMode, (byte) (online ? 1 : 0)};
            reply(0x56, 0x0E, cat(head, online ? bytes(mWifiName) : new byte[0], new byte[3]));
        });
    }

    /** The pen's own record button: record, pause or stop on the pen, then its status report. */
    public void press(int state) {
        mRecordState = state;
        sendStatus();
    }

    /** The pen's storage (0x05) as the control screen reads it: total in bytes 4..7, used in bytes 10..13. */
    public void sendCapacity(int total, int used) {
        post(() -> reply(0x56, 0x05, cat(new byte[1], ByteBuffer.allocate(4).putInt(total).array(), new byte[2],
                ByteBuffer.allocate(4).putInt(used).array())));
    }

    /** The pen's file list (0x0C) as the file screen reads it: the page count, then a page per file, the last with 1F. */
    public void sendFileList() {
        post(() -> {
            List<Map.Entry<String, Integer>> files;
            synchronized (mFiles) {
                files = new ArrayList<>(mFiles.entrySet());
            }
            reply(0x56, 0x0C, new byte[]{1, (byte) files.size()});
            for (int i = 0; i < files.size(); i++) {
                byte[] size = ByteBuffer.allocate(4).putInt(files.get(i).getValue()).array();
                byte[] tail = {0, (byte) (i == files.size() - 1 ? 0x1F : 0)};
                reply(0x56, 0x0C, cat(new byte[]{2}, bytes(files.get(i).getKey()), size, bytes("KB"), tail));
            }
        });
    }

    // ---- commands

    /** Gathers writes into frames 55 cc LL ...; what does not start a frame is not for the pen. */
    private void received(byte[] data) {
        if (mInput.size() == 0 && (data.length == 0 || data[0] != 0x55)) return;
        mInput.write(data, 0, data.length);
        byte[] in = mInput.toByteArray();
        while (in.length >= 3 && in[0] == 0x55 && in.length >= 3 + (in[2] & 0xff)) {
            int n = 3 + (in[2] & 0xff);
            answer(in[1], Arrays.copyOfRange(in, 3, n));
            in = Arrays.copyOfRange(in, n, in.length);
        }
        mInput.reset();
        if (in.length > 0 && in[0] == 0x55) mInput.write(in, 0, in.length);
    }

    private void answer(int cmd, byte[] p) {
        int arg = p.length > 0 ? p[0] : -1;
        boolean ok;
        switch (cmd) {
            case 0x02: // controlRecord: 1 start / resume, 2 pause, 3 stop (the stop reply names the recording)
                ok = ok() && arg >= RECORDING && arg <= STOPPED && (arg != STOPPED || mRecordState != STOPPED);
                if (ok) mRecordState = arg;
                if (arg == STOPPED) {
                    String name = ok ? String.format(Locale.US, "REC%03d.%s", ++mCount,
                            mMode == MODE_WAV ? "wav" : "mp3") : "";
                    if (ok) mPending = name;
                    reply(0x56, 0x02, cat(new byte[]{3}, bytes(name), new byte[]{status(ok), 0}));
                } else {
                    reply(0x56, 0x02, new byte[]{(byte) arg, status(ok)});
                }
                break;
            case 0x11: // saveRecord: 0 keep the stopped recording, 1 discard it
                ok = ok() && mPending != null;
                if (ok && arg == 0) addFile(mPending, RECORDING_KB);
                if (ok) mPending = null;
                reply(0x56, 0x11, new byte[]{status(ok)});
                break;
            case 0x03: // updateModel: the mode byte
                ok = ok();
                if (ok) mMode = arg;
                reply(0x56, 0x03, new byte[]{(byte) arg, status(ok)});
                break;
            case 0x04: // deleteFile: the name
                ok = ok();
                if (ok) {
                    synchronized (mFiles) {
                        ok = mFiles.remove(string(p)) != null;
                    }
                }
                reply(0x56, 0x04, new byte[]{status(ok)});
                break;
            case 0x09: // configWifiName
                ok = ok();
                if (ok) mWifiName = string(p);
                reply(0x56, 0x09, new byte[]{status(ok)});
                break;
            case 0x0A: // configWifiPsd
                ok = ok();
                if (ok) mWifiPassword = string(p);
                reply(0x56, 0x0A, new byte[]{status(ok)});
                break;
            case 0x0D: // chooseFile: 1 previous, 2 next; then the current name (57 01)
                List<String> files = files();
                ok = ok() && !files.isEmpty();
                reply(0x56, 0x0D, new byte[]{status(ok)});
                if (ok) {
                    mCurrent = (mCurrent + (arg == 1 ? files.size() - 1 : 1)) % files.size();
                    reply(0x57, 0x01, cat(new byte[]{0}, bytes(files.get(mCurrent)), new byte[2]));
                }
                break;
            default: // not a command this pen knows
        }
    }

    private boolean ok() {
        boolean ok = !mFailNext;
        mFailNext = false;
        return ok;
    }

    private static byte status(boolean ok) {
        return (byte) (ok ? 0 : 1);
    }

    /** head cmd LL body 0D 0A, notified in pieces of 20 bytes (the default ATT payload). */
    private void reply(int head, int cmd, byte[] body) {
        byte[] f = cat(new byte[]{(byte) head, (byte) cmd, (byte) body.length}, body, new byte[]{0x0D, 0x0A});
        for (int i = 0; i < f.length; i += 20) {
            notifyClient(Arrays.copyOfRange(f, i, Math.min(f.length, i + 20)));
        }
    }

    // ---- radio

    private void post(Runnable r) {
        try {
            if (mRadio != null) mRadio.execute(r);
        } catch (RejectedExecutionException e) {
            // switched off
        }
    }

    private void advertise() {
        if (mConnected) return;
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        byte[] n = bytes(mName);
        rec.write(new byte[]{2, 0x01, 0x06, (byte) (n.length + 1), 0x09}, 0, 5); // flags, complete local name
        rec.write(n, 0, n.length);
        UUID s = BleConstants.DEVICE_SERVICE_UUID;
        ByteBuffer u = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        u.put((byte) 17).put((byte) 0x07).putLong(s.getLeastSignificantBits()).putLong(s.getMostSignificantBits());
        rec.write(u.array(), 0, 18);
        for (BluetoothAdapter.LeScanCallback cb : snapshot(shadowOf(mAdapter).getLeScanCallbacks())) {
            cb.onLeScan(mDevice, -55, rec.toByteArray());
        }
    }

    /** Runs inside BluetoothDevice.connectGatt (RxAndroidBle's thread): a GATT database, then "connected". */
    private void onConnectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleConstants.DEVICE_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BleConstants.DEVICE_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleConstants.DEVICE_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(tx);
        sg.setGattCallback(new Link(sg.getGattCallback()));
        mGatt = gatt;
        mNotifyChar = tx;
        mNotifying = false;
        ScheduledExecutorService radio = mRadio;
        try {
            radio.schedule(() -> {
                if (mGatt != gatt) return;
                mConnected = true;
                // RxAndroidBle's disconnect asks BluetoothManager whether the link is up
                shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
                sg.notifyConnection(mMac);
            }, 20, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // switched off: the client's connect times out
        }
    }

    private void linkDown(BluetoothGatt gatt) {
        if (mGatt != gatt) return;
        mConnected = false;
        mNotifying = false;
        mGatt = null;
        mNotifyChar = null;
        post(mInput::reset);
        // ShadowBluetoothManager has no removeDevice
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        synchronized (devices) {
            devices.removeIf(e -> ReflectionHelpers.callInstanceMethod(e, "device") == mDevice);
        }
    }

    private void notifyClient(byte[] value) {
        BluetoothGatt g = mGatt;
        BluetoothGattCharacteristic c = mNotifyChar;
        if (g == null || c == null || !mConnected || !mNotifying) return;
        c.setValue(value);
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, c, value);
    }

    /** Between the shadow gatt and the client's callback: sees writes, the CCC and the link going down. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) linkDown(g);
            mApp.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] data = c.getValue() == null ? new byte[0] : c.getValue().clone();
            boolean ours = BleConstants.DEVICE_WRITE_UUID.equals(c.getUuid()) && status == BluetoothGatt.GATT_SUCCESS;
            if (ours) mWrites.add(data);
            mApp.onCharacteristicWrite(g, c, status); // the ack first, then the answer
            if (ours) {
                post(() -> {
                    if (mGatt == g) received(data);
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCC_UUID.equals(d.getUuid())) {
                mNotifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            mApp.onDescriptorWrite(g, d, status);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { mApp.onServicesDiscovered(g, s); }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { mApp.onCharacteristicRead(g, c, s); }
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { mApp.onCharacteristicChanged(g, c); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { mApp.onDescriptorRead(g, d, s); }
        @Override public void onReliableWriteCompleted(BluetoothGatt g, int s) { mApp.onReliableWriteCompleted(g, s); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int r, int s) { mApp.onReadRemoteRssi(g, r, s); }
        @Override public void onMtuChanged(BluetoothGatt g, int m, int s) { mApp.onMtuChanged(g, m, s); }
    }

    // ---- helpers

    /** The shadows keep plain collections that RxAndroidBle's thread may change while we read. */
    private static <T> List<T> snapshot(Collection<T> c) {
        for (int i = 0; ; i++) {
            try {
                return new ArrayList<>(c);
            } catch (ConcurrentModificationException e) {
                if (i > 100) throw e;
            }
        }
    }

    /** BleUtils turns each char into one byte; so does the pen. */
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String string(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
