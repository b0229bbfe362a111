/*
 * Stand-in for the WeBank OCR SDK's WbCloudOcrConfig (the SDK is not available here): with
 * setEnableLog(true) the SDK logs its login and scan results through WLogger.
 */
package com.webank.mbank.ocr.tools;

public class WbCloudOcrConfig {

    private static WbCloudOcrConfig instance;

    private boolean enableLog;

    public static synchronized WbCloudOcrConfig getInstance() {
        if (instance == null) {
            instance = new WbCloudOcrConfig();
        }
        return instance;
    }

    public void setEnableLog(boolean enableLog) {
        this.enableLog = enableLog;
    }

    public boolean isEnableLog() {
        return enableLog;
    }
}
