// Stands in for the app's server: the request plumbing its API paths share (sign, token, paging, JSON).
package com.bradavan.recordingpen.stub;

import com.bradavan.dtlibrary.DtLibrary;
import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.dtlite.DtUtils;
import com.bradavan.recordingpen.constant.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

abstract class Api {
    static final int PAGE_SIZE = 10;

    static final int BAD_SIGN = 400001;
    static final int BAD_PARAM = 400002;
    static final int BAD_TOKEN = 400006;
    static final int PHONE_TAKEN = 400101;
    static final int NO_USER = 400102;
    static final int BAD_VCODE = 400103;
    static final int BAD_PASSWORD = 400104;
    static final int NO_ALBUM = 400201;
    static final int NO_FILE = 400202;
    static final int SELF = 400301;
    static final int ALREADY_FRIEND = 400302;
    static final int NOT_FRIEND = 400303;
    static final int REGISTERED = 400304;
    static final int NO_GROUP = 400401;
    static final int IN_GROUP = 400402;
    static final int APPLIED = 400403;
    static final int NOT_CREATOR = 400404;
    static final int CREATOR_QUIT = 400405;
    static final int NOT_MEMBER = 400406;
    static final int NO_APPLY = 400407;


    final BackendStandIn server;
    final Data d;

    Api(BackendStandIn server) {
        this.server = server;
        this.d = server.data;
    }

    abstract void register(Map<String, Route> routes);

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    static final class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One path: signed with every field but sign (or only signKeys), and with token+uid when auth. */
    final class Route {
        final boolean auth;
        final String[] signKeys;
        final Handler handler;

        Route(boolean auth, String[] signKeys, Handler handler) {
            this.auth = auth;
            this.signKeys = signKeys;
            this.handler = handler;
        }

        Object answer(Call c) throws JSONException {
            try {
                if (signKeys == null || signKeys.length > 0) {
                    Map<String, String> signed = new HashMap<>(c.params);
                    signed.remove("sign");
                    if (signKeys != null) signed.keySet().retainAll(Arrays.asList(signKeys));
                    // the app signs with Constants.SIGN_EXTRA, dtlibrary callers with their DtLibrary app sign
                    String sign = c.params.get("sign");
                    if (!DtUtils.getSign(signed, Constants.SIGN_EXTRA).equals(sign)
                            && !DtUtils.getSign(signed, DtLibrary.mAppSign).equals(sign)) {
                        throw new Fail(BAD_SIGN, "签名错误");
                    }
                }
                if (auth) {
                    String uid = d.tokens.get(String.valueOf(c.params.get("token")));
                    if (uid == null || !uid.equals(c.params.get("uid"))) throw new Fail(BAD_TOKEN, "登录已失效,请重新登录");
                    c.uid = uid;
                }
                return handler.handle(c);
            } catch (Fail f) {
                return error(f.code, f.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                return error(500, String.valueOf(e));
            }
        }
    }

    void route(Map<String, Route> routes, String path, Handler h) {
        routes.put(path, new Route(true, null, h));
    }

    void open(Map<String, Route> routes, String path, Handler h) {
        routes.put(path, new Route(false, null, h));
    }

    void unsigned(Map<String, Route> routes, String path, String[] signKeys, Handler h) {
        routes.put(path, new Route(false, signKeys, h));
    }

    /** The fields of one request: query, form or multipart text parts, and the one file part. */
    static final class Call {
        final Map<String, String> params = new TreeMap<>();
        byte[] file;
        String uid;

        Call(String query, String contentType, byte[] body) throws Fail {
            if (query != null) form(query);
            if (contentType == null || body.length == 0) return;
            if (contentType.startsWith("multipart/")) {
                multipart(body, contentType.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1"));
            } else {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String text) {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                // "+" is kept: base64 values (AES fields) may come with a raw "+"
                String k = BackendStandIn.dec(eq < 0 ? pair : pair.substring(0, eq));
                params.put(k, eq < 0 ? "" : BackendStandIn.dec(pair.substring(eq + 1).replace("+", "%2B")));
            }
        }

        private void multipart(byte[] body, String boundary) throws Fail {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delim = "--" + boundary;
            int pos = text.indexOf(delim);
            while (pos >= 0) {
                int start = pos + delim.length();
                if (text.startsWith("--", start)) break;
                int headEnd = text.indexOf("\r\n\r\n", start);
                int next = text.indexOf("\r\n" + delim, headEnd);
                if (headEnd < 0 || next < 0) throw new Fail(BAD_PARAM, "参数错误");
                String head = text.substring(start, headEnd);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, next);
                String name = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    file = content;
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        }

        String need(String key) throws Fail {
            String v = params.get(key);
            if (v == null || v.isEmpty()) throw new Fail(BAD_PARAM, "参数错误:" + key);
            return v;
        }

        /** A field the app sends AES256Cipher.AES_Encode'd. */
        String aes(String key) throws Fail {
            try {
                return AES256Cipher.AES_Decode(need(key));
            } catch (Fail f) {
                throw f;
            } catch (Exception e) {
                throw new Fail(BAD_PARAM, "参数错误:" + key);
            }
        }

        int page() {
            try {
                return Math.max(1, Integer.parseInt(params.get("page")));
            } catch (RuntimeException e) {
                return 1;
            }
        }
    }

    static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", msg);
    }

    static JSONObject ok() throws JSONException {
        return error(0, "ok");
    }

    static JSONObject ok(String msg) throws JSONException {
        return error(0, msg);
    }

    /** A list answer with the image domain; data is the page of rows. */
    JSONObject list(List<JSONObject> rows) throws JSONException {
        return ok().put("domain", server.domain()).put("data", new JSONArray(rows));
    }

    static <T> List<T> page(List<T> all, Call c) {
        int from = (c.page() - 1) * PAGE_SIZE;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    static JSONObject row(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]));
        return o;
    }

    /** Keeps an uploaded image part as an object; its key, or null when none was sent. */
    String saveImage(Call c, String kind, String owner) {
        if (c.file == null) return null;
        String key = "images/" + kind + "/" + owner + "-" + d.newId() + ".jpg";
        server.objects.put(key, new BackendStandIn.Obj(c.file, "image/jpeg"));
        return key;
    }

    /** Full URL of an image key, "" for none. */
    String imageUrl(String key) {
        return key == null || key.isEmpty() ? "" : server.url(key);
    }

    Data.User user(String uid) throws Fail {
        Data.User u = d.users.get(uid);
        if (u == null) throw new Fail(NO_USER, "用户不存在");
        return u;
    }

    Data.SoundFile file(String id) throws Fail {
        Data.SoundFile f = d.files.get(id);
        if (f == null) throw new Fail(NO_FILE, "文件不存在");
        return f;
    }

    Data.Group group(String id) throws Fail {
        Data.Group g = d.groups.get(id);
        if (g == null) throw new Fail(NO_GROUP, "群组不存在");
        return g;
    }

    List<JSONObject> fileRows(List<Data.SoundFile> files) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Data.SoundFile f : files) {
            rows.add(row("id", f.id, "full_name", f.name, "size", f.size, "ctime", f.ctime, "url", server.url(f.key)));
        }
        return rows;
    }

    static List<JSONObject> idRows(String key, List<Data.SoundFile> files) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Data.SoundFile f : files) rows.add(row(key, f.id));
        return rows;
    }

    static long now() {
        return System.currentTimeMillis();
    }
}
