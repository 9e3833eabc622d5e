/*
 * Checks that Configuration.load reads a script's general and service sections, falling back to
 * defaults for missing values and unknown mode names. It also checks that KeyUtils parses a
 * comma-separated list of fingerprint-exempt versions.
 */
package com.elranix.glam.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elranix.sog.utils.KeyUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.mozilla.javascript.Context;

public class ConfigurationTest {

    /**
     * Writes the script to a temporary UTF-8 file and loads it through a fresh Rhino context; each
     * call is a complete new load.
     */
    private static void load(String script) throws Exception {
        File cfg = File.createTempFile("cfg", ".js");
        cfg.deleteOnExit();
        Files.write(cfg.toPath(), script.getBytes("UTF-8"));
        Context ctx = Context.enter();
        Configuration.load(cfg.getPath(), ctx, ctx.initStandardObjects());
    }

    @Test
    public void missingValuesAndUnknownEnumNamesKeepTheDefaults() throws Exception {
        load("var general = { port: 9000, mode: 'NO_SUCH_MODE', tracking: true };");
        assertEquals(9000, Configuration.getPort());
        assertTrue(Configuration.trackingEnabled());
        assertEquals(12000, Configuration.getTimeout());
        assertEquals(Configuration.eScheduleMode.STATIC, Configuration.operationMode());
        // No service section at all.
        assertEquals("http://localhost:8080/glamservice", Configuration.getUrl());

        // This script gives no port, so 7777 is expected again, not the 9000 of the first load.
        load("var general = { timeout: 500, tracking: false };");
        assertEquals(7777, Configuration.getPort());
        assertEquals(500, Configuration.getTimeout());
        assertFalse(Configuration.trackingEnabled());
    }

    @Test
    public void exemptVersionsMayBeSeparatedByCommas() {
        // "16.1.0" falls under "16.x.x"; "20.1.0" matches neither entry.
        KeyUtils.initFingerprintExemptVersions("13.x.x,16.x.x");
        assertTrue(KeyUtils.allowNoFingerprint("16.1.0"));
        assertFalse(KeyUtils.allowNoFingerprint("20.1.0"));
    }
}
