/*
 * Base callback class for scan, connection, Bluetooth on/off and data events. Every method is
 * empty, so a subclass overrides only the events it needs.
 */
package com.bradavan.dtlibrary.ble;

import com.polidea.rxandroidble.RxBleScanResult;

public class RxBleDeviceObserver {
    //扫描到新的设备的时候回调
    public void onScanBleDevice(RxBleScanResult rxBleScanResult) {
    }
    //扫描结束回调
    public void onCloseScan() {
    }
    //连接成功的时候回调
    public void onConnectSuccess() {
    }
    //设备已经断开连接的时候回调
    public void onDisconnected() {
    }
    //接收到设备发送回来的数据的时候回调
    public void onNotify(byte[] bytes) {
    }
    //手机的Ble断开的时候回调
    public void onBleClose() {
    }
    //手机的Ble打开的时候回调
    public void onBleOpen() {
    }
    //手动读取值的时候回调
    public void onReadResult(byte[] bytes) {
    }
}
