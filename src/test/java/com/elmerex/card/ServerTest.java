/*
 * Gives each test a fresh stub business server on a free port, with the application's URLs pointed
 * at it. The server is stopped after each test so that none outlive it.
 */
package com.elmerex.card;

import com.ralreno.prm.hn.unicomclient.application.GlobalApplication;

import org.junit.After;
import org.junit.Before;

import java.io.IOException;

import stubserver.BusinessServer;

/** Base of the tests that run against the stub business server: one server a test. */
public abstract class ServerTest {

    protected BusinessServer server;
    protected GlobalApplication app;

    @Before
    public void startServer() throws IOException {
        server = TestSupport.startServer();
        app = TestSupport.app(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
