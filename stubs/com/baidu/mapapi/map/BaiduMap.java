/*
 * Stand-in for the Baidu map SDK's BaiduMap (the SDK is not available here).
 * The app only declares a field of this type; no map is drawn.
 */
package com.baidu.mapapi.map;

public class BaiduMap {
}
