/*
 * Stand-in for the Baidu location SDK's LocationClientOption (the SDK is not available here).
 * Holds the options the app sets. This stand-in always delivers a single fix and passes the
 * device's coordinates on as they are (no conversion to the coordinate type asked for).
 */
package com.baidu.location;

public class LocationClientOption {

    private int scanSpan;
    private String coorType;
    private boolean isNeedAddress;
    private boolean needDeviceDirect;

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }

    public void setNeedDeviceDirect(boolean needDeviceDirect) {
        this.needDeviceDirect = needDeviceDirect;
    }
}
