package com.elranix.sog.client.service;

import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.session.GlamSession;

import glamservice.GlamService;

import java.io.File;
import java.io.IOException;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in service with the shipped seed on an ephemeral loopback port and points the
 * session factory at it; stops it after the tests.
 */
public class StandInService extends ExternalResource {
    public GlamService service;
    public GlamSession session;

    @Override
    protected void before() throws IOException {
        File seed = new File("../stubs/glamservice/seed.json");
        service = new GlamService(GlamService.readSeed(seed), 0).start();
        GlamSession.GlamSessionFactory.initialize(new GlamConfig(service.getUrl(), "glamd", "glamd-secret", false));
        session = GlamSession.GlamSessionFactory.createSession();
    }

    @Override
    protected void after() {
        session.close();
        service.stop();
    }
}
