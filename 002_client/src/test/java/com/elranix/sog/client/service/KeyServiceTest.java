package com.elranix.sog.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Key;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.ServiceErrorList;

import org.junit.Rule;
import org.junit.Test;

public class KeyServiceTest {
    @Rule
    public StandInService standIn = new StandInService();

    @Test
    public void keyIsAddedFoundUpdatedAndReportsItsSite() throws Exception {
        KeyService keys = new KeyService(standIn.session);
        // Unknown serials give null rather than an exception.
        assertNull(keys.keyExist(4242));

        Key key = new Key();
        key.setKeySerialNo(4242);
        key.setKeyBoxNo("BOX-4242");
        ServiceResult<Key, ServiceErrorList> added = keys.addKey(key);
        assertEquals(StatusCode.CREATED.getStatusCode(), added.getResultCode());
        // The service assigns the ID from the serial: 4242 becomes key-4242.
        assertEquals("key-4242", keys.keyExist(4242).getKeyId());

        key.setKeySWVersion("2.1");
        assertTrue(keys.updateKey(key));
        assertEquals("2.1", standIn.service.keys.get(4242).getKeySWVersion());
        // The second argument is longitude and the third latitude, as the 28.5 read back shows.
        assertTrue(keys.updateKeyLocation(4242, 28.5f, -26.5f));
        assertEquals(28.5, standIn.service.keys.get(4242).getKeyLongitude(), 0.001);
        assertTrue(keys.noGpsCoordinates(keys.keyExist(4242)));
        assertTrue(standIn.service.keysWithoutGps.contains("key-4242"));

        // Only key 5001 has a sync site, a notification; only 7001 a configuration.
        assertEquals(-26.15, keys.checkKeySyncSite(5001).getLatitude(), 0.001);
        // updateKeySyncSite returns null for key 4242, which has no sync site.
        assertNull(keys.updateKeySyncSite(key));
        assertEquals("RED", keys.keyNotification(5001).getColour());
        assertNull(keys.keyNotification(4242));
        // Boxed, so the Integer getter is compared as an object.
        assertEquals(Integer.valueOf(2), keys.keyConfig(7001).getFingerprintCount());
        assertNull(keys.keyConfig(4242));
    }

    @Test
    public void unknownKeyIsNotUpdated() throws Exception {
        Key key = new Key();
        key.setKeySerialNo(9999);
        KeyService keys = new KeyService(standIn.session);
        // Calls for unknown serial 9999 report false instead of throwing.
        assertFalse(keys.updateKey(key));
        assertFalse(keys.keyTransactionsUpdated(9999));
    }

    @Test
    public void keysAreFoundByIdBoxAndAssignedUserAndMarkTheirTransactions() throws Exception {
        KeyService keys = new KeyService(standIn.session);
        assertEquals(5001, keys.findKeyById("key-5001").get(0).getKeySerialNo());
        assertEquals(7001, keys.findKeyByBoxNo("BOX-7001").get(0).getKeySerialNo());
        // No key belongs to u-1 until the assignment below.
        assertTrue(keys.findKeyForUser("u-1").isEmpty());
        assertTrue(keys.assignKeyToKeyholder("key-1001", "u-1"));
        assertEquals(1001, keys.findKeyForUser("u-1").get(0).getKeySerialNo());
        // Assigning an unknown key ID fails.
        assertFalse(keys.assignKeyToKeyholder("key-none", "u-1"));

        // The transaction status moves from PENDING to UPDATED as each call is made.
        assertTrue(keys.keyTransactionsPending(1001));
        assertEquals("PENDING", standIn.service.keyTransStatus.get(1001));
        assertTrue(keys.keyTransactionsUpdated(1001));
        assertEquals("UPDATED", standIn.service.keyTransStatus.get(1001));
    }
}
