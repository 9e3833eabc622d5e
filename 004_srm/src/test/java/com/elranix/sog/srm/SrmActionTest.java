/*
 * Drives each SrmAction subclass against a GlamService started from the seed file before every
 * test. Each check looks at the returned boolean and at what the service's SrmRoutes recorded in
 * its public collections. The tests cover stakeholder discovery, confirmation and deletion, lock
 * sharing, transfer, replacement and broadcast, schedule and log exchange, key transfer with
 * rollback, and retry counters. The @Before and @After pair makes a fresh service each time, so
 * every test starts from the seeded state only.
 */
package com.elranix.sog.srm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmAction.eSrmActionType;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmLog;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.sog.client.config.GlamConfig;
import com.elranix.sog.client.service.ClientSrmService;
import com.elranix.sog.client.session.GlamSession;

import glamservice.GlamService;
import glamservice.SrmRoutes;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SrmActionTest {
    private GlamService service;
    private SrmRoutes srm;
    private GlamSession session;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free loopback port; getUrl then reports the port
        // actually bound.
        service = new GlamService(GlamService.readSeed(new File("../stubs/glamservice/seed.json")), 0).start();
        srm = service.srm;
        // The factory is pointed at this run's URL before a session is made, since the port
        // differs on every start.
        GlamSession.GlamSessionFactory.initialize(new GlamConfig(service.getUrl(), "glamd", "glamd-secret", false));
        session = GlamSession.GlamSessionFactory.createSession();
    }

    @After
    public void stop() {
        // The session is closed while the service still runs, then the server and its thread pool
        // are stopped.
        session.close();
        service.stop();
    }

    /**
     * Builds a lock whose description is Gate plus its id, the text the broadcast test later finds
     * in the service's lock store.
     */
    private static DLock lock(String id) {
        DLock lock = new DLock();
        lock.setLockId(id);
        lock.setLockDescription("Gate " + id);
        return lock;
    }

    private static Stakeholder stakeholder(String id, String uniqueId) {
        Stakeholder sh = new Stakeholder();
        sh.setShId(id);
        sh.setShUniqueId(uniqueId);
        return sh;
    }

    @Test
    public void stakeholdersAreDiscoveredConfirmedAndDeleted() throws Exception {
        SrmActionAutoDiscover discover = new SrmActionAutoDiscover();
        discover.setStakeholder(stakeholder(null, "newcomer"));
        // A stakeholder with no shId is discovered; the test expects it stored under sh-2 and also
        // marked confirmed.
        assertTrue(discover.execute(session));
        assertEquals("newcomer", srm.stakeholders.get("sh-2").getShUniqueId());
        assertTrue(srm.confirmedStakeholders.contains("sh-2"));

        SrmActionConfirm confirm = new SrmActionConfirm();
        confirm.setStakeholder(stakeholder("sh-1", "partner"));
        assertTrue(confirm.execute(session));
        assertTrue(srm.confirmedStakeholders.contains("sh-1"));
        // The same shId with a different unique id is refused, so confirmation depends on the
        // pair, not on the id alone.
        confirm.setStakeholder(stakeholder("sh-1", "stranger"));
        assertFalse(confirm.execute(session));

        SrmActionDeleteStakeholder delete = new SrmActionDeleteStakeholder();
        delete.setStakeholder(stakeholder("sh-1", "partner"));
        // Deleting removes sh-1 from the store and records one delete sent to the partner.
        assertTrue(delete.execute(session));
        assertNull(srm.stakeholders.get("sh-1"));
        assertEquals(1, srm.partnerDeletes.size());
        // Deleting again finds nothing to confirm.
        assertFalse(delete.execute(session));
    }

    @Test
    public void locksAreSharedAndUnshared() throws Exception {
        SrmActionAddLock add = new SrmActionAddLock();
        add.setLock(lock("lock-a"));
        add.setShId("sh-1");
        assertTrue(add.execute(session));
        assertEquals("CONFIRMED", srm.shares.get("lock-a"));
        // The share is also logged: ClientSrmService reads sh-1's logs and the first entry has the
        // SHARE_LOCK_ADD type.
        assertEquals(eSrmActionType.SHARE_LOCK_ADD, new ClientSrmService(session).getLogsForStakeholder("sh-1").getResult().getList().get(0).getActionType());
        // Rolling back an add leaves the share recorded as FAILED rather than removing it.
        assertTrue(add.rollback(session));
        assertEquals("FAILED", srm.shares.get("lock-a"));

        // A lock the service doesn't know: IM_A_TEAPOT with the field not found.
        add.setLock(lock("lock-none"));
        assertFalse(add.execute(session));

        SrmActionDeleteLock delete = new SrmActionDeleteLock();
        delete.setLock(lock("lock-a"));
        delete.setShId("sh-1");
        assertTrue(delete.execute(session));
        // An unshare marks the same lock entry UNSHARE_CONFIRMED.
        assertEquals("UNSHARE_CONFIRMED", srm.shares.get("lock-a"));
        // A lock that was never shared: the unshare is refused.
        delete.setLock(lock("lock-none"));
        assertFalse(delete.execute(session));
    }

    @Test
    public void locksAreTransferredAndReplaced() throws Exception {
        SrmActionTransferLock transfer = new SrmActionTransferLock();
        transfer.setLock(lock("lock-a"));
        assertTrue(transfer.execute(session));
        assertEquals("TRANSFERRED", srm.transfers.get("lock-a"));
        // Unlike the share rollback, a transfer rollback removes the entry, leaving transfers
        // empty.
        assertTrue(transfer.rollback(session));
        assertTrue(srm.transfers.isEmpty());
        transfer.setLock(lock("lock-none"));
        assertFalse(transfer.execute(session));

        SrmActionReplaceLock replaceLock = new SrmActionReplaceLock();
        replaceLock.setLock(lock("lock-a"));
        assertTrue(replaceLock.execute(session));
        SrmActionReplaceLatch replaceLatch = new SrmActionReplaceLatch();
        replaceLatch.setLock(lock("lock-a"));
        assertTrue(replaceLatch.execute(session));
        // replaced keeps the order of execution: the lock replacement first, then the latch.
        assertEquals(Arrays.asList("lock lock-a", "latch lock-a"), srm.replaced);
    }

    @Test
    public void lockChangesAreBroadcast() throws Exception {
        SrmActionOwnerLockChange owner = new SrmActionOwnerLockChange();
        owner.setLock(lock("lock-a"));
        assertTrue(owner.execute(session));
        SrmActionNonOwnerLockChange nonOwner = new SrmActionNonOwnerLockChange();
        nonOwner.setLock(lock("lock-a"));
        assertTrue(nonOwner.execute(session));
        SrmActionLockDetailsUpdated updated = new SrmActionLockDetailsUpdated();
        updated.setLock(lock("lock-a"));
        assertTrue(updated.execute(session));
        // Each of the three lock-change actions adds one broadcast entry in the order they ran.
        assertEquals(Arrays.asList("owner lock-a", "nonowner lock-a", "updated lock-a"), srm.broadcasts);
        // The lock store holds the description that lock() built, Gate lock-a.
        assertEquals("Gate lock-a", service.locks.get("lock-a").getLockDescription());
    }

    @Test
    public void schedulesAndLogsTravelToThePartner() throws Exception {
        SrmTransaction trans = new SrmTransaction();
        trans.setShUniqueId("partner");
        SrmSchedule first = new SrmSchedule();
        first.setLockId("lock-a");
        SrmSchedule second = new SrmSchedule();
        second.setLockId("lock-b");
        // Two schedules in one transaction produce two schedule confirmations.
        trans.setSchedules(Arrays.asList(first, second));
        SrmActionTransForLockOwner owner = new SrmActionTransForLockOwner();
        owner.setTrans(trans);
        assertTrue(owner.execute(session));
        assertEquals(2, srm.scheduleConfirmations.size());
        assertEquals("tr-1", srm.scheduleConfirmations.get(1).getTransId());
        // The second confirmation carries the transaction id tr-1 with a per-schedule suffix,
        // tr-1-2 for the second of the two schedules.
        assertEquals("tr-1-2", srm.scheduleConfirmations.get(1).getScheduleConfirmation());

        // The id is set so the update, confirm and delete actions address the transaction the
        // owner action created as tr-1.
        trans.setTransId("tr-1");
        SrmActionUpdateSchedule update = new SrmActionUpdateSchedule();
        update.setTrans(trans);
        assertTrue(update.execute(session));
        SrmActionConfirmSchedule confirm = new SrmActionConfirmSchedule();
        confirm.setTrans(trans);
        assertTrue(confirm.execute(session));
        assertEquals(Arrays.asList("tr-1"), srm.confirmedTransactions);
        SrmActionDeleteSchedule delete = new SrmActionDeleteSchedule();
        delete.setTrans(trans);
        assertTrue(delete.execute(session));
        assertTrue(srm.transactions.isEmpty());
        // After the delete the transaction is gone, so a later update is refused.
        assertFalse(update.execute(session));

        SrmLog log = new SrmLog();
        log.setLockId("lock-a");
        log.setNotificationId(2);
        SrmActionLogEvent event = new SrmActionLogEvent();
        event.setLog(log);
        assertTrue(event.execute(session));
        assertEquals("lock-a", srm.logs.get(0).getLockId());
    }

    @Test
    public void keysAreTransferredAndRolledBack() throws Exception {
        SrmKey key = new SrmKey();
        key.setKeyId("key-1001");
        key.setShId("sh-1");
        SrmActionTransferKey transfer = new SrmActionTransferKey();
        transfer.setKey(key);
        assertTrue(transfer.execute(session));
        // A key transfer is recorded CONFIRMED, and its rollback rewrites that entry as
        // ROLLED_BACK instead of removing it.
        assertEquals("CONFIRMED", srm.keyTransfers.get("key-1001"));
        assertTrue(transfer.rollback(session));
        assertEquals("ROLLED_BACK", srm.keyTransfers.get("key-1001"));
        key.setKeyId("key-none");
        // A key id the service does not hold makes the transfer fail.
        assertFalse(transfer.execute(session));
    }

    @Test
    public void retryCountsStopAtZeroUnlessInfinite() {
        // SrmActionConfirm starts at INFINITE, which decrement leaves unchanged.
        SrmActionConfirm forever = new SrmActionConfirm();
        forever.decrement();
        assertEquals(SrmAction.INFINITE, forever.getRetryCount());
        SrmActionAddLock add = new SrmActionAddLock();
        // Five decrements leave SrmActionAddLock at 0, so its count starts at five or fewer and
        // stops at zero instead of going negative.
        for (int i = 0; i < 5; i++) add.decrement();
        assertEquals(0, add.getRetryCount());
        // SrmActionDeleteStakeholder starts with ten retries.
        assertEquals(10, new SrmActionDeleteStakeholder().getRetryCount());
    }
}
