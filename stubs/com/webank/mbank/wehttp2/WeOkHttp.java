/*
 * Stand-in for the WeBank OCR SDK's bundled HTTP library, wehttp2 (not available here): the client.
 * get(url) makes a GET request that execute() runs on a background thread (see WeReq).
 */
package com.webank.mbank.wehttp2;

public class WeOkHttp {

    private final WeConfig config = new WeConfig();

    public WeConfig config() {
        return config;
    }

    public WeReq get(String url) {
        return new WeReq(config, "GET", url);
    }
}
