/*
 * Stand-in for the WeBank OCR SDK's bundled HTTP library, wehttp2 (not available here): the client's
 * settings, kept by the face SDK stand-in's wehttp2 client that makes the requests.
 */
package com.webank.mbank.wehttp2;

public class WeConfig {

    private final com.tencent.cloud.huiyansdkface.wehttp2.WeConfig config;

    WeConfig(com.tencent.cloud.huiyansdkface.wehttp2.WeConfig config) {
        this.config = config;
    }

    public WeConfig timeout(long connectTimeout, long readTimeout, long writeTimeout) {
        config.timeout(connectTimeout, readTimeout, writeTimeout);
        return this;
    }

    public WeConfig log(WeLog.Level level) {
        config.log(com.tencent.cloud.huiyansdkface.wehttp2.WeLog.Level.valueOf(level.name()));
        return this;
    }
}
