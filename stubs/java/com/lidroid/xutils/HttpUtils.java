// Stand-in for xUtils 2 HttpUtils: real HTTP over HttpURLConnection (async send, sendSync, download).
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

    /**
     * Unbounded cached pool of daemon threads, whereas xUtils runs requests on a fixed-size pool
     * set by configRequestThreadPoolSize, so concurrent requests here are never queued.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtils");
            t.setDaemon(true);
            return t;
        }
    });

    private final int timeout;
    // 只保存，不做缓存
    private long currentHttpCacheExpiry = 60 * 1000;

    public HttpUtils() {
        this(15 * 1000);
    }

    public HttpUtils(int connTimeout) {
        this.timeout = connTimeout;
    }

    public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
        this.currentHttpCacheExpiry = currRequestExpiry;
        return this;
    }

    /** 异步请求：onStart 先在主线程回调，请求在后台线程执行，结果回到主线程 */
    public <T> void send(final HttpMethod method, final String url, final RequestParams params,
                         final RequestCallBack<T> callBack) {
        // Returns nothing, whereas xUtils returns an HttpHandler through which the caller can
        // cancel; once started, a request here always runs to its end.
        start(callBack, new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = execute(method, url, params);
                    final int status = conn.getResponseCode();
                    final String reason = reason(conn, status);
                    if (status < 200 || status >= 300) {
                        fail(callBack, new HttpException(status, reason), reason);
                        return;
                    }
                    final List<ResponseInfo.Header> headers = headers(conn);
                    final String body = readString(conn.getInputStream(), charset(conn));
                    post(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.onSuccess(new ResponseInfo<T>(status, reason, headers, (T) body));
                            }
                        }
                    });
                } catch (IOException e) {
                    fail(callBack, new HttpException(e), e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /** 同步请求：状态码不是 2xx 或网络出错时抛出 HttpException */
    public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
        try {
            HttpURLConnection conn = execute(method, url, params);
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                String reason = reason(conn, status);
                conn.disconnect();
                throw new HttpException(status, reason);
            }
            return new ResponseStream(status, conn.getInputStream());
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    /** 下载到 target，过程中回调 onLoading，成功时 result 为该文件 */
    public void download(final String url, final String target, final RequestCallBack<File> callBack) {
        // Always writes target from its first byte, with no resume, auto-rename or cancel handler,
        // unlike the xUtils download overloads that offer those options.
        start(callBack, new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                final File file = new File(target);
                try {
                    conn = execute(HttpMethod.GET, url, null);
                    final int status = conn.getResponseCode();
                    final String reason = reason(conn, status);
                    if (status < 200 || status >= 300) {
                        fail(callBack, new HttpException(status, reason), reason);
                        return;
                    }
                    final List<ResponseInfo.Header> headers = headers(conn);
                    final long total = conn.getContentLength();
                    File dir = file.getParentFile();
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buf = new byte[8192];
                        long current = 0;
                        long lastStep = -1;
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            current += n;
                            // 按百分比（长度未知时按 64KB）报告进度
                            long step = total > 0 ? current * 100 / total : current / 65536;
                            // Throttles by progress step rather than by the time-based rate xUtils
                            // takes from RequestCallBack, so a fast download of known length still
                            // posts up to 101 onLoading calls.
                            if (step != lastStep) {
                                lastStep = step;
                                loading(callBack, total, current);
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (callBack != null) {
                                callBack.onSuccess(new ResponseInfo<File>(status, reason, headers, file));
                            }
                        }
                    });
                } catch (IOException e) {
                    file.delete();
                    fail(callBack, new HttpException(e), e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------

    private static <T> void start(final RequestCallBack<T> callBack, final Runnable task) {
        Runnable begin = new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onStart();
                }
                EXECUTOR.execute(task);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            begin.run();
        } else {
            post(begin);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static <T> void fail(final RequestCallBack<T> callBack, final HttpException e, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFailure(e, msg);
                }
            }
        });
    }

    private static void loading(final RequestCallBack<File> callBack, final long total, final long current) {
        post(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onLoading(total, current, false);
                }
            }
        });
    }

    /**
     * Each request is sent once with no retry, unlike xUtils, whose retry handler repeats failed
     * requests.
     */
    private HttpURLConnection execute(HttpMethod method, String url, RequestParams params) throws IOException {
        String fullUrl = url;
        if (params != null && !params.getQueryStringParams().isEmpty()) {
            fullUrl += (url.contains("?") ? "&" : "?") + encode(params.getQueryStringParams());
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setRequestMethod(method.name());
        if (params != null) {
            for (String[] h : params.getHeaders()) {
                conn.setRequestProperty(h[0], h[1]);
            }
        }
        // The whole POST body, files included, is built in memory before sending, and no upload
        // progress is reported, whereas xUtils streams its multipart entity and calls onLoading
        // with isUploading true.
        if (method == HttpMethod.POST) {
            conn.setDoOutput(true);
            byte[] body;
            if (params != null && !params.getFileParams().isEmpty()) {
                String boundary = "----xutils" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                body = multipart(boundary, params);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                body = params == null ? new byte[0] : encode(params.getBodyParams()).getBytes("UTF-8");
            }
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
        }
        return conn;
    }

    private static byte[] multipart(String boundary, RequestParams params) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String[] p : params.getBodyParams()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0]
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n").getBytes("UTF-8"));
            out.write((p[1] == null ? "" : p[1]).getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        }
        for (Object[] f : params.getFileParams()) {
            File file = (File) f[1];
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0]
                    + "\"; filename=\"" + file.getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static String encode(List<String[]> pairs) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String[] p : pairs) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
        }
        return sb.toString();
    }

    private static List<ResponseInfo.Header> headers(HttpURLConnection conn) {
        List<ResponseInfo.Header> list = new ArrayList<ResponseInfo.Header>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            for (String v : e.getValue()) {
                list.add(new ResponseInfo.Header(e.getKey(), v));
            }
        }
        return list;
    }

    private static String reason(HttpURLConnection conn, int status) {
        String r = null;
        try {
            r = conn.getResponseMessage();
        } catch (IOException ignored) {
        }
        return r == null ? "HTTP " + status : r;
    }

    private static String charset(HttpURLConnection conn) {
        String type = conn.getContentType();
        if (type != null) {
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring(8).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    private static String readString(InputStream in, String charset) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), charset);
        } finally {
            in.close();
        }
    }
}
