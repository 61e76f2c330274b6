/*
 * Maps rows of the down table to Down objects and back. save() inserts on the first call and
 * updates the same row afterwards, while delete() removes the row by its id. All reads share one
 * private find that builds objects in insertion order, and the public lookups differ only in their
 * WHERE clause.
 */
package com.bradavan.recordingpen.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务, isfinish 为 true 时已下载到 path
 */
public class Down {
    private long id;
    public String path;
    public String url;
    public String name;
    public String time;
    public long length;
    public long current;
    public long total;
    public boolean isfinish;
    public boolean ispause;

    public void save() {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("url", url);
        values.put("name", name);
        values.put("time", time);
        values.put("length", length);
        values.put("current", current);
        values.put("total", total);
        values.put("isfinish", isfinish);
        values.put("ispause", ispause);
        // Keeps the row id so later saves update this row; current, total and the pause flag are
        // saved together with the other columns each time.
        id = DbHelper.save("down", id, values);
    }

    public void delete() {
        // Uses the stored id, so on an object that was never saved or loaded (id 0) no row matches
        // and nothing is deleted.
        DbHelper.delete("down", id);
    }

    //合并得到的文件没有 url
    public static Down getDownByUrl(String url) {
        // SQL's "url = ?" never matches a NULL column, so a null url needs its own IS NULL clause
        // to find rows saved without one.
        List<Down> list = url == null ? find("url IS NULL") : find("url = ?", url);
        return list.isEmpty() ? null : list.get(0);
    }

    //已下载完成的文件
    public static Down getDownedByPath(String path) {
        // Boolean true was stored as 1, so this matches only finished rows; an unfinished row with
        // the same path is ignored.
        List<Down> list = find("path = ? AND isfinish = 1", path);
        return list.isEmpty() ? null : list.get(0);
    }

    //全部下载任务(完成的和未完成的)
    public static List<Down> getDownList() {
        return find(null);
    }

    /**
     * Same filter as getDownedByPath without the path condition, so the result holds every
     * finished download, oldest first.
     */
    public static List<Down> getDownedList() {
        return find("isfinish = 1");
    }

    private static List<Down> find(String selection, String... args) {
        List<Down> list = new ArrayList<>();
        Cursor c = DbHelper.query("down", selection, args);
        try {
            while (c.moveToNext()) {
                Down down = new Down();
                down.id = DbHelper.id(c);
                down.path = DbHelper.str(c, "path");
                down.url = DbHelper.str(c, "url");
                down.name = DbHelper.str(c, "name");
                down.time = DbHelper.str(c, "time");
                down.length = DbHelper.num(c, "length");
                down.current = DbHelper.num(c, "current");
                down.total = DbHelper.num(c, "total");
                // Any non-zero value reads as true, which matches the 1 written by ContentValues
                // for true.
                down.isfinish = DbHelper.num(c, "isfinish") != 0;
                down.ispause = DbHelper.num(c, "ispause") != 0;
                list.add(down);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
