package com.elmerex.card;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.elmerex.card.net.RequestManager;
import com.elmerex.card.other.Utils;
import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.BusinessServer;

/** Starts the stub business server, points the app's settings at it and waits for replies. */
public final class TestSupport {

    private TestSupport() {
    }

    public static BusinessServer startServer() throws IOException {
        return BusinessServer.start(0, new File("stubs/stubserver/catalogue.json"));
    }

    public static GlobalApplication app(BusinessServer server) {
        GlobalApplication app = (GlobalApplication) RuntimeEnvironment.getApplication();
        app.setServerUrl("http://127.0.0.1:" + server.port() + "/");
        app.setFaceIdUrl("http://127.0.0.1:" + server.port() + "/api/server/getfaceid");
        // RequestManager is a singleton that keeps the Application of the test that made it;
        // each test has a new Application, so the singleton is made again.
        setStatic(RequestManager.class, "instance", null);
        return app;
    }

    /**
     * Clicks a view as a user would. Utils.isFastClick keeps the time of the last click across
     * tests while each test's clock starts again, so its memory of that click is dropped first.
     */
    public static void click(View view) {
        setStatic(Utils.class, "clicked", false);
        view.performClick();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while, so that replies that may come are handled. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitFor("settling", () -> System.currentTimeMillis() >= end);
    }
}
