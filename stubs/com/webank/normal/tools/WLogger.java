/*
 * Stand-in for the WbCloudNormal library's WLogger (not available here): writes to android.util.Log.
 */
package com.webank.normal.tools;

import android.util.Log;

public class WLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
