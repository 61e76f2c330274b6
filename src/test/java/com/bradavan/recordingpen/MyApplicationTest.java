/*
 * Checks that MyApplication keeps the signed-in user and the storage client across a restart.
 * restart() builds a second instance on the running application's base context, so it reads back
 * what the first instance stored. Each test changes state through the live instance and checks it
 * through a fresh one.
 */
package com.bradavan.recordingpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;

import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    // a new application instance on the same data, as after the process restarts
    private static MyApplication restart() {
        MyApplication app = new MyApplication();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection. Passing
        // the running app's base context lets the new instance see the data the first one wrote.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        // onCreate has to make the new instance the one getInstance() returns, because later steps
        // read through getInstance().
        assertSame(app, MyApplication.getInstance());
        return app;
    }

    @Test
    public void currentUserSurvivesRestartUntilCleared() {
        assertNull(MyApplication.getInstance().getCurrentUser());
        User user = new User();
        user.uid = "9";
        user.token = "tk";
        user.nickname = "me";
        // The user row is saved first, so User.getCurrentUser() below finds it from the database
        // as well as from the application.
        user.save();
        MyApplication.getInstance().setCurrentUser(user);

        User back = restart().getCurrentUser();
        assertEquals("9", back.uid);
        assertEquals("tk", back.token);
        assertEquals("me", back.nickname);
        assertEquals("9", User.getCurrentUser().uid);

        // an invalid token clears it
        MyApplication.getInstance().setCurrentUser(null);
        // After the user is set to null, a fresh instance starts with no user.
        assertNull(restart().getCurrentUser());
    }

    @Test
    public void ossIsBuiltFromTheKeptBaseParams() {
        MyApplication app = MyApplication.getInstance();
        assertNull(app.oss);
        SPUtils.put(app, "endpoint", "http://localhost:1");
        SPUtils.put(app, "bucket", "pen");
        // getOssBaseParams reads the endpoint and bucket put above and builds the client from
        // them. Bucket "pen" shows the values were read.
        app.getOssBaseParams();
        assertNotNull(app.oss);
        assertEquals("pen", app.bucket);
        // and again after a restart
        MyApplication again = restart();
        assertNotNull(again.oss);
        assertEquals("pen", again.bucket);
    }
}
