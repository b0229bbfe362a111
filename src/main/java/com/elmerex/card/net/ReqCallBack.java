package com.elmerex.card.net;

/**
 * Result of a {@link RequestManager#requestAsyn} call, delivered on the main thread.
 */
public interface ReqCallBack<T> {

    /** The response body of a successful (2xx) request. */
    void onReqSuccess(T result);

    /** A text describing why the request failed (HTTP status or I/O error). */
    void onReqFailed(String errorMsg);
}
