/*
 * Runs against one glamd that the class rule starts in MOBILE mode. A key's HELLO must get an
 * 18-byte REPLY, a bare UDPEndpoint must release its port on shutdown, and system details must
 * come from the running service.
 */
package com.elranix.glam.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elranix.sog.client.session.GlamSession;
import com.elranix.sog.endpoint.UDPEndpoint;
import com.elranix.sog.service.SystemDetailService;
import com.elranix.sog.session.GlamSessionManager;
import com.elranix.sog.session.ISession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.ClassRule;
import org.junit.Test;

public class GlamdStartTest {
    @ClassRule
    public static GlamdRunner glamd = new GlamdRunner("mode: 'MOBILE'");

    @Test
    public void glamdWaitsForTheServiceThenAnswersHello() throws Exception {
        // The runner started the service after glamd, so glamd serves only after a later ping.
        ByteBuffer reply;
        try (TestKey key = new TestKey(glamd.udpPort)) {
            // HELLO is cmd 1 of a 30-byte setup PDU from a fresh local port, so glamd opens a new
            // session for it.
            reply = key.exchange(TestKey.setup(2, 1, 1001, 0, 0));
        }
        assertNotNull(reply);
        // 18 bytes: the 14-byte header plus a 4-byte time. Version 2 is at offset 0, cmd 2 (REPLY)
        // at offset 3, and seconds since the epoch at offset 14, expected within 10 s of now.
        assertEquals(18, reply.limit());
        assertEquals(2, reply.getShort(0));
        assertEquals(2, reply.get(3));
        assertTrue(Math.abs(reply.getInt(14) - System.currentTimeMillis() / 1000) < 10);
        // Set by the onInitialized function that the runner writes into the config.
        assertEquals("yes", System.getProperty("glamd.initialized"));
        assertEquals(Configuration.eScheduleMode.MOBILE, Configuration.operationMode());
    }

    @Test
    public void endpointShutsDownAndFindsItsSessions() throws Exception {
        GlamSessionManager manager = new GlamSessionManager(1000);
        UDPEndpoint endpoint = new UDPEndpoint(manager);
        int port;
        // Binds port 0 to learn a free port, then releases it for the endpoint.
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        assertTrue(endpoint.initialize(port));
        Thread serving = new Thread(() -> {
            try {
                endpoint.run();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        });
        serving.start();
        // The session is registered directly through the manager, not by traffic to the endpoint.
        ISession session = manager.createSession(new InetSocketAddress("127.0.0.1", 9), endpoint);
        assertTrue(manager.sessionExists(session.getSessionId()));

        endpoint.shutdown();
        // Waits up to 3 s; run must return after shutdown for the thread to end.
        serving.join(3000);
        assertFalse(serving.isAlive());
        // The port is free again.
        new DatagramSocket(port).close();
    }

    @Test
    public void systemDetailsComeFromTheService() throws Exception {
        GlamSession session = GlamSession.GlamSessionFactory.createSession();
        // The name must match what the service started by the runner reports.
        assertEquals("glamservice stand-in", new SystemDetailService(session).getSystemDetails().getSystemName());
    }
}
