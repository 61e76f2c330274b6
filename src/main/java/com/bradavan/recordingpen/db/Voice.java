/*
 * Maps rows of the voice table to Voice objects and back. save() inserts on the first call and
 * updates the same row afterwards, and delete() removes that row. All reads share one private find
 * that fills objects in insertion order.
 */
package com.bradavan.recordingpen.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机录音(及合并出的文件), length 为秒数
 */
public class Voice {
    private long id;
    public String path;
    public String name;
    public String time;
    public long length;

    public void save() {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("name", name);
        values.put("time", time);
        values.put("length", length);
        // Storing the id returned by DbHelper.save makes later saves update the same row.
        id = DbHelper.save("voice", id, values);
    }

    public void delete() {
        // Removes the row with this object's id; an object never saved has id 0 and matches no
        // row.
        DbHelper.delete("voice", id);
    }

    public static Voice getVoiceByPath(String path) {
        // Returns the oldest row with this path, or null if none was saved.
        List<Voice> list = find("path = ?", path);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Voice> getVoiceList() {
        // Every recording, oldest first, since DbHelper.query orders by _id.
        return find(null);
    }

    private static List<Voice> find(String selection, String... args) {
        List<Voice> list = new ArrayList<>();
        Cursor c = DbHelper.query("voice", selection, args);
        try {
            while (c.moveToNext()) {
                Voice voice = new Voice();
                voice.id = DbHelper.id(c);
                voice.path = DbHelper.str(c, "path");
                voice.name = DbHelper.str(c, "name");
                voice.time = DbHelper.str(c, "time");
                voice.length = DbHelper.num(c, "length");
                list.add(voice);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
