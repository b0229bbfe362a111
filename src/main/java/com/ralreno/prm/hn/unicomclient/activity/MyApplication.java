/*
 * Process-wide registry, created lazily under the class lock; every method synchronizes on the one
 * instance. Entries are weak references, so a registered screen can still be garbage-collected.
 * The list empties only in finishAllActivities.
 */
package com.ralreno.prm.hn.unicomclient.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The screens of the current business flow, so that the flow can be closed at once. This is
 * not the Application object; it never ends the process.
 */
public class MyApplication {

    private static MyApplication instance;

    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    private MyApplication() {
    }

    public static synchronized MyApplication getInstance() {
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    /** Registers a screen of the flow. */
    public synchronized void addActivity(Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    /** Finishes every registered screen that is still open and forgets them all. */
    public synchronized void finishAllActivities() {
        // The loop works on a copy, and the live list is cleared first. Entries whose screen was
        // collected, or is already finishing or destroyed, are skipped.
        List<WeakReference<Activity>> registered = new ArrayList<WeakReference<Activity>>(activities);
        activities.clear();
        for (WeakReference<Activity> ref : registered) {
            Activity activity = ref.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
    }
}
