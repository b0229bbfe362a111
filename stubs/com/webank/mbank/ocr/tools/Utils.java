/*
 * Stand-in for the WeBank OCR SDK's Utils (the SDK is not available here): dp to pixel conversion
 * with the display density of the context.
 */
package com.webank.mbank.ocr.tools;

import android.content.Context;

public class Utils {

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
