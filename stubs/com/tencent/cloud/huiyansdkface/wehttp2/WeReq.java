/*
 * Stand-in for the face SDK's bundled HTTP library, wehttp2 (not available here): one request.
 *
 * bodyJson(obj) sends obj's public fields as a JSON object (nested objects as nested JSON, null
 * fields left out). execute(callback) runs the request on a background thread and calls back on
 * the main Looper: onStart, then onSuccess or onFailed, then onFinish. The reply is JSON, filled
 * into the callback's type argument T by its public fields (String and nested objects of the
 * same kind); a T of String gets the reply text as it is.
 * Failures: LOCAL (the request could not be made: bad URL or body), NETWORK (no connection,
 * timeout; code -1), HTTP (a status outside 2xx; code = status), SERVER (a 2xx reply that is not
 * the JSON T needs; code = status).
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Sends each request through java.net.HttpURLConnection on a new daemon thread per execute call,
 * then hands the result to the main Looper as an Outcome whose null errType means success. The
 * reply type comes from resultType, which walks the callback's class and its superclasses for a
 * parameterized Callback interface, so an anonymous Callback<Foo> yields Foo while a raw callback
 * gets the reply text. fromJson needs a no-argument constructor and fills public non-static
 * non-final fields, reading every non-String field as a nested JSON object, so a reply that does
 * not fit becomes a SERVER failure.
 */
public class WeReq {

    private static final String TAG = "WeHttp";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public enum ErrType {
        NETWORK,
        HTTP,
        SERVER,
        LOCAL
    }

    public interface Callback<T> {

        void onStart(WeReq req);

        void onSuccess(WeReq req, T result);

        void onFailed(WeReq req, ErrType type, int code, String msg, IOException e);

        void onFinish();
    }

    private final WeConfig config;
    private final String method;
    private final String url;
    private String body;
    private String bodyError;

    WeReq(WeConfig config, String method, String url) {
        this.config = config;
        this.method = method;
        this.url = url;
    }

    public WeReq bodyJson(Object obj) {
        try {
            body = toJson(obj).toString();
            bodyError = null;
        } catch (Exception e) {
            body = null;
            bodyError = "request body cannot be written as JSON: " + e;
        }
        return this;
    }

    public <T> void execute(final Callback<T> callback) {
        execute(callback, resultType(callback.getClass(), Callback.class));
    }

    /** As execute(callback), with the reply read into resultType. */
    public <T> void execute(final Callback<T> callback, final Type resultType) {
        final Handler main = new Handler(Looper.getMainLooper());
        final WeReq req = this;
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart(req);
            }
        });
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final Outcome outcome = perform(resultType);
                main.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        if (outcome.errType == null) {
                            callback.onSuccess(req, (T) outcome.result);
                        } else {
                            callback.onFailed(req, outcome.errType, outcome.code, outcome.msg, outcome.exception);
                        }
                        callback.onFinish();
                    }
                });
            }
        }, "WeReq " + method + " " + url);
        worker.setDaemon(true);
        worker.start();
    }

    private static final class Outcome {
        Object result;
        ErrType errType;
        int code;
        String msg;
        IOException exception;

        static Outcome failed(ErrType errType, int code, String msg, IOException e) {
            Outcome o = new Outcome();
            o.errType = errType;
            o.code = code;
            o.msg = msg;
            o.exception = e;
            return o;
        }
    }

    private Outcome perform(Type resultType) {
        if (bodyError != null) {
            return Outcome.failed(ErrType.LOCAL, -1, bodyError, null);
        }
        URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            return Outcome.failed(ErrType.LOCAL, -1, "bad url: " + url, e);
        }
        boolean log = config.logLevel == WeLog.Level.BODY;
        if (log) {
            Log.d(TAG, "--> " + method + " " + url);
            if (body != null) {
                Log.d(TAG, body);
            }
        }
        int status;
        String text;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(config.connectTimeout));
            conn.setReadTimeout((int) TimeUnit.SECONDS.toMillis(config.readTimeout));
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes(UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            status = conn.getResponseCode();
            text = readAll(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (status < 200 || status >= 300) {
                String reason = conn.getResponseMessage();
                if (log) {
                    Log.d(TAG, "<-- " + status + " " + url);
                }
                return Outcome.failed(ErrType.HTTP, status, reason != null ? reason : "HTTP " + status, null);
            }
        } catch (IOException e) {
            if (log) {
                Log.d(TAG, "<-- failed " + url + ": " + e);
            }
            return Outcome.failed(ErrType.NETWORK, -1, e.toString(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (log) {
            Log.d(TAG, "<-- " + status + " " + url);
            Log.d(TAG, text);
        }
        try {
            Outcome ok = new Outcome();
            ok.result = parse(text, resultType);
            return ok;
        } catch (Exception e) {
            return Outcome.failed(ErrType.SERVER, status, "reply cannot be read: " + e, null);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }

    /** The T of a callback interface as the callback's class declares it; String when it names none. */
    public static Type resultType(Class<?> cls, Class<?> callbackInterface) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == callbackInterface) {
                    return ((ParameterizedType) t).getActualTypeArguments()[0];
                }
            }
        }
        return String.class;
    }

    private static Object parse(String text, Type type) throws Exception {
        Class<?> cls = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : String.class;
        if (cls == String.class || cls == Object.class) {
            return text;
        }
        return fromJson(new JSONObject(text), cls);
    }

    private static Object fromJson(JSONObject json, Class<?> cls) throws Exception {
        Constructor<?> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object obj = ctor.newInstance();
        for (Field f : cls.getFields()) {
            int mod = f.getModifiers();
            String name = f.getName();
            if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || json.isNull(name)) {
                continue;
            }
            Class<?> t = f.getType();
            f.set(obj, t == String.class ? json.getString(name) : fromJson(json.getJSONObject(name), t));
        }
        return obj;
    }

    private static JSONObject toJson(Object obj) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field f : obj.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Object value = f.get(obj);
            if (value == null) {
                continue;
            }
            if (value instanceof String) {
                json.put(f.getName(), value);
            } else {
                json.put(f.getName(), toJson(value));
            }
        }
        return json;
    }
}
