/*
 * Runs HTTP calls to the server on a pool of three daemon threads. requestAsyn builds the URL from
 * GlobalApplication's server address, copies the parameters and queues execute. execute sends the
 * parameters as a query string for GET or a form body for POST, and reads the whole reply as
 * UTF-8. Non-2xx statuses and I/O errors become failure texts, and every outcome reaches the
 * callback through a Handler on the main looper.
 */
package com.elmerex.card.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the app's requests to the business server (base address from GlobalApplication) on a
 * background thread and hands the reply to the callback on the main thread.
 */
public class RequestManager {

    /** Request type 1: POST, parameters as an application/x-www-form-urlencoded body (0 = GET). */
    private static final int TYPE_POST_FORM = 1;

    /**
     * Used for both connecting and reading, so a stalled call fails after about 20 s in either
     * phase.
     */
    private static final int TIMEOUT_MS = 20000;
    private static final String CHARSET = "UTF-8";

    private static RequestManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * At most three requests run at once and the others wait in the queue. The threads are
     * daemons, so queued work does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RequestManager");
            t.setDaemon(true);
            return t;
        }
    });

    private RequestManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized RequestManager getInstance(Context context) {
        // A new instance is created only for a different application context, so callers normally
        // share one instance.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    /**
     * @param path     server path, with or without a leading '/'
     * @param cookie   sent as the Cookie header when not empty
     * @param type     0 = GET, 1 = form POST
     * @param params   request parameters (copied before this method returns; null values are sent empty)
     * @param callBack receives the body or the failure text on the main thread
     */
    public void requestAsyn(String path, final String cookie, final int type, Map<String, String> params,
                            final ReqCallBack<String> callBack) {
        // The cast requires the application object to be a GlobalApplication; otherwise a
        // ClassCastException is thrown here, on the caller's thread.
        final String url = joinUrl(((GlobalApplication) appContext).getServerUrl(), path);
        // The copy is taken on the caller's thread, so later changes to params do not reach the
        // request.
        final Map<String, String> copy = params == null
                ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(params);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = execute(url, cookie, type, copy);
                } catch (RequestException e) {
                    failed(callBack, e.getMessage());
                    return;
                } catch (IOException e) {
                    failed(callBack, "网络请求失败：" + e.getMessage());
                    return;
                }
                succeeded(callBack, body);
            }
        });
    }

    private static String joinUrl(String base, String path) {
        if (base == null) {
            base = "";
        }
        if (path == null) {
            path = "";
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return base + "/" + path;
    }

    private static String encodeParams(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Null values become empty strings, so {a=null, b="1 2"} encodes as a=&b=1+2.
            String value = entry.getValue() == null ? "" : entry.getValue();
            sb.append(URLEncoder.encode(entry.getKey(), CHARSET))
                    .append('=')
                    .append(URLEncoder.encode(value, CHARSET));
        }
        return sb.toString();
    }

    private static String execute(String url, String cookie, int type, Map<String, String> params)
            throws IOException {
        String query = encodeParams(params);
        boolean post = type == TYPE_POST_FORM;
        // For GET the query is appended after & when the URL already has a '?'. Every type other
        // than 1 is treated as GET.
        if (!post && query.length() > 0) {
            url = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            if (cookie != null && cookie.length() > 0) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (post) {
                byte[] data = query.getBytes(CHARSET);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends a Content-Length header and writes the body without
                // buffering it in the connection.
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } else {
                conn.setRequestMethod("GET");
            }
            int code = conn.getResponseCode();
            // A non-2xx status is thrown as a RequestException, so a 404 reaches the callback as
            // 服务器响应错误：404.
            if (code < 200 || code >= 300) {
                throw new RequestException("服务器响应错误：" + code);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    buf.write(b, 0, n);
                }
                // The reply is read fully into memory and decoded as UTF-8, whatever charset the
                // server names.
                return new String(buf.toByteArray(), CHARSET);
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs on both the success and the failure paths.
            conn.disconnect();
        }
    }

    private void succeeded(final ReqCallBack<String> callBack, final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onReqSuccess(body);
            }
        });
    }

    private void failed(final ReqCallBack<String> callBack, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onReqFailed(msg);
            }
        });
    }

    /** A reply with a non-2xx status. */
    private static class RequestException extends IOException {
        RequestException(String msg) {
            super(msg);
        }
    }
}
