/*
 * Stand-in for the WeBank OCR SDK's bundled HTTP library, wehttp2 (not available here): one GET
 * request, made by the face SDK stand-in's wehttp2 request (background thread, callbacks on the
 * main Looper: onStart, then onSuccess or onFailed, then onFinish; the JSON reply read into the
 * callback's type argument).
 */
package com.webank.mbank.wehttp2;

import java.io.IOException;

public class WeReq {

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

    private final com.tencent.cloud.huiyansdkface.wehttp2.WeReq request;

    WeReq(com.tencent.cloud.huiyansdkface.wehttp2.WeReq request) {
        this.request = request;
    }

    public <T> void execute(final Callback<T> callback) {
        final WeReq req = this;
        request.execute(new com.tencent.cloud.huiyansdkface.wehttp2.WeReq.Callback<T>() {
            @Override
            public void onStart(com.tencent.cloud.huiyansdkface.wehttp2.WeReq r) {
                callback.onStart(req);
            }

            @Override
            public void onSuccess(com.tencent.cloud.huiyansdkface.wehttp2.WeReq r, T result) {
                callback.onSuccess(req, result);
            }

            @Override
            public void onFailed(com.tencent.cloud.huiyansdkface.wehttp2.WeReq r,
                                 com.tencent.cloud.huiyansdkface.wehttp2.WeReq.ErrType type, int code, String msg,
                                 IOException e) {
                callback.onFailed(req, ErrType.valueOf(type.name()), code, msg, e);
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        }, com.tencent.cloud.huiyansdkface.wehttp2.WeReq.resultType(callback.getClass(), Callback.class));
    }
}
