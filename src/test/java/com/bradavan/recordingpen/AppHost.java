package com.bradavan.recordingpen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradavan.recordingpen.activitys.SpashActivity;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.AlumResult;
import com.bradavan.recordingpen.result.RegisterResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.SPUtils;
import com.bradavan.recordingpen.utils.UploadManager;
import com.bradavan.recordingpen.stub.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Runs the app as the phone would under Robolectric: from the launcher, against the backend stand-in, following each
 * activity the app starts.
 */
public final class AppHost {

    /** The password of the accounts signIn() makes. */
    public static final String PASSWORD = "secret1";

    /**
     * Static helpers only.
     */
    private AppHost() {
    }

    /** The backend stand-in, with recordingpen.base.url pointing at it (before the app reads it). */
    public static BackendStandIn backend() {
        try {
            return BackendStandIn.shared();
        } catch (IOException e) {
            // Wrapped unchecked so callers need not declare IOException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new account registered through the app's own requests and kept as the current user, with the OSS parameters
     * stored the way the login screen stores them; the app then starts on the main screen.
     */
    public static User signIn() {
        BackendStandIn backend = backend();
        String phone = newPhone();
        RegisterResult result = register(phone);
        User user = new User();
        user.uid = result.getData().getUid();
        user.token = result.getData().getToken();
        user.phone = phone;
        user.type = 1;
        user.save();
        MyApplication app = MyApplication.getInstance();
        app.setCurrentUser(user);
        SPUtils.put(app, "endpoint", backend.ossEndpoint());
        SPUtils.put(app, "bucket", backend.bucket());
        // Called only after endpoint and bucket are stored.
        app.getOssBaseParams();
        return user;
    }

    /** A phone number no account has yet. */
    public static String newPhone() {
        // 100000000 plus 0..899999999 is always nine digits, so the result is eleven digits
        // starting 13, such as 13123456789.
        return "13" + (100000000 + new Random().nextInt(900000000));
    }

    /** Registers phone with PASSWORD through the app's own requests (SMS code from the stand-in). */
    public static RegisterResult register(String phone) {
        // Called for its effect only, before ServiceGenerator builds the request service.
        backend();
        AccessRequestService service = ServiceGenerator.getRequestService();
        // toBlocking().single() holds the test thread until the one response; an error response
        // throws here.
        service.verification(ParamsHelper.verification(phone, 1)).toBlocking().single();
        // The SMS code is read only after verification has returned.
        return service.register(ParamsHelper.register(phone, PASSWORD, backend().lastSmsCode(phone))).toBlocking().single();
    }

    /** Starts the launcher activity, lets the 2 s splash pass and returns the screen that follows. */
    public static Activity launch() {
        backend();
        Robolectric.buildActivity(SpashActivity.class).setup();
        // Runs the main-looper tasks due within the next 2 s, which lets the splash delay pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return next();
    }

    /** Creates and shows the activity the app asked for last (startActivity or startActivityForResult). */
    public static Activity next() {
        // Each call consumes one started intent, so a second call needs another start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view with this id on the screen, then idles the main looper (ButterKnife's debounce resets). */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle() runs only tasks already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the services the app started (Robolectric runs none itself) and hands them to its later bindService calls. */
    public static void startServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Polls until empty, so services started while creating earlier ones are also run.
        while ((intent = app.getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // flags 0 and startId 1, as for a first start.
                Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                // Must run before the app calls bindService for this component.
                app.setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper while other threads (network, OSS, Bluetooth) work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        // 30 s of wall clock; idle() never moves the looper clock, so delayed posts do not fire
        // while waiting.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts of a screen, in layout order. */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // Invisible or gone views are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint; a hint shows in brackets only for empty text. Each entry ends
            // with " | ", as in "Login | [Phone] | ".
            if (text.getText().length() > 0) {
                sb.append(text.getText()).append(" | ");
            } else if (text.getHint() != null) {
                sb.append('[').append(text.getHint()).append("] | ");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    /** Creates a private album (no cover) for the current user through the app's request; returns its id. */
    public static String addAlbum(String title) {
        Map<String, RequestBody> parts = new HashMap<>();
        for (Map.Entry<String, String> e : ParamsHelper.addSpecial(1, title).entrySet()) {
            // Every field goes as a multipart text part; null for the file part means no cover.
            parts.put(e.getKey(), RequestBody.create(MediaType.parse("multipart/form-data"), e.getValue()));
        }
        // The response is not used; the id is looked up by title, so with duplicate titles the
        // first match is returned.
        ServiceGenerator.getRequestService().addSpecial(parts, null).toBlocking().single();
        return albumId(title);
    }

    /** The id of the current user's album with this title (the default one is "未分类"). */
    public static String albumId(String title) {
        AlumResult all = ServiceGenerator.getRequestService().getAlumList(ParamsHelper.getAlumlist(0)).toBlocking().single();
        for (AlumResult.DataBean album : all.getData()) {
            if (album.getTitle().equals(title)) {
                return album.getId();
            }
        }
        // No album with this title fails the test.
        throw new AssertionError("no album " + title);
    }

    /** Uploads size random bytes as a sound file into an album through UploadManager (its OSS callback files it). */
    public static void upload(String albumId, String name, int size) {
        MyApplication app = MyApplication.getInstance();
        File file = new File(app.getFilesDir(), name);
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        // The latch's countDown and await make the callback's write visible to this thread.
        String[] failure = {null};
        CountDownLatch done = new CountDownLatch(1);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            UploadManager.getInstance(app).setInterface(new UploadManager.uploadInterface() {
                public void onProgress(String path, long currentSize, long totalSize) {
                }

                public void success(String path) {
                    done.countDown();
                }

                public void fail(String error) {
                    failure[0] = error;
                    done.countDown();
                }
            });
            // The object key is sounds/<uid>/<albumId>/<name>, for example sounds/42/7/a.wav.
            UploadManager.getInstance(app).asyncPutObjectFromLocalFile(
                    "sounds/" + app.getCurrentUser().uid + "/" + albumId + "/" + name, file.getPath());
            // A timeout and a failure both fail; on a timeout the message reads null.
            if (!done.await(20, TimeUnit.SECONDS) || failure[0] != null) {
                throw new AssertionError("upload failed: " + failure[0]);
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            // Cleared in finally so a later upload never counts down this test's latch.
            UploadManager.getInstance(app).setInterface(null);
        }
    }
}
