/*
 * Keeps a static list of Activity references so that all open pages, or every page of one class
 * name, can be finished together; pages add and remove themselves.
 */
package com.bradavan.dtlibrary.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的 Activity 栈
 */
public class Activitystack {
    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    //关闭所有页面
    public static void finishAll() {
        // Loops over a copy so the list may change while pages finish without breaking the
        // iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    //按类名关闭页面
    public static void finishActivity(String name) {
        for (Activity activity : new ArrayList<>(activities)) {
            // Compares simple names, so a name matches that class in any package; finished entries
            // stay listed until removeActivity is called.
            if (activity.getClass().getSimpleName().equals(name)) {
                activity.finish();
            }
        }
    }
}
