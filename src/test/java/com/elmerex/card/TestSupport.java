/*
 * Shared helpers for the Robolectric tests. startServer launches the stub business server from the
 * catalogue file, and app points the application's server and face-ID URLs at it. waitFor and
 * settle keep running the main looper while replies arrive from other threads. click gets past the
 * app's click throttle by moving the Robolectric clock. mountStorage resets external storage and
 * FileProvider's cache between tests.
 */
package com.elmerex.card;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.elmerex.card.other.Utils;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.BusinessServer;

/** Starts the stub business server, points the app's settings at it and waits for replies. */
public final class TestSupport {

    private TestSupport() {
    }

    public static BusinessServer startServer() throws IOException {
        // Port 0 lets the system pick a free port; the catalogue path is resolved from the
        // process's working directory.
        return BusinessServer.start(0, new File("stubs/stubserver/catalogue.json"));
    }

    public static GlobalApplication app(BusinessServer server) {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        // Both URLs use the port the server actually bound.
        app.setServerUrl("http://127.0.0.1:" + server.port() + "/");
        app.setFaceIdUrl("http://127.0.0.1:" + server.port() + "/api/server/getfaceid");
        return app;
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // A 20-second limit in real time rather than shadow time, because the server answers in
        // real time.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                // idle runs everything posted to the main looper so far; callbacks posted from
                // server threads run only here.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                // Sleeping 10 ms of real time lets other threads post work before the next idle.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Any exception from the condition or from sleep becomes an assertion failure.
            throw new AssertionError(e);
        }
        // Reached only after the deadline passes without the condition holding.
        fail("timed out waiting for " + what);
    }

    /**
     * Clicks the view past the click throttle (Utils.isClickAllowed), whose last click may come from
     * an earlier test: the clock is moved until a click is allowed, then past the throttle again.
     */
    public static void click(View view) {
        while (!Utils.isClickAllowed()) {
            // advanceBy moves Robolectric's SystemClock at once, without real waiting.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        view.performClick();
    }

    /** Runs the main looper for a while, so that replies that may come are handled. */
    public static void settle() {
        // 500 ms of real time, during which waitFor keeps running the looper, so any reply
        // arriving in that window is handled.
        long end = System.currentTimeMillis() + 500;
        waitFor("settling", () -> System.currentTimeMillis() >= end);
    }

    /**
     * Mounts external storage and forgets the FileProvider roots that an earlier test resolved:
     * each test has its own storage directories, but FileProvider keeps the first ones it saw in a
     * static cache.
     */
    public static void mountStorage() {
        // Without the mounted state, external storage directories are reported as unavailable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // sCache is a private static field of the support library's FileProvider, so it is
            // reached by reflection; clearing it makes the next lookup read this test's
            // directories.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
