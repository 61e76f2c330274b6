/*
 * Opens the app's single SQLite database and creates its five tables on first use. The static
 * helpers route every row class through one path: db() returns the writable database, save()
 * inserts or updates by row id, query() reads rows in _id order, and str/num/id read columns by
 * name from a cursor. All access goes through db(), so every table shares one helper instance per
 * application context.
 */
package com.bradavan.recordingpen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradavan.recordingpen.MyApplication;

/**
 * 本地数据库: user / device / down / upload / voice 五张表
 */
class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "recordingpen.db";
    /**
     * Passed to SQLiteOpenHelper, which calls onCreate when no database file exists and onUpgrade
     * when this number is higher than the version stored in an existing file.
     */
    private static final int DB_VERSION = 1;

    /**
     * Cached helper and the context it was built with; both are guarded by the synchronized db(),
     * and the helper is rebuilt whenever MyApplication.getInstance() returns a different object.
     */
    private static DbHelper sHelper;
    private static Context sContext;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    //当前 Application 的数据库
    static synchronized SQLiteDatabase db() {
        Context context = MyApplication.getInstance();
        // Compares by reference, so a new Application instance gets a fresh helper bound to it
        // instead of one holding the old context.
        if (sHelper == null || sContext != context) {
            sHelper = new DbHelper(context);
            sContext = context;
        }
        // The first call creates or opens the file, which runs onCreate on a new database; later
        // calls return the already open database.
        return sHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Booleans from the row classes are stored in INTEGER columns as 1 or 0, which is why
        // lookups elsewhere test "isfinish = 1" and readers test "!= 0".
        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, phone TEXT, type INTEGER,"
                + " token TEXT, nickname TEXT, sex INTEGER, avatar TEXT)");
        db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT, deviceName TEXT, type INTEGER)");
        db.execSQL("CREATE TABLE down (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, url TEXT, name TEXT, time TEXT,"
                + " length INTEGER, current INTEGER, total INTEGER, isfinish INTEGER, ispause INTEGER)");
        db.execSQL("CREATE TABLE upload (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, name TEXT, time TEXT,"
                + " length INTEGER, current INTEGER, total INTEGER, isfinish INTEGER, ispause INTEGER, alumbid INTEGER)");
        db.execSQL("CREATE TABLE voice (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, name TEXT, time TEXT, length INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //新行插入并返回行号,已有行按行号更新
    static long save(String table, long id, ContentValues values) {
        // An id of 0 or less means the row was never saved: for example a new Device with id 0 is
        // inserted and gets the new row id, say 5, and its next save updates _id 5. insert returns
        // -1 if the row cannot be written.
        if (id > 0) {
            db().update(table, values, "_id = ?", new String[]{String.valueOf(id)});
            return id;
        }
        return db().insert(table, null, values);
    }

    static void delete(String table, long id) {
        db().delete(table, "_id = ?", new String[]{String.valueOf(id)});
    }

    //按条件查询,按插入顺序
    static Cursor query(String table, String selection, String... args) {
        // A null selection returns every row. Ordering by _id means the first match of any lookup
        // is the oldest row with that value.
        return db().query(table, null, selection, args, null, null, "_id");
    }

    static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, so a
        // misspelled column name fails at once rather than reading a wrong index.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    static long num(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    static long id(Cursor c) {
        return num(c, "_id");
    }
}
