/*
 * Drives the app's request service against a shared backend, where each test registers a fresh
 * phone number and then checks a login, a wrong password or a bad token. The register helper first
 * asks for a verification SMS and proves that a wrong code is refused. It then registers with the
 * value lastSmsCode returns for that phone. Because every test uses the same backend, each
 * instance draws its own random phone.
 */
package com.bradavan.recordingpen.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.constant.Constants;
import com.bradavan.recordingpen.db.User;
import com.bradavan.recordingpen.result.RegisterResult;
import com.bradavan.recordingpen.result.UserResult;
import com.bradavan.recordingpen.stub.BackendStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * J4, J2, J9 at the request level: the app's ServiceGenerator and ParamsHelper against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRequestsTest {
    private BackendStandIn backend;
    private AccessRequestService service;
    /**
     * nextInt(90000000) gives 0 to 89999999, so the suffix runs from 10000000 to 99999999 and the
     * number is always 11 digits; for example, 0 gives 13910000000.
     */
    private final String phone = "139" + (10000000 + new Random().nextInt(90000000));

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.shared();
        // Constants.BASE_URL must equal the backend's address, and the message flags the case
        // where the constant was read before the backend started.
        assertEquals("Constants.BASE_URL was read before the stand-in started", backend.baseUrl(), Constants.BASE_URL);
        service = ServiceGenerator.getRequestService();
    }

    private RegisterResult register() {
        assertEquals(0, service.verification(ParamsHelper.verification(phone, 1)).toBlocking().single().errcode);
        RegisterResult wrong = service.register(ParamsHelper.register(phone, "secret1", "x")).toBlocking().single();
        assertFalse(wrong.getErrcode() == 0);
        RegisterResult result = service.register(ParamsHelper.register(phone, "secret1", backend.lastSmsCode(phone)))
                .toBlocking().single();
        // The server's error message is the assertion message, so a failed registration shows why.
        assertEquals(result.getErrmsg(), 0, result.getErrcode());
        return result;
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() {
        String uid = register().getData().getUid();
        RegisterResult login = service.login(ParamsHelper.login(phone, "secret1")).toBlocking().single();
        assertEquals(0, login.getErrcode());
        assertEquals(uid, login.getData().getUid());
        assertNotNull(login.getData().getToken());
        // the phone is taken now
        assertFalse(service.verification(ParamsHelper.verification(phone, 1)).toBlocking().single().errcode == 0);
    }

    @Test
    public void wrongPasswordIsRefused() {
        register();
        RegisterResult login = service.login(ParamsHelper.login(phone, "secret2")).toBlocking().single();
        assertFalse(login.getErrcode() == 0);
        assertNotNull(login.getErrmsg());
        assertNull(login.getData());
    }

    @Test
    public void unknownTokenIs400006AndEndsTheSession() {
        User user = new User();
        user.uid = register().getData().getUid();
        // A token the backend never issued, paired with a real uid, so only the token is wrong.
        user.token = "expired";
        user.save();
        MyApplication.getInstance().setCurrentUser(user);

        UserResult info = service.getInfo(ParamsHelper.getInfo()).toBlocking().single();
        assertEquals(400006, info.getErrcode());
        assertNotNull(info.getErrmsg());
        // Idles the main looper before checking, so a logout posted to it has run by the time the
        // current user is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MyApplication.getInstance().getCurrentUser());
    }
}
