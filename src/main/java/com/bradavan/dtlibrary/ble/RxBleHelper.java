/*
 * Wraps an RxAndroidBle client as a process-wide singleton that scans for named devices, connects
 * to one device, enables notifications on a fixed characteristic and sends reads and writes to it.
 * Results and state changes go to a shared list of RxBleDeviceObserver callbacks, delivered on the
 * main thread. Connection state lives in mConnectingDevice, mRxBleConnection and
 * connectSubscription; when a connection subscription is unsubscribed, they are cleared and a
 * scan-then-connect to autoConMac starts if needConnect is set. A broadcast receiver relays
 * adapter on and off events to observers through a main-looper handler.
 */
package com.bradavan.dtlibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.dtlibrary.utils.BinaryUtils;
import com.bradavan.dtlibrary.utils.MyUtils;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 *
 * 使用Rx方法进行ble设备的交互
 *
 */

public class RxBleHelper {

    private static final String TAG = "RxBleHelper";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile RxBleHelper mInstance;

    private Context mApplicationContext;//  全局的上下文
    private RxBleClient mRxBleClient;
    private RxBleConnection mRxBleConnection;

    /**
     * Set as soon as a connection attempt starts, before the link is up, and cleared in
     * onDisconnected.
     */
    private RxBleDevice mConnectingDevice;// 当前搜索或者连接的设备
    /**
     * Copy-on-write, so an observer may add or remove observers from inside a callback without
     * breaking the loop that is calling it.
     */
    private CopyOnWriteArrayList<RxBleDeviceObserver> mRxBleDeviceObservers;
    private final BleSendCmdManager bleSendCmdManager;


    /**
     * Private message codes used only between BleDeviceBroadcastReceiver and BleHandler; ON is OFF
     * plus one, so the two stay distinct.
     */
    private final static int MSG_WHAT_BLE_OFF = 0x100;
    private final static int MSG_WHAT_BLE_ON = MSG_WHAT_BLE_OFF + 1;
    private BleHandler mBleHandler;
    private BleDeviceBroadcastReceiver bleBroadcastReceiver;

    /**
     * A null value means no scan is running, because closeScan resets it when the scan
     * subscription is unsubscribed.
     */
    private Subscription scanSubscription; // 执行搜索命令的注册消息
    private Subscription connectSubscription; // 当前连接的注册消息
    private Subscription subscribe;

    // 自动重连的设备蓝牙地址
    private String autoConMac;
    // ble设备是否需要重连
    private boolean needConnect = false;


    /**
     * Registers the adapter-state receiver right away, so observers get on and off events from the
     * first getInstance call.
     */
    private RxBleHelper(Context application) {
        mApplicationContext = application;
        mRxBleClient = RxBleClient.create(mApplicationContext);
        mRxBleDeviceObservers = new CopyOnWriteArrayList<>();
        mBleHandler = new BleHandler(Looper.getMainLooper());
        bleBroadcastReceiver = new BleDeviceBroadcastReceiver();
        final IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        application.registerReceiver(bleBroadcastReceiver,stateFilter);
        bleSendCmdManager = new BleSendCmdManager(this);
    }

    /**
     * Builds from DtLibrary.context, so that context must be set before the first call.
     */
    public static RxBleHelper getInstance() {

        if (mInstance == null) {
            synchronized (RxBleHelper.class) {
                if (mInstance == null) {
                    mInstance = new RxBleHelper(DtLibrary.context);
                }
            }
        }
        return mInstance;
    }


    /**
     * 开启ble设备扫描
     */
    public void startBleScan(UUID... uuids) {

        // A second call while a scan runs does nothing. Devices with an empty or null name are
        // dropped, and the unsubscribe hook resets scanSubscription so a later call can start a
        // new scan.
        if (scanSubscription == null) {
            scanSubscription =

                    mRxBleClient.scanBleDevices(uuids).
                            filter(rxBleScanResult -> !TextUtils.isEmpty(rxBleScanResult.getBleDevice().getName())).//  过滤广播数据中没有name的设备
                            observeOn(AndroidSchedulers.mainThread()).
                            doOnUnsubscribe(() -> closeScan()).//   搜索关闭
                            observeOn(AndroidSchedulers.mainThread()).
                            subscribe(rxBleScanResult -> scanResult(rxBleScanResult),
                                    throwable -> onScanFailure(throwable));
        }
    }

    /**
     * 根据蓝牙mac地址
     * 连接ble设备
     *
     * @param mac 蓝牙地址
     */
    public void connectBle(String mac) {
        // Only one connection attempt at a time; the call is ignored until onDisconnected resets
        // connectSubscription.
        if (connectSubscription == null) {
            mConnectingDevice = mRxBleClient.getBleDevice(mac);
            // The chain stores the connection, waits 200 ms, then sets up notifications. The first
            // emission of setupNotification marks success, and the flattened byte stream feeds
            // onNotify. Unsubscribing, whether through disconnect() or otherwise, runs
            // disconnectAutoConnect.
            connectSubscription = mConnectingDevice.
                    establishConnection(mApplicationContext, false).
                    doOnNext(rxBleConnection -> storeConnect(rxBleConnection)).
                    delay(200, TimeUnit.MILLISECONDS). // 延时一点再开启notify
                    flatMap(bleConnect -> bleConnect.setupNotification(BleConstants.DEVICE_NOTIFY_UUID)).
                    observeOn(AndroidSchedulers.mainThread()).
                    doOnNext(notificationObservable -> onConnectSuccess()).
                    flatMap(notificationObservable -> notificationObservable).
                    observeOn(AndroidSchedulers.mainThread()).
                    doOnUnsubscribe(() -> disconnectAutoConnect()).//    取消关注 就是设备断开连接了 此时加入自动重连
                    subscribe(bytes -> onNotify(bytes), throwable -> connectFail(throwable));
        }
    }

    /**
     * 自动连接设备
     */
    private void autoConnectBle(){
        // Reconnects only if MyUtils.isOpenBle returns true, needConnect is true and a non-empty
        // mac was set; otherwise connectSubscription stays null after onDisconnected.
        String mac = getAutoConMac();
        if(MyUtils.isOpenBle(mApplicationContext) && isNeedConnect() && !TextUtils.isEmpty(mac)){
            // The scan is unfiltered. first() takes the first named result whose address matches
            // mac, ignoring case, which ends the scan, and then the same connect-and-notify steps
            // as connectBle follow. For example, "aa:bb:cc:dd:ee:ff" matches a device reporting
            // "AA:BB:CC:DD:EE:FF".
            connectSubscription =
                    mRxBleClient.scanBleDevices()
                    .doOnNext(rxBleScanResult -> System.out.println("ble scan result  name " + rxBleScanResult.getBleDevice().getName()
                            + " mac : " + rxBleScanResult.getBleDevice().getMacAddress()))
                    .first(rxBleScanResult -> !TextUtils.isEmpty(rxBleScanResult.getBleDevice().getName())
                            && rxBleScanResult.getBleDevice().getMacAddress().equalsIgnoreCase(mac)) //筛选，返回扫描到的第一个有名称且mac匹配的蓝牙结果
                    .doOnNext(rxBleScanResult -> mConnectingDevice = rxBleScanResult.getBleDevice())
                    .flatMap(rxBleScanResult -> rxBleScanResult.getBleDevice().establishConnection(mApplicationContext, false))
                    .doOnNext(rxBleConnection -> storeConnect(rxBleConnection))
                    .delay(200, TimeUnit.MILLISECONDS) // 延时一点再开启notify
                    .flatMap(bleConnect -> bleConnect.setupNotification(BleConstants.DEVICE_NOTIFY_UUID))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(notificationObservable -> onConnectSuccess())
                    .flatMap(notificationObservable -> notificationObservable)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnUnsubscribe(() -> disconnectAutoConnect()) // 取消关注 就是设备断开连接了 此时加入自动重连
                    .subscribe(bytes -> onNotify(bytes),
                            throwable -> connectFail(throwable)); // 失败提示
        }

    }

    /**
     * 断开后自动重连设备
     */
    final  void disconnectAutoConnect() {
        // The order matters: onDisconnected nulls connectSubscription, and autoConnectBle then
        // stores the new one. The reverse order would wipe the fresh reconnect subscription.
        onDisconnected();
        autoConnectBle();
    }

    /**
     * 断开ble设备连接
     */
    public void disconnect(){
        // Unsubscribing fires the doOnUnsubscribe hook, so a reconnect starts unless
        // setNeedConnect(false) was called first.
        if(connectSubscription != null && !connectSubscription.isUnsubscribed()){
            connectSubscription.unsubscribe();
        }
    }


    /**
     * Checks the device's own live state, so it is false while a connection attempt is still in
     * progress.
     */
    public boolean isConnect() {
        return mConnectingDevice != null && mConnectingDevice.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED;
    }

    /**
     * True only between startBleScan and the unsubscribe that runs closeScan.
     */
    public boolean isScan() {

        return scanSubscription != null && !scanSubscription.isUnsubscribed();

    }

    /**
     * 关闭搜索
     */
    public void stopBleScan() {

        // The field is cleared later by closeScan through the unsubscribe hook, not here.
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
        }
    }

    /**
     * 写命令
     * @param writeStr
     */
    public void write(String writeStr) {

        // The string is handed to the BleSendCmdManager queue and is not written here directly.
        bleSendCmdManager.add(writeStr);
    }

    /**
     * Does nothing when no connection is stored. The value reaches observers through onReadResult
     * on the main thread, and errors are only logged.
     */
    public void read(UUID characteristic) {
        if (mRxBleConnection != null) {
            mRxBleConnection.readCharacteristic(characteristic).observeOn(AndroidSchedulers.mainThread()).
                    subscribe(bytes -> onReadResult(bytes),
                            throwable -> onReadError(throwable));
        }
    }
    /**
     * 写命令
     * @param writeData
     */
    public void write(byte[] writeData) {

        System.out.println("write byte:" + BinaryUtils.bytesToHexString(writeData));
        // Without a stored connection the data is dropped after the log line. With one, it goes to
        // DEVICE_WRITE_UUID and the result is only printed.
        if (mRxBleConnection != null) {

            mRxBleConnection.writeCharacteristic(BleConstants.DEVICE_WRITE_UUID, writeData)
                    .observeOn(AndroidSchedulers.mainThread()).
                    subscribe(bytes -> System.out.println("writeCharacteristic a ok"),
                            throwable -> System.out.println("writeCharacteristic error"));
        }

    }

    final void onReadError(Throwable throwable) {
        Log.e(TAG, "onReadError: " + throwable.toString());
    }

    /**
     * Fans the read value out to every registered observer.
     */
    final void onReadResult(byte[] bytes) {
        Log.d(TAG, "read " + BinaryUtils.bytesToHexString(bytes));
        for (RxBleDeviceObserver listener : mRxBleDeviceObservers) {
            listener.onReadResult(bytes);
        }
    }

    /**
     * 关闭搜索
     */
    final void closeScan() {
        // Runs from the scan chain's unsubscribe hook, so stopBleScan ends up here; observers
        // learn the scan has stopped.
        if (scanSubscription != null) {
            scanSubscription = null;
        }

        for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
            observer.onCloseScan();
        }
    }

    /**
     * Only logs. State cleanup and reconnection are left to the unsubscribe hook on the same
     * chain.
     */
    final void connectFail(Throwable throwable) {
        Log.d(TAG, "连接失败" + throwable.toString());
    }

    /**
     * 通知接口
     * @param bytes
     */
    final void onNotify(byte[] bytes) {

        // The hex string is built only for the log; observers receive the raw bytes.
        String hexValue = BinaryUtils.bytesToHexString(bytes);
        Log.d(TAG, "onNotify:" + hexValue);

        for (RxBleDeviceObserver listener : mRxBleDeviceObservers) {
            listener.onNotify(bytes);
        }
    }

    /**
     * ble设备断开连接
     */
    private void onDisconnected(){
        // Clears the connection, device and subscription so isConnect, getConnectedDeviceMac and
        // connectBle see no connection. Observers are told only after the clearing.
        System.out.println("onDisconnected");
        mRxBleConnection = null;
        mConnectingDevice = null;
        connectSubscription = null;
        for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
            observer.onDisconnected();
        }
    }

    /**
     * Called once notifications are set up, not when the link itself comes up.
     */
    private void onConnectSuccess() {
        System.out.println("onConnectSuccess");
        for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
            observer.onConnectSuccess();
        }
    }

    /**
     * 保存连接信息
     */
    final void storeConnect(RxBleConnection rxBleConnection) {
        // Holds the connection for read and write(byte[]); it is set before the 200 ms delay, so
        // writes can go out before notifications are enabled.
        System.out.println("storeConnect : ");
        mRxBleConnection = rxBleConnection;

    }

    /**
     * 扫描失败信息返回
     * @param throwable
     */
    final void onScanFailure(Throwable throwable) {
        Log.e(TAG, "搜索失败：" + throwable.toString());
    }

    /**
     * 扫描结果返回
     * @param rxBleScanResult
     */
    final void scanResult(RxBleScanResult rxBleScanResult) {
        // Each named scan result is passed to every observer, so one device may be reported many
        // times.
        System.out.println("onScanBleDevice name:" + rxBleScanResult.getBleDevice().getName()
                + " mac:" + rxBleScanResult.getBleDevice().getMacAddress());
        for (RxBleDeviceObserver listener : mRxBleDeviceObservers) {
            listener.onScanBleDevice(rxBleScanResult);
        }
    }

    /**
     * 添加被监听者
     * @param listener
     */
    public void addRxBleDeviceObserver(RxBleDeviceObserver listener) {
        // Null and duplicate listeners are ignored, so each observer is called once per event.
        if (listener != null && !mRxBleDeviceObservers.contains(listener)) {
            mRxBleDeviceObservers.add(listener);
        }
    }

    /**
     * 把被监听者移除
     * @param listener
     */
    public void removeRxBleDeviceObserver(RxBleDeviceObserver listener) {
        // Null or unknown listeners are ignored.
        if (listener != null && mRxBleDeviceObservers.contains(listener)) {
            mRxBleDeviceObservers.remove(listener);
        }
    }


    /**
     * The address autoConnectBle looks for; it is compared without regard to case.
     */
    public String getAutoConMac() {
        return autoConMac;
    }

    /**
     * 设置自动重连的mac地址
     * @param autoConMac
     */
    public void setAutoConMac(String autoConMac) {
        this.autoConMac = autoConMac;
    }

    /**
     * Checked only when a connection subscription ends, so changing it has no effect on a live
     * connection.
     */
    public boolean isNeedConnect() {
        return needConnect;
    }

    /**
     * 设置是否需要连接ble设备
     * @param needConnect
     */
    public void setNeedConnect(boolean needConnect) {
        this.needConnect = needConnect;
    }

    /**
     * 获得当前连接的ble设备的mac地址，没有则返回空字符串
     */
    public String getConnectedDeviceMac(){
        // Also returns the address during a pending connectBle attempt, since mConnectingDevice is
        // set before the link is up.
        return mConnectingDevice != null ? mConnectingDevice.getMacAddress() : "";
    }

    /**
     * Bound to the main looper, so adapter on and off callbacks reach observers on the main
     * thread.
     */
    private class BleHandler extends Handler{

        public BleHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes other than the two BLE ones are ignored.
            switch (msg.what){
                case MSG_WHAT_BLE_OFF:
                    for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
                        observer.onBleClose();
                    }
                    break;
                case MSG_WHAT_BLE_ON:
                    for (RxBleDeviceObserver observer : mRxBleDeviceObservers) {
                        observer.onBleOpen();
                    }
                    break;
            }
        }
    }

    /**
     * Registered in the constructor for ACTION_STATE_CHANGED only.
     */
    private class BleDeviceBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra becomes ERROR, which matches no case and is ignored. The
                // turning-on and turning-off states are only printed; only STATE_ON and STATE_OFF
                // reach observers.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        System.out.println("Bluetooth off");
                        mBleHandler.sendEmptyMessage(MSG_WHAT_BLE_OFF);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        System.out.println("Turning Bluetooth off");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        System.out.println("Bluetooth on");
                        mBleHandler.sendEmptyMessage(MSG_WHAT_BLE_ON);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        System.out.println("Turning Bluetooth on");
                        break;
                }
            }
        }
    }

}
