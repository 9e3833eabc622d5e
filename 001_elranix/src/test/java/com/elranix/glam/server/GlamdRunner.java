package com.elranix.glam.server;

import glamservice.GlamService;

import java.io.File;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;

/**
 * Starts glamd as its main does, with a config pointing at a stand-in service on loopback. glamd
 * starts first and keeps pinging; the stand-in comes up a moment later. One per test class, each
 * class in its own JVM.
 */
public class GlamdRunner extends ExternalResource {
    private final String general;
    public int udpPort;
    public GlamService service;

    /** general: more settings of the config's general section, as script text. */
    public GlamdRunner(String general) {
        this.general = general;
    }

    @Override
    protected void before() throws Exception {
        int httpPort;
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(0)) {
            httpPort = s.getLocalPort();
            udpPort = d.getLocalPort();
        }
        File cfg = File.createTempFile("glamd", ".js");
        cfg.deleteOnExit();
        try (PrintWriter out = new PrintWriter(cfg)) {
            out.println("var service = { url: 'http://127.0.0.1:" + httpPort + "/glamservice', username: 'glamd', password: 'glamd-secret' };");
            out.println("var general = { port: " + udpPort + (general.isEmpty() ? "" : ", " + general) + " };");
            out.println("function onInitialized(unused) { java.lang.System.setProperty('glamd.initialized', 'yes'); }");
        }
        Thread glamd = new Thread(() -> new Glamd().startApp(new String[] { "-c", cfg.getPath(), "-t", "off" }), "glamd");
        glamd.setDaemon(true);
        glamd.start();
        Thread.sleep(1500);
        service = new GlamService(GlamService.readSeed(new File("../stubs/glamservice/seed.json")), httpPort).start();
        // glamd serves once one of its pings got through.
        try (TestKey key = new TestKey(udpPort)) {
            for (int i = 0; i < 10; i++) {
                if (key.exchange(TestKey.setup(2, 1, 1, 0, 0)) != null) return;
            }
        }
        throw new IllegalStateException("glamd does not answer");
    }

    /** Waits up to 10 s for done. */
    public void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(100);
        if (!done.call()) throw new AssertionError("not reached; static log: " + service.staticLog);
    }

    /** How many static log entries of event the key with serial has. */
    public long logged(int serial, int event) {
        return service.staticLog.stream().filter(l -> l.getKeySerialNo() == serial && l.getNotificationId() == event).count();
    }

    @Override
    protected void after() {
        service.stop();
    }
}
