// Stand-in for a payment provider SDK: no real provider here; it sends the provider's payment notice to the backend and reports the result.
package pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PayProvider {

    public interface Callback {
        void onResult(boolean paid, String msg);
    }

    // 默认未支付；只有测试自己的调用会设为已支付
    private static volatile boolean paid = false;

    private PayProvider() {
    }

    public static void setPaid(boolean p) {
        paid = p;
    }

    /**
     * 在后台线程 POST 支付通知（service=notifyService, paid=1|0, 以及 fields，请求头 Uid），
     * 然后在主线程回调：已支付且通知返回 data.code 0 时 (true, msg)，否则 (false, 服务器 msg 或 "支付失败")。
     */
    public static void pay(Context ctx, final String notifyUrl, final String notifyService, final String uid,
                           final Map<String, String> fields, final Callback cb) {
        // Unlike a real payment SDK, no payment screen opens and ctx is ignored; the setPaid flag
        // alone decides paid.
        final boolean isPaid = paid;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                String msg = null;
                try {
                    Map<String, String> form = new LinkedHashMap<String, String>();
                    form.put("service", notifyService);
                    form.put("paid", isPaid ? "1" : "0");
                    if (fields != null) {
                        form.putAll(fields);
                    }
                    JSONObject data = new JSONObject(post(notifyUrl, uid, form)).optJSONObject("data");
                    if (data != null) {
                        msg = data.has("msg") ? data.optString("msg") : null;
                        ok = isPaid && data.has("code") && data.optInt("code", -1) == 0;
                    }
                } catch (Exception e) {
                    ok = false;
                }
                final boolean result = ok;
                final String text = msg != null ? msg : (ok ? "支付成功" : "支付失败");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onResult(result, text);
                        }
                    }
                });
            }
        }, "PayProvider").start();
    }

    private static String post(String url, String uid, Map<String, String> form) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        byte[] body = sb.toString().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Uid", uid == null ? "" : uid);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            in.close();
            return new String(buf.toByteArray(), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
