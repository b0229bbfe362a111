/*
 * Stand-in for the Baidu map SDK's MyLocationConfiguration (the SDK is not available here).
 * Only its LocationMode enum is used by the app.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    public enum LocationMode {
        FOLLOWING,
        COMPASS
    }
}
