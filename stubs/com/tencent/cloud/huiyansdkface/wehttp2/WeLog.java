/*
 * Stand-in for the face SDK's bundled HTTP library, wehttp2 (not available here): its log
 * levels. NONE logs nothing, BODY logs each request line, the reply status, and the request and
 * reply bodies (android.util.Log, tag "WeHttp").
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

public class WeLog {

    public enum Level {
        NONE,
        BODY
    }
}
