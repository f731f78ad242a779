// Stand-in for the app's backend (not served here): one call's caller and parameters.
package backend;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public final String service, uid;
    private final Map<String, String> params;
    private final Map<String, byte[]> files;
    private final Backend backend;

    Request(Backend backend, String service, String uid, Map<String, String> params, Map<String, byte[]> files) {
        this.backend = backend;
        this.service = service;
        this.uid = uid == null ? "" : uid;
        this.params = params == null ? Collections.<String, String>emptyMap() : params;
        this.files = files == null ? Collections.<String, byte[]>emptyMap() : files;
    }

    public String get(String k) {
        return params.get(k);
    }

    public String get(String k, String def) {
        String v = params.get(k);
        return v == null ? def : v;
    }

    // "1", "10", "4.0" 都可以
    public int getInt(String k, int def) {
        String v = params.get(k);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public Map<String, byte[]> files() {
        return files;
    }

    public boolean guest() {
        return uid.isEmpty() || "2".equals(uid);
    }

    public User user() throws Fail {
        User u = guest() ? null : backend.user(uid);
        if (u == null) {
            throw new Fail(401, "请先登录");
        }
        return u;
    }

    public static JSONObject ok(Object info) {
        JSONObject data = new JSONObject();
        if (info != null) {
            try {
                data.put("info", info);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return data;
    }
}
