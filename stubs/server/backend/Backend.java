// Stand-in for the app's backend (not served here): loopback HTTP server, service registry, store core.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

    static final String BUCKET = "buygo";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Object lock = new Object();
    private final HttpServer server;
    private final ExecutorService pool;
    private final String url;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private volatile long clockOffset;
    // 上传的对象: key -> {内容类型, 内容}
    private final Map<String, Object[]> objects = new HashMap<>();
    private final Map<String, Runnable> storeHooks = new HashMap<>();
    private final Map<String, Function<String, JSONObject>> finders = new HashMap<>();
    private final Map<String, Supplier<List<JSONObject>>> lists = new HashMap<>();
    // 服务器生成的网页: 路径 -> (查询参数 -> HTML)
    private final Map<String, Function<Map<String, String>, String>> pages = new HashMap<>();
    private final Accounts accounts;

    private Backend(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        url = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        accounts = new Accounts(this);
        Demands.install(this);
        Shop.install(this);
    }

    public static Backend start(int port) throws IOException {
        Backend b = new Backend(port);
        b.server.start();
        log("backend on " + b.url);
        return b;
    }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(b.url());
        new CountDownLatch(1).await();
    }

    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Registers the service under that name; returns the one it replaces, if any. */
    public Service register(String service, Service s) {
        synchronized (lock) {
            return services.put(service, s);
        }
    }

    public JSONObject invoke(String service, String uid, Map<String, String> params) {
        return invoke(service, uid, params, null);
    }

    JSONObject invoke(String service, String uid, Map<String, String> params, Map<String, byte[]> files) {
        JSONObject data;
        synchronized (lock) {
            Service s = services.get(service);
            try {
                if (s == null) {
                    throw new Fail(404, "未知的服务: " + service);
                }
                data = s.call(new Request(this, service, uid, params, files));
                if (data == null) {
                    data = new JSONObject();
                }
                if (!data.has("code")) {
                    data.put("code", 0);
                }
                if (!data.has("msg")) {
                    data.put("msg", "成功");
                }
            } catch (Fail f) {
                data = error(f.code, f.getMessage());
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
                data = error(500, "服务器错误");
            }
        }
        log(service + " uid=" + uid + " -> " + data.optInt("code")
                + (data.optInt("code") == 0 ? "" : " " + data.optString("msg")));
        return data;
    }

    private static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public User user(String id) {
        synchronized (lock) {
            return id == null ? null : users.get(id);
        }
    }

    public User userByImId(String imId) {
        synchronized (lock) {
            for (User u : users.values()) {
                if (u.imId != null && u.imId.equals(imId)) {
                    return u;
                }
            }
            return null;
        }
    }

    public Collection<User> users() {
        synchronized (lock) {
            return new ArrayList<>(users.values());
        }
    }

    void addUser(User u) {
        synchronized (lock) {
            users.put(u.id, u);
        }
    }

    public long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public void setClockOffset(long seconds) {
        clockOffset = seconds;
    }

    public String newId() {
        return String.valueOf(ids.getAndIncrement());
    }

    public void notice(String userId, String type, String mixId, String title, String fromUserId) {
        synchronized (lock) {
            accounts.notice(userId, type, mixId, title, fromUserId);
        }
    }

    public String smsCode(String mobile) {
        synchronized (lock) {
            return accounts.lastCode.get(mobile);
        }
    }

    // 升级信息: versionCode 大于 app 的 versionCode 时提示升级
    public void setUpdate(int versionCode, boolean force, String url) {
        synchronized (lock) {
            accounts.setUpdate(versionCode, force, url);
        }
    }

    // 补丁: 存进对象存储, versionCode 相同的 app 启动时下载; content 为 null 时撤掉
    public void setPatch(int versionCode, byte[] content) {
        synchronized (lock) {
            accounts.setPatch(versionCode, content);
        }
    }

    public JSONObject data(String fileName) {
        File f = new File(System.getProperty("backend.data", "stubs/server"), fileName);
        try {
            return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed data " + f + ": " + e.getMessage(), e);
        }
    }

    /**
     * Returns fixed credentials with a fixed, far-off expiration and does not ask any token
     * service for them, so every caller gets the same values. Temporary credentials that carry a
     * security token come from a token service, differ per request and expire after a set
     * duration.
     */
    public JSONObject sts() {
        try {
            return new JSONObject()
                    .put("access_key_id", "STS.local")
                    .put("access_key_secret", "local-secret")
                    .put("security_token", "local-token")
                    .put("bucket", BUCKET)
                    .put("endpoint", url)
                    .put("expiration", "2099-12-31T23:59:59Z");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String objectUrl(String key) {
        return url + BUCKET + "/" + key;
    }

    // 对象存进来时执行一次 (如头像上传完成后改用户头像)
    public void onStored(String key, Runnable r) {
        synchronized (lock) {
            storeHooks.put(key, r);
        }
    }

    void store(String key, byte[] body, String type) {
        Runnable hook;
        synchronized (lock) {
            objects.put(key, new Object[]{type == null ? "application/octet-stream" : type, body});
            hook = storeHooks.remove(key);
            if (hook != null) {
                hook.run();
            }
        }
    }

    public void provide(String type, Function<String, JSONObject> byId, Supplier<List<JSONObject>> all) {
        synchronized (lock) {
            finders.put(type, byId);
            lists.put(type, all);
        }
    }

    public void page(String path, Function<Map<String, String>, String> html) {
        synchronized (lock) {
            pages.put(path, html);
        }
    }

    public JSONObject find(String type, String id) {
        synchronized (lock) {
            Function<String, JSONObject> f = finders.get(type);
            return f == null || id == null ? null : f.apply(id);
        }
    }

    public List<JSONObject> all(String type) {
        synchronized (lock) {
            Supplier<List<JSONObject>> s = lists.get(type);
            return s == null ? new ArrayList<JSONObject>() : s.get();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if ("PUT".equals(method)) {
                store(key(path), body, type);
                log("PUT " + key(path) + " (" + body.length + " bytes)");
                ex.getResponseHeaders().set("ETag", "\"" + hex("MD5", body) + "\"");
                ex.getResponseHeaders().set("x-oss-request-id", newId());
                send(ex, 200, "application/json", "{\"Status\":\"OK\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parseMultipart(body, type, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String service = params.get("service");
            if (service == null && "GET".equals(method) && !"/".equals(path)) {
                Object[] o;
                synchronized (lock) {
                    Function<Map<String, String>, String> page = pages.get(key(path));
                    o = page != null ? new Object[]{"text/html; charset=utf-8",
                            page.apply(params).getBytes(StandardCharsets.UTF_8)} : objects.get(key(path));
                }
                if (o == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, (String) o[0], (byte[]) o[1]);
                }
                return;
            }
            String uid = ex.getRequestHeaders().getFirst("Uid");
            String sig = ex.getRequestHeaders().getFirst("Signature");
            JSONObject data = invoke(service == null ? "" : service, uid == null ? "" : uid, params, files);
            if (sig == null) {
                log("  (request had no Signature header)");
            }
            byte[] out = new JSONObject().put("ret", 200).put("data", data).put("err_msg", "")
                    .toString().getBytes(StandardCharsets.UTF_8);
            String nonce = nonce();
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            byte[] pre = (nonce + ts).getBytes(StandardCharsets.UTF_8);
            signed.write(pre);
            signed.write(out);
            signed.write(pre);
            ex.getResponseHeaders().set("Nonce", nonce);
            ex.getResponseHeaders().set("Timestamp", ts);
            ex.getResponseHeaders().set("Signature", hex("SHA-1", signed.toByteArray()).toUpperCase());
            send(ex, 200, "application/json; charset=utf-8", out);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // /<bucket>/<key> 或 /<key>
    private static String key(String path) {
        String k = path.startsWith("/") ? path.substring(1) : path;
        return k.startsWith(BUCKET + "/") ? k.substring(BUCKET.length() + 1) : k;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> params) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(k, v);
        }
    }

    // multipart/form-data: 文本字段进 params, 文件进 files
    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, byte[]> files) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary;
        int pos = all.indexOf(delim);
        while (pos >= 0) {
            int start = pos + delim.length();
            if (all.startsWith("--", start)) {
                break;
            }
            int next = all.indexOf("\r\n" + delim, start);
            if (next < 0) {
                break;
            }
            String part = all.substring(start, next);
            int head = part.indexOf("\r\n\r\n");
            if (head >= 0) {
                String headers = part.substring(0, head);
                byte[] content = part.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = attr(headers, "name");
                String fileName = attr(headers, "filename");
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, content);
                    } else {
                        params.put(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next + 2;
        }
    }

    private static String attr(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(name + "=")) {
                    String v = p.substring(name.length() + 1).trim();
                    v = v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
                    return new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String nonce() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String random(int digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    static void log(String s) {
        System.err.println("[backend] " + s);
    }
}
