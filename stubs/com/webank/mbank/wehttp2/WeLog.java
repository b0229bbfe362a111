/*
 * Stand-in for the WeBank OCR SDK's bundled HTTP library, wehttp2 (not available here): its log
 * levels. NONE logs nothing, BASIC logs each request line and the reply status, BODY also logs
 * the request and reply bodies (android.util.Log, tag "WeHttp").
 */
package com.webank.mbank.wehttp2;

public class WeLog {

    public enum Level {
        NONE,
        BASIC,
        BODY
    }
}
