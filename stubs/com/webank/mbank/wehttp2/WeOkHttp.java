/*
 * Stand-in for the WeBank OCR SDK's bundled HTTP library, wehttp2 (not available here): the client.
 * The requests are made by the face SDK stand-in's wehttp2 client, which has the same shape.
 */
package com.webank.mbank.wehttp2;

public class WeOkHttp {

    private final com.tencent.cloud.huiyansdkface.wehttp2.WeOkHttp client =
            new com.tencent.cloud.huiyansdkface.wehttp2.WeOkHttp();
    private final WeConfig config = new WeConfig(client.config());

    public WeConfig config() {
        return config;
    }

    public WeReq get(String url) {
        return new WeReq(client.get(url));
    }
}
