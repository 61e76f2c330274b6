/*
 * Checks the parameter maps ParamsHelper builds for requests, with a fixed current user (uid 42,
 * token tok) saved before each test. A map's sign must equal DtUtils.getSign over every other key
 * with Constants.SIGN_EXTRA. It must not depend on the order keys were put in, and it must change
 * when a value or key changes. Username and password are AES-encoded, while the SMS code stays
 * plain.
 */
package com.bradavan.recordingpen.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.dtlite.DtUtils;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.constant.Constants;
import com.bradavan.recordingpen.db.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ParamsHelperTest {

    @Before
    public void login() {
        User user = new User();
        user.uid = "42";
        user.token = "tok";
        user.save();
        MyApplication.getInstance().setCurrentUser(user);
    }

    /**
     * Copies the map and drops sign, so the sign can be recomputed over exactly the keys it covers
     * without changing the map under test.
     */
    private static Map<String, String> withoutSign(Map<String, String> map) {
        Map<String, String> copy = new HashMap<>(map);
        copy.remove("sign");
        return copy;
    }

    @Test
    public void mapsCarryCommonAndUserKeysAndSignOverExactlyThem() {
        Map<String, String> map = ParamsHelper.getCollectList(3);
        // Sorting through a TreeMap makes the comparison independent of the map's order, and the
        // ten keys must match exactly, none missing and none extra.
        assertEquals(new TreeMap<>(map).keySet().toString(),
                Arrays.asList("brand", "mac", "page", "platform", "rtime", "sign", "systemVersion", "token", "uid", "version").toString());
        assertEquals("42", map.get("uid"));
        assertEquals("tok", map.get("token"));
        assertEquals("3", map.get("page"));
        assertEquals("1", map.get("platform"));
        assertEquals(DtUtils.getSign(withoutSign(map), Constants.SIGN_EXTRA), map.get("sign"));
    }

    @Test
    public void signIsSortedAndChangesWithValuesAndKeys() {
        Map<String, String> map = withoutSign(ParamsHelper.getInfo());
        String sign = ParamsHelper.getSign(map);
        // the order the keys were put in does not matter
        Map<String, String> reversed = new LinkedHashMap<>();
        // descendingKeySet gives the keys in reverse alphabetical order, and LinkedHashMap keeps
        // that insertion order, so the entries are the same but their order differs.
        for (String key : new TreeMap<>(map).descendingKeySet()) {
            reversed.put(key, map.get(key));
        }
        assertEquals(sign, ParamsHelper.getSign(reversed));
        // a changed value or an extra key gives another sign
        Map<String, String> changed = new HashMap<>(map);
        changed.put("uid", "43");
        assertNotEquals(sign, ParamsHelper.getSign(changed));
        Map<String, String> extra = new HashMap<>(map);
        // The sign must change here, so the getInfo map must not already hold page set to 1.
        extra.put("page", "1");
        assertNotEquals(sign, ParamsHelper.getSign(extra));
    }

    @Test
    public void encodedFieldsDecodeBackAndPlainFieldsStayPlain() throws Exception {
        Map<String, String> register = ParamsHelper.register("13800000000", "secret1", "1234");
        assertEquals("13800000000", AES256Cipher.AES_Decode(register.get("username")));
        assertEquals("secret1", AES256Cipher.AES_Decode(register.get("password")));
        // Also checks that the encoded password does not carry the plain text inside it.
        assertTrue(!register.get("password").contains("secret1"));
        assertEquals("1234", register.get("vcode"));
        assertEquals(DtUtils.getSign(withoutSign(register), Constants.SIGN_EXTRA), register.get("sign"));

        Map<String, String> verify = ParamsHelper.verification("13800000000", 2);
        assertEquals("13800000000", AES256Cipher.AES_Decode(verify.get("username")));
        assertEquals("2", verify.get("type"));
    }
}
