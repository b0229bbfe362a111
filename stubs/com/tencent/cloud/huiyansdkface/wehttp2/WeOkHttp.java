/*
 * Stand-in for the face SDK's bundled HTTP library, wehttp2 (not available here): the client.
 * get(url) and post(url) make a request that execute() runs on a background thread (see WeReq).
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

public class WeOkHttp {

    private final WeConfig config = new WeConfig();

    public WeConfig config() {
        return config;
    }

    public WeReq get(String url) {
        return new WeReq(config, "GET", url);
    }

    public WeReq post(String url) {
        return new WeReq(config, "POST", url);
    }
}
