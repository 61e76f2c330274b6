/*
 * Maps rows of the upload table to Upload objects and back. save() inserts the first time and
 * updates the same row on later calls, and delete() removes it by row id. Reads go through a
 * private find that builds objects in _id order, and rows are looked up by local file path.
 */
package com.bradavan.recordingpen.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传任务, 以本地文件 path 区分, alumbid 为目标专辑
 */
public class Upload {
    private long id;
    public String path;
    public String name;
    public String time;
    public long length;
    public long current;
    public long total;
    public boolean isfinish;
    public boolean ispause;
    public int alumbid;

    public void save() {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("name", name);
        values.put("time", time);
        values.put("length", length);
        values.put("current", current);
        values.put("total", total);
        values.put("isfinish", isfinish);
        values.put("ispause", ispause);
        values.put("alumbid", alumbid);
        // The returned id is kept so progress saves during an upload update one row rather than
        // adding new ones.
        id = DbHelper.save("upload", id, values);
    }

    public void delete() {
        // Deletes by row id, so it affects only an object that was saved or loaded; with id 0
        // nothing is removed.
        DbHelper.delete("upload", id);
    }

    public static Upload getUploadByPath(String path) {
        // If the same path was saved more than once, the oldest row is returned; null means no
        // upload with that path.
        List<Upload> list = find("path = ?", path);
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<Upload> getUploadList() {
        // Returns finished and unfinished uploads together; callers split them by isfinish.
        return find(null);
    }

    private static List<Upload> find(String selection, String... args) {
        List<Upload> list = new ArrayList<>();
        Cursor c = DbHelper.query("upload", selection, args);
        try {
            while (c.moveToNext()) {
                Upload upload = new Upload();
                upload.id = DbHelper.id(c);
                upload.path = DbHelper.str(c, "path");
                upload.name = DbHelper.str(c, "name");
                upload.time = DbHelper.str(c, "time");
                upload.length = DbHelper.num(c, "length");
                upload.current = DbHelper.num(c, "current");
                upload.total = DbHelper.num(c, "total");
                upload.isfinish = DbHelper.num(c, "isfinish") != 0;
                upload.ispause = DbHelper.num(c, "ispause") != 0;
                // alumbid is stored as INTEGER and narrowed back to int here.
                upload.alumbid = (int) DbHelper.num(c, "alumbid");
                list.add(upload);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
