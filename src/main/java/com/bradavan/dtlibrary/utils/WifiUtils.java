/*
 * Reads the current Wi-Fi connection info through the application context's WifiManager, and turns
 * missing values into fixed strings: "" for the MAC address and "<unknown ssid>" for the network
 * name.
 */
package com.bradavan.dtlibrary.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bradavan.dtlibrary.DtLibrary;

public class WifiUtils {

    //本机的 mac 地址
    public static String getMacAddress() {
        WifiInfo info = wifiInfo(DtLibrary.context);
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    //当前连接的 wifi 名称, 不知道时为 "<unknown ssid>"
    public static String getWifiSSID(Context context) {
        WifiInfo info = wifiInfo(context);
        if (info == null || info.getSSID() == null) {
            return "<unknown ssid>";
        }
        // The system returns a UTF-8 network name wrapped in double quotes, and these are removed,
        // so a quoted Office comes back as Office.
        return info.getSSID().replace("\"", "");
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager == null ? null : manager.getConnectionInfo();
    }
}
