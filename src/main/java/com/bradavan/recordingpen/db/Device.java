/*
 * Maps rows of the device table to Device objects and back. save() goes through DbHelper.save, so
 * the first call inserts the row and later calls update it. Lookups go through one private find
 * that turns each cursor row into an object, always in insertion order.
 */
package com.bradavan.recordingpen.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加过的录音笔, type 为 -1 表示录音笔
 */
public class Device {
    /**
     * Row id, 0 until the first save; only objects loaded from the table or already saved carry a
     * real id.
     */
    private long id;
    public String mac;
    public String deviceName;
    public int type;

    public void save() {
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        values.put("deviceName", deviceName);
        values.put("type", type);
        // Storing the returned id turns the next save into an update of the same row instead of a
        // second insert.
        id = DbHelper.save("device", id, values);
    }

    public static Device getDeviceByMac(String mac) {
        List<Device> list = find("mac = ?", mac);
        // Several rows may share a mac; the oldest one is returned, or null when none match.
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Device> getDeviceList() {
        return find(null);
    }

    public static void deleteDevicesByMac(String mac) {
        // Removes every row with this mac in one statement, not only the row behind one object;
        // Device objects already in memory keep their old id.
        DbHelper.db().delete("device", "mac = ?", new String[]{mac});
    }

    private static List<Device> find(String selection, String... args) {
        List<Device> list = new ArrayList<>();
        Cursor c = DbHelper.query("device", selection, args);
        try {
            while (c.moveToNext()) {
                Device device = new Device();
                device.id = DbHelper.id(c);
                device.mac = DbHelper.str(c, "mac");
                device.deviceName = DbHelper.str(c, "deviceName");
                // type is read as a long and narrowed to int, matching how it was written from an
                // int field.
                device.type = (int) DbHelper.num(c, "type");
                list.add(device);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
