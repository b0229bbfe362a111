/*
 * Stand-in for the Baidu location SDK's BDLocationListener (the SDK is not available here).
 * Receives the fix a LocationClient delivers.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
