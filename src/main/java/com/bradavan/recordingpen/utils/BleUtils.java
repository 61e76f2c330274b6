/*
 * Checks Bluetooth LE support and state on the phone, converts MAC addresses between colon and
 * plain forms, and builds command frames for the device as byte arrays. Each frame builder
 * assembles a char array, passes it to BinaryUtils.crcCalValue, joins it with a second array
 * through concat and narrows every char to one byte in byte2char. Several frames begin with 'U'
 * and a command char followed by a length or value, and some take their bytes from a string
 * argument or the current user's uid. All methods are static and keep no state.
 */
package com.bradavan.recordingpen.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bradavan.dtlibrary.utils.BinaryUtils;
import com.bradavan.recordingpen.MyApplication;
import com.facebook.stetho.common.LogUtil;

import java.util.Arrays;

/**
 * 描述：蓝牙相关工具类
 */
public class BleUtils {

    /**
     * @return 手机是否支持蓝牙
     */
    public static boolean isSupportBle(Context context) {
        boolean flag = false;
        // Returns false below API 18 (JELLY_BEAN_MR2), for a null context, when the BLE feature is
        // absent or when the Bluetooth manager has no adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context != null) {
            flag = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (flag) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager.getAdapter() == null) {
                    flag = false;
                }
            }
        }

        return flag;
    }

    /**
     * @return 手机是否对蓝牙进行了支持处理，并开启了蓝牙
     */
    public static boolean isOpenBle(Context context) {
        boolean flag = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context != null) {
            flag = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (flag) {
                final BluetoothManager bluetoothManager =
                        (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager.getAdapter() == null) {
                    flag = false;
                } else {
                    // Same checks as isSupportBle plus the adapter's enabled state, so false does
                    // not tell unsupported from switched off; call isSupportBle to separate the
                    // two.
                    if (!bluetoothManager.getAdapter().isEnabled()) {
                        flag = false;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 打开蓝牙
     */
    public static void openBle(Activity activity, int requestCode) {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The system shows a dialog asking to turn Bluetooth on, and the outcome comes back to the
        // activity's onActivityResult with this requestCode.
        activity.startActivityForResult(enableIntent, requestCode);
    }

    /**
     * 去掉MAC地址中的冒号并转为小写
     */
    public static String getMacWithoutColons(String srcMac) {
        // replaceAll treats ":" as a regex that matches the literal colon; for example
        // "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
        String mac = srcMac.replaceAll(":", "");
        return mac.toLowerCase();

    }


    /**
     * 12位MAC地址每两位插入冒号并转为大写
     */
    public static String getMacWithColons(String srcMac) {
        // Needs at least 12 characters or substring throws StringIndexOutOfBoundsException, and
        // any extra characters are ignored; "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF", the
        // inverse of getMacWithoutColons.
        String mac = srcMac.substring(0, 2);
        mac += ":" + srcMac.substring(2, 4);
        mac += ":" + srcMac.substring(4, 6);
        mac += ":" + srcMac.substring(6, 8);
        mac += ":" + srcMac.substring(8, 10);
        mac += ":" + srcMac.substring(10, 12);
        return mac.toUpperCase();
    }

    /**
     * 检测device的当前状态
     */
    public static byte[] readStatus() {
        char[] readByte = new char[]{};
        int hasErro = BinaryUtils.crcCalValue(readByte);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(readByte, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }

    /***
     * 获取几页歌曲
     */
    public static byte[] getFilePage() {
        char[] readByte = new char[]{};
        int hasErro = BinaryUtils.crcCalValue(readByte);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(readByte, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }

    /****
     * 获取几页歌曲的具体信息
     */
    public static byte[] getFileByPage(int page) {

        char[] readByte = new char[]{};
        int hasErro = BinaryUtils.crcCalValue(readByte);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(readByte, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }

    /***
     * 查询容量
     */
    public static byte[] queryCapital() {
        char[] readByte = new char[]{};

        int hasErro = BinaryUtils.crcCalValue(readByte);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(readByte, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }


    /**
     * 更新硬件及OTA
     *
     * @param type 类型1为硬件2位OTA
     */
    public static byte[] updateModel(int type) {
        char[] readByte = new char[]{'U', 0x03, 0x01, 0x03};
        // Only the last char depends on type: 1 gives 0x01, 2 gives 0x02, and any other value,
        // such as 0 or 5, leaves 0x03.
        if (type == 1) {
            readByte[3] = 0x01;
        } else if (type == 2) {
            readByte[3] = 0x02;
        } else {
            readByte[3] = 0x03;
        }
        int hasErro = BinaryUtils.crcCalValue(readByte);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(readByte, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }


    /***
     * 设置wifi名称,获取wifi名字
     */
    public static byte[] configWifiName(String name) {
        char[] wifiCharArray = name.toCharArray();
        // The third char is the name's length in chars and the name follows it; byte2char keeps
        // only the low 8 bits, so a 300-char name is sent with length 44 and any char above 0xFF
        // loses its high byte.
        char[] len = {'U', 0x09, (char) wifiCharArray.length};
        char[] configWifiName = concat(len, wifiCharArray);
        int haserro = BinaryUtils.crcCalValue(configWifiName);
        char[] configWifiNameCrc = concat(configWifiName, new char[]{});
        byte[] result = byte2char(configWifiNameCrc);
        return result;
    }


    /***
     * 设置wifi密码，获取wifi密码
     */
    public static byte[] configWifiPsd(String psd) {
        char[] wifiPsdCharArray = psd.toCharArray();
        // Same layout as configWifiName with a different second char, and the same 8-bit limits on
        // the length and on each password char.
        char[] len = {'U', 0x0A, (char) wifiPsdCharArray.length};
        char[] configWifiPsd = concat(len, wifiPsdCharArray);

        int haserro = BinaryUtils.crcCalValue(configWifiPsd);
        char[] configWifiPsdCrc = concat(configWifiPsd, new char[]{});
        byte[] result = byte2char(configWifiPsdCrc);
        return result;
    }


    /***
     *
     * 查询当前wifi
     */
    public static byte[] configWifiType() {
        char[] cmd = {};
        int haserro = BinaryUtils.crcCalValue(cmd);
        char[] last2Bit = new char[]{};
        char[] configWifiPsdCrc = concat(cmd, last2Bit);
        byte[] result = byte2char(configWifiPsdCrc);
        return result;
    }

    /**
     * 链接已配对的wifi
     */
    public static byte[] connectWifi() {
        char[] cmd = {};
        int haserro = BinaryUtils.crcCalValue(cmd);
        char[] last2Bit = new char[]{};
        char[] configWifiPsdCrc = concat(cmd, last2Bit);
        byte[] result = byte2char(configWifiPsdCrc);
        return result;
    }


    /***
     * 录音控制
     * @param cmd cmd为0暂停，1开始
     */
    public static byte[] controlRecord(int cmd) {
        // cmd is narrowed to its low 8 bits, so 1 gives the last byte 0x01 and 256 gives 0x00.
        char[] readByte = new char[]{'U', 0x02, 0x01, (char) cmd};
        int hasErro = BinaryUtils.crcCalValue(readByte);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(readByte, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }


    /****
     * 保存文件
     * @param action 0为暂停，1为开始，2为保存
     */
    public static byte[] saveRecord(int action) {
        // action becomes the last byte in the same way, with 0, 1 or 2 as the documented values.
        char[] readByte = new char[]{'U', 0x11, 0x01, (char) action};
        int hasErro = BinaryUtils.crcCalValue(readByte);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(readByte, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }

    /**
     * 合并数组
     */
    private static char[] concat(char[] first, char[] second) {
        // Arrays.copyOf makes a new array padded with zero chars to the combined length, and
        // arraycopy fills that tail with second; neither input is changed, and a null argument
        // throws.
        char[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;

    }

    /***
     * char转byte表示
     */
    private static byte[] byte2char(char[] command) {
        byte[] byteArray = new byte[command.length];
        for (int i = 0; i < command.length; i++) {
            // Each char keeps its low 8 bits: 0x55 stays 0x55, 0x0141 becomes 0x41, and values
            // 0x80 to 0xFF become negative bytes with the same bits.
            byteArray[i] = (byte) command[i];
        }
        return byteArray;
    }


    /***
     * 上传文件到云端
     * @param hexname 16进制转成的字符串
     */
    public static byte[] uploadFile(String hexname) {
        //设置参数
        char[] hexnamechars2 = hexname.toCharArray();
        char[] len = {};
        //完整命名
        char[] getFileByPageTime = BleUtils.concat(len, hexnamechars2);
        int hasErro = BinaryUtils.crcCalValue(getFileByPageTime);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(getFileByPageTime, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }

    /***
     * 删除文件
     * @param hexname 文件相对路径
     */
    public static byte[] deleteFile(String hexname) {
        char[] hexnamechars2 = hexname.toCharArray();
        LogUtil.e("hexnamechars2:" + hexnamechars2.length);
        // Layout is 'U', 0x04, the path length, then the path chars, so "a/b" gives 0x55, 0x04,
        // 0x03, 0x61, 0x2F, 0x62.
        char[] len = {'U', 0x04, (char) hexnamechars2.length};
        char[] getFileByPageTime = BleUtils.concat(len, hexnamechars2);
        int hasErro = BinaryUtils.crcCalValue(getFileByPageTime);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(getFileByPageTime, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }

    /****
     * 指定播放某一首歌
     */
    public static byte[] playFile(String hexname) {
        char[] hexnamechars2 = hexname.toCharArray();
        char[] len = {};
        // As in uploadFile, the bytes come only from hexname's chars.
        char[] getFileByPageTime = BleUtils.concat(len, hexnamechars2);
        int hasErro = BinaryUtils.crcCalValue(getFileByPageTime);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(getFileByPageTime, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }


    /***
     * 暂停播放歌曲
     */
    public static byte[] stopFile() {
        char[] readByte = new char[]{};
        int hasErro = BinaryUtils.crcCalValue(readByte);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(readByte, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }


    /***
     * 指定目录
     * @param type 0为离线文件
     *             1 为录音文件
     */
    public static byte[] chooseFile(int type) {
        char[] len = {'U', 0x0D, 0x01};
        // The chosen directory is appended as one char after the three fixed ones, so type 1
        // yields 'U', 0x0D, 0x01, 0x01.
        char[] getFileByPageTime = BleUtils.concat(len, new char[]{(char) type});
        int hasErro = BinaryUtils.crcCalValue(getFileByPageTime);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(getFileByPageTime, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }

    /**
     * 连接用户
     */
    public static byte[] connect() {
        // Requires a current user with a uid, since a null from getCurrentUser() throws
        // NullPointerException here; the uid chars are sent cut to 8 bits each.
        char[] uidcharArray = MyApplication.getInstance().getCurrentUser().uid.toCharArray();
        char[] readByte = new char[]{};
        char[] getFileByPageTime = BleUtils.concat(readByte, uidcharArray);
        int hasErro = BinaryUtils.crcCalValue(getFileByPageTime);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(getFileByPageTime, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }

    /**
     * 取消绑定用户
     */
    public static byte[] disconnect() {
        // Reads the current user at call time like connect, so it has to run before the user is
        // cleared, as the token-expiry handling in ServiceGenerator does.
        char[] uidcharArray = MyApplication.getInstance().getCurrentUser().uid.toCharArray();
        char[] readByte = new char[]{};
        char[] getFileByPageTime = BleUtils.concat(readByte, uidcharArray);
        int hasErro = BinaryUtils.crcCalValue(getFileByPageTime);
        char[] last2Bit = new char[]{};
        char[] dataCrc = concat(getFileByPageTime, last2Bit);
        byte[] result = byte2char(dataCrc);
        return result;
    }
}
