// Stands in for the app's server (API, SMS codes, OSS object store and upload callback) on 127.0.0.1.
package com.bradavan.recordingpen.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The backend: API paths under {@link #baseUrl()}, OSS objects under {@link #ossEndpoint()}.
 * Start it and point the system property recordingpen.base.url at baseUrl(), or use shared().
 */
public final class BackendStandIn {
    /** Path of the API below the host, as the app's server has it. */
    static final String API = "/index.php/";
    /** OSS bucket. Object URLs are path-style (domain()/key); DownManager takes the key after "com/". */
    static final String BUCKET = "recordingpen-com";

    final Data data = new Data(this);
    final Map<String, Obj> objects = new ConcurrentHashMap<>();
    private final Map<String, Api.Route> routes = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;
    private volatile CountDownLatch held;
    private volatile List<String> dropped = Arrays.asList();

    static final class Obj {
        final byte[] bytes;
        final String type;
        final String etag;

        Obj(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
            this.etag = md5(bytes);
        }
    }

    public BackendStandIn() {
        new UserApi(this).register(routes);
        new FileApi(this).register(routes);
        new FriendApi(this).register(routes);
        new GroupApi(this).register(routes);
    }

    private static BackendStandIn shared;

    /**
     * One stand-in for the run, started on first use, with recordingpen.base.url pointed at it.
     * Call it before the app's ServiceGenerator is first used: Constants.BASE_URL reads the property once.
     */
    public static synchronized BackendStandIn shared() throws IOException {
        if (shared == null) {
            shared = new BackendStandIn();
            shared.start();
        }
        System.setProperty("recordingpen.base.url", shared.baseUrl());
        return shared;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // the PUT handler calls the upload callback on this same server, so more than one thread
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The app's Constants.BASE_URL, ends with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API;
    }

    /** The OSS endpoint handed out by recording_pen/oss/get_base_params. */
    public String ossEndpoint() {
        return "http://localhost:" + port();
    }

    public String bucket() {
        return BUCKET;
    }

    /** Prefix of every object URL; answers give image paths relative to it. */
    public String domain() {
        return ossEndpoint() + "/" + BUCKET + "/";
    }

    /** The last SMS code user/send_vcode made for this phone and not yet used, or null. */
    public String lastSmsCode(String phone) {
        synchronized (data) {
            return data.smsCodes.get(phone);
        }
    }

    /** The bytes stored under an object key, or null. */
    public byte[] object(String key) {
        Obj o = objects.get(key);
        return o == null ? null : o.bytes;
    }

    /** Keeps OSS uploads waiting, as a slow network would, until releaseUploads(): a test can pause one midway. */
    public void holdUploads() {
        held = new CountDownLatch(1);
    }

    public void releaseUploads() {
        CountDownLatch h = held;
        held = null;
        if (h != null) h.countDown();
    }

    /** Closes the requests to these API paths unanswered, as a lost network would, until drop() with none. */
    public void drop(String... paths) {
        dropped = Arrays.asList(paths);
    }

    /** Full URL of an object key, each path segment percent-encoded. */
    String url(String key) {
        StringBuilder sb = new StringBuilder(domain());
        for (String seg : key.split("/")) {
            if (sb.charAt(sb.length() - 1) != '/') sb.append('/');
            sb.append(enc(seg).replace("+", "%20"));
        }
        return sb.toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(API) && dropped.contains(path.substring(API.length()))) return;
            // No signature or token is checked on object requests. Real OSS rejects unsigned or
            // badly signed requests to a private bucket.
            if (path.startsWith(API)) {
                api(ex, path.substring(API.length()));
            } else if ("PUT".equals(ex.getRequestMethod())) {
                putObject(ex, key(path));
            } else {
                getObject(ex, key(path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String path) throws Exception {
        Api.Route route = routes.get(path);
        if (route == null) {
            send(ex, 404, "application/json", Api.error(404, "接口不存在").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Api.Call call = new Api.Call(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"),
                readAll(ex.getRequestBody()));
        Object answer;
        synchronized (data) {
            answer = route.answer(call);
        }
        String text = answer instanceof String ? JSONObject.quote((String) answer) : answer.toString();
        send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // path-style "/<bucket>/<key>" or plain "/<key>" (localhost endpoint), leading slashes dropped
    private static String key(String path) {
        String k = path.replaceAll("^/+", "");
        return k.startsWith(BUCKET + "/") ? k.substring(BUCKET.length() + 1) : k;
    }

    private void getObject(HttpExchange ex, String key) throws IOException {
        Obj o = objects.get(key);
        if (o == null) {
            ossError(ex, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        ex.getResponseHeaders().add("ETag", "\"" + o.etag + "\"");
        send(ex, 200, o.type, o.bytes);
    }

    private void putObject(HttpExchange ex, String key) throws Exception {
        CountDownLatch h = held;
        // A held upload waits here at most 20 seconds and is then stored even if never released.
        // Real OSS has no such pause.
        if (h != null) h.await(20, TimeUnit.SECONDS);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Obj o = new Obj(readAll(ex.getRequestBody()), type == null ? "application/octet-stream" : type);
        objects.put(key, o);
        ex.getResponseHeaders().add("ETag", "\"" + o.etag + "\"");
        // Real OSS gives each request its own id here. This stub reuses the ETag.
        ex.getResponseHeaders().add("x-oss-request-id", o.etag);
        String callback = ex.getRequestHeaders().getFirst("x-oss-callback");
        if (callback == null) {
            send(ex, 200, "application/xml", new byte[0]);
            return;
        }
        // what OSS does after storing: fill the ${...} variables and POST the body to callbackUrl
        JSONObject cb = new JSONObject(b64(callback));
        String varHeader = ex.getRequestHeaders().getFirst("x-oss-callback-var");
        JSONObject vars = varHeader == null ? new JSONObject() : new JSONObject(b64(varHeader));
        Map<String, String> values = new HashMap<>();
        values.put("bucket", BUCKET);
        values.put("object", key);
        values.put("etag", o.etag);
        values.put("size", String.valueOf(o.bytes.length));
        values.put("mimeType", o.type);
        for (Iterator<String> it = vars.keys(); it.hasNext(); ) {
            String k = it.next();
            values.put(k, vars.getString(k));
        }
        boolean form = cb.optString("callbackBodyType", "application/x-www-form-urlencoded").contains("urlencoded");
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(cb.getString("callbackBody"));
        StringBuffer body = new StringBuffer();
        while (m.find()) {
            String v = values.containsKey(m.group(1)) ? values.get(m.group(1)) : "";
            m.appendReplacement(body, Matcher.quoteReplacement(form ? enc(v).replace("+", "%20") : v));
        }
        m.appendTail(body);

        // The callback POST carries no signature headers. OSS signs each callback so the receiving
        // server can verify it.
        HttpURLConnection c = (HttpURLConnection) new URL(cb.getString("callbackUrl")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", cb.optString("callbackBodyType", "application/x-www-form-urlencoded"));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        // Only the status is checked. OSS also answers 203 CallbackFailed when a 200 body is not
        // valid JSON, but here such a body is passed back as is.
        if (status != 200) {
            ossError(ex, 203, "CallbackFailed", "Response body is not valid json format.");
            return;
        }
        try (InputStream in = c.getInputStream()) {
            send(ex, 200, "application/json", readAll(in));
        }
    }

    private static void ossError(HttpExchange ex, int status, String code, String msg) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + msg
                + "</Message><RequestId>0</RequestId><HostId>localhost</HostId></Error>";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02X", b & 0xFF));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
