/*
 * True only when the device has a Bluetooth adapter and it is switched on; a device without one
 * gives false.
 */
package com.bradavan.dtlibrary.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

public class MyUtils {

    //蓝牙是否打开
    public static boolean isOpenBle(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
