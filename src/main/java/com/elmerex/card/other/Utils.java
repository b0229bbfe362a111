/*
 * Debounces clicks across the whole app. isClickAllowed keeps the time of the last allowed click
 * in static state shared by all callers. A click on any view within 500 ms of an allowed click is
 * refused.
 */
package com.elmerex.card.other;

import android.os.SystemClock;

public class Utils {

    /** Clicks closer together than this are repeats. */
    private static final long MIN_CLICK_INTERVAL_MS = 500;

    private static long lastClickTime;
    private static boolean clicked;

    /**
     * @return true when the click may be acted on, false when it repeats the last allowed click
     *         within {@link #MIN_CLICK_INTERVAL_MS}
     */
    public static synchronized boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        // Refused clicks do not move lastClickTime, so clicks at 0, 300 and 600 ms allow 0 and
        // 600.
        if (clicked && now >= lastClickTime && now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return false;
        }
        clicked = true;
        lastClickTime = now;
        return true;
    }
}
