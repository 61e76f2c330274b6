/*
 * Stores signed-in users in the user table and finds the current one. save() inserts on first use
 * and later updates the same row. getCurrentUser reads the saved uid from shared preferences and
 * looks it up through getUserById, so the result depends on both the preference and the table.
 */
package com.bradavan.recordingpen.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.utils.SPUtils;

/**
 * 登录过的用户
 */
public class User {
    private long id;
    public String uid;
    public String phone;
    public int type;
    public String token;
    public String nickname;
    public int sex;
    public String avatar;

    public void save() {
        ContentValues values = new ContentValues();
        values.put("uid", uid);
        values.put("phone", phone);
        values.put("type", type);
        values.put("token", token);
        values.put("nickname", nickname);
        values.put("sex", sex);
        values.put("avatar", avatar);
        // Keeping the id makes a second save, for example after a nickname change, update this row
        // instead of adding a duplicate user.
        id = DbHelper.save("user", id, values);
    }

    public static User getUserById(String uid) {
        // Android throws when a null is bound as a query argument, so a missing uid is answered
        // with null before any query runs.
        if (uid == null) {
            return null;
        }
        Cursor c = DbHelper.query("user", "uid = ?", uid);
        try {
            // Only the first row in _id order is turned into a User, so with duplicate uids the
            // oldest one wins.
            return c.moveToFirst() ? from(c) : null;
        } finally {
            c.close();
        }
    }

    //当前登录的用户(MyApplication.setCurrentUser 记下的 uid),没有时为 null
    public static User getCurrentUser() {
        // With no stored uid the preference default is null, which getUserById turns into a null
        // result without touching the database.
        return getUserById(SPUtils.get(MyApplication.getInstance(), "uid", null));
    }

    private static User from(Cursor c) {
        User user = new User();
        user.id = DbHelper.id(c);
        user.uid = DbHelper.str(c, "uid");
        user.phone = DbHelper.str(c, "phone");
        user.type = (int) DbHelper.num(c, "type");
        user.token = DbHelper.str(c, "token");
        user.nickname = DbHelper.str(c, "nickname");
        user.sex = (int) DbHelper.num(c, "sex");
        user.avatar = DbHelper.str(c, "avatar");
        return user;
    }
}
