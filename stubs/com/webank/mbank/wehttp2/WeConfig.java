/*
 * Stand-in for the WeBank OCR SDK's bundled HTTP library, wehttp2 (not available here): the client's
 * settings. Timeouts are in seconds; the connect and read timeouts are applied to each request
 * (java.net.HttpURLConnection has no write timeout, so that value is only kept).
 */
package com.webank.mbank.wehttp2;

public class WeConfig {

    long connectTimeout = 10;
    long readTimeout = 10;
    long writeTimeout = 10;
    WeLog.Level logLevel = WeLog.Level.NONE;

    public WeConfig timeout(long connectTimeout, long readTimeout, long writeTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
        return this;
    }

    public WeConfig log(WeLog.Level level) {
        this.logLevel = level;
        return this;
    }
}
