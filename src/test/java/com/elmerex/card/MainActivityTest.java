package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.BusinessServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private BusinessServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.app(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startRecordsTraceAndStaysOpen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("trace", () -> server.traces().size() == 1);
        Map<String, String> trace = server.traces().get(0);
        assertTrue(trace.get("op_action_info").contains("\"模块代码\": \"9p9a\""));
        assertTrue(trace.get("phone_owner").contains("\"机主号码\": \"18600000000\""));
        TestSupport.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(controller.get().isFinishing());
        assertEquals(1, server.traces().size());
    }
}
