/*
 * Stand-in: the SRM routes of the stand-in back-end service. /srmtosrm is what a partner service
 * is asked, /srm what our own service records, /login/stakeholder/auto registration. Both sides
 * are this one service, so a share made through /srmtosrm is confirmed through /srm here.
 */
package glamservice;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.SrmKeyTransfer;
import com.elranix.glam.api.SrmLockOperation;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.srm.SrmAction;
import com.elranix.glam.api.srm.SrmKey;
import com.elranix.glam.api.srm.SrmLog;
import com.elranix.glam.api.srm.SrmSchedule;
import com.elranix.glam.api.srm.SrmTransaction;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.StatusCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static glamservice.GlamService.done;
import static glamservice.GlamService.found;
import static glamservice.GlamService.notFound;

/**
 * Answers SRM requests by testing method and path segments in a fixed order and returning the
 * first match's result, or null when nothing matches. Stakeholders are loaded from the service
 * seed at construction, while the public maps and lists record everything later calls create, so
 * the order of calls matters. A lock's share must first be made by POST srmtosrm/share/lock before
 * unsharing, confirming or failing it; otherwise those calls answer not found. A transaction must
 * be created through srmtosrm/share/owner/transaction before its schedule can be replaced, deleted
 * or confirmed. A key transfer must be posted before its success or rollback. Confirmed or
 * unshared shares are also logged as actions, which GET srm/logs/{shId} filters by stakeholder.
 */
public class SrmRoutes implements GlamService.Routes {
    private final GlamService service;

    public final Map<String, Stakeholder> stakeholders = new LinkedHashMap<String, Stakeholder>();
    public final List<String> confirmedStakeholders = new ArrayList<String>();
    public final List<String> partnerDeletes = new ArrayList<String>();
    /** Lock id to the state of its share: SHARED, CONFIRMED, FAILED, UNSHARED, UNSHARE_CONFIRMED. */
    public final Map<String, String> shares = new LinkedHashMap<String, String>();
    public final Map<String, String> transfers = new LinkedHashMap<String, String>();
    public final List<String> replaced = new ArrayList<String>();
    public final List<String> broadcasts = new ArrayList<String>();
    public final Map<String, SrmTransaction> transactions = new LinkedHashMap<String, SrmTransaction>();
    public final List<String> confirmedTransactions = new ArrayList<String>();
    public final List<SrmSchedule> scheduleConfirmations = new ArrayList<SrmSchedule>();
    public final List<SrmLog> logs = new ArrayList<SrmLog>();
    public final List<SrmAction> actions = new ArrayList<SrmAction>();
    public final Map<String, String> keyTransfers = new LinkedHashMap<String, String>();

    SrmRoutes(GlamService service) {
        this.service = service;
        for (Stakeholder sh : service.seed.stakeholders) stakeholders.put(sh.getShId(), sh);
    }

    private DLock lock(DLock sent) {
        return sent == null || sent.getLockId() == null ? null : service.locks.get(sent.getLockId());
    }

    private void act(String shId, SrmAction.eSrmActionType type, String entityId) {
        SrmAction action = new SrmAction();
        action.setShId(shId);
        action.setActionType(type);
        action.setEntityId(entityId);
        action.setCreatedOn((int) (System.currentTimeMillis() / 1000));
        actions.add(action);
    }

    @Override
    public Object answer(GlamService.Request r) throws IOException {
        // Stakeholders.
        if (r.is("POST", "login", "stakeholder", "auto")) {
            Stakeholder sh = r.body(Stakeholder.class);
            if (sh.getShId() == null) sh.setShId("sh-" + (stakeholders.size() + 1));
            stakeholders.put(sh.getShId(), sh);
            return done(StatusCode.CREATED, sh);
        }
        if (r.is("PUT", "srm", "auto", "confirm") || r.is("PUT", "srm", "confirm")) {
            Stakeholder sh = r.body(Stakeholder.class);
            if (!stakeholders.containsKey(sh.getShId())) return notFound("shId");
            confirmedStakeholders.add(sh.getShId());
            return done(StatusCode.ACCEPTED, stakeholders.get(sh.getShId()));
        }
        if (r.is("PUT", "srmtosrm", "confirm")) {
            Stakeholder sh = r.body(Stakeholder.class);
            for (Stakeholder known : stakeholders.values()) {
                if (known.getShUniqueId() != null && known.getShUniqueId().equals(sh.getShUniqueId())) {
                    return done(StatusCode.ACCEPTED, known);
                }
            }
            return notFound("shUniqueId");
        }
        if (r.is("GET", "srm")) {
            return found(stakeholders.isEmpty() ? null : stakeholders.values().iterator().next());
        }
        if (r.is("GET", "srm", "logs", "*")) {
            List<SrmAction> list = new ArrayList<SrmAction>();
            for (SrmAction a : actions) if (a.getShId() != null && a.getShId().equals(r.seg[2])) list.add(a);
            return found(new PaginationList<SrmAction>(list));
        }
        if (r.is("DELETE", "srmtosrm", "delete")) {
            partnerDeletes.add("delete");
            return done(StatusCode.ACCEPTED, null);
        }
        if (r.is("DELETE", "srm", "confirm", "delete", "*")) {
            Stakeholder removed = stakeholders.remove(r.seg[3]);
            return removed == null ? notFound("shId") : done(StatusCode.ACCEPTED, removed);
        }
        // Lock shares, transfers and replacements.
        if (r.is("POST", "srmtosrm", "share", "lock") || r.is("POST", "srmtosrm", "share", "transfer")
                || r.is("POST", "srmtosrm", "share", "replace", "*")) {
            DLock lock = lock(r.body(DLock.class));
            if (lock == null) return notFound("lockId");
            SrmLockOperation op = new SrmLockOperation();
            op.setLockId(lock.getLockId());
            if (r.seg[2].equals("lock")) {
                shares.put(lock.getLockId(), "SHARED");
            } else if (r.seg[2].equals("transfer")) {
                transfers.put(lock.getLockId(), "TRANSFERRED");
            } else {
                replaced.add(r.seg[3] + " " + lock.getLockId());
            }
            op.setState(r.seg[2].toUpperCase());
            return done(StatusCode.CREATED, op);
        }
        if (r.is("DELETE", "srmtosrm", "share", "lock", "*")) {
            if (!shares.containsKey(r.seg[3])) return notFound("lockId");
            shares.put(r.seg[3], "UNSHARED");
            return done(StatusCode.ACCEPTED, null);
        }
        if (r.is("DELETE", "srmtosrm", "share", "confirm") || r.is("PUT", "srm", "share", "confirm") || r.is("PUT", "srm", "share", "failed")) {
            SrmLockOperation op = r.body(SrmLockOperation.class);
            if (!shares.containsKey(op.getLockId())) return notFound("lockId");
            String state = r.method.equals("DELETE") ? "UNSHARE_CONFIRMED" : r.seg[2].equals("confirm") ? "CONFIRMED" : "FAILED";
            shares.put(op.getLockId(), state);
            if (!state.equals("FAILED")) {
                act(op.getStakeholderId(), r.method.equals("DELETE") ? SrmAction.eSrmActionType.SHARE_LOCK_DEL : SrmAction.eSrmActionType.SHARE_LOCK_ADD, op.getLockId());
            }
            op.setState(state);
            return done(StatusCode.ACCEPTED, op);
        }
        if (r.is("POST", "srm", "transfer", "rollback", "*")) {
            if (transfers.remove(r.seg[3]) == null) return notFound("lockId");
            return done(StatusCode.ACCEPTED, service.locks.get(r.seg[3]));
        }
        if (r.is("POST", "srmtosrm", "share", "lock", "*", "change") || r.is("PUT", "srmtosrm", "shared", "lock", "updated")) {
            DLock sent = r.body(DLock.class);
            DLock lock = lock(sent);
            if (lock == null) return notFound("lockId");
            lock.setLockDescription(sent.getLockDescription());
            lock.setLockLatitude(sent.getLockLatitude());
            lock.setLockLongitude(sent.getLockLongitude());
            broadcasts.add((r.method.equals("PUT") ? "updated" : r.seg[3]) + " " + lock.getLockId());
            return done(StatusCode.ACCEPTED, lock);
        }
        // Transactions, schedules and logs.
        if (r.is("POST", "srmtosrm", "share", "owner", "transaction")) {
            SrmTransaction trans = r.body(SrmTransaction.class);
            trans.setTransId("tr-" + (transactions.size() + 1));
            if (trans.getSchedules() != null) {
                int n = 0;
                for (SrmSchedule s : trans.getSchedules()) s.setScheduleConfirmation(trans.getTransId() + "-" + (++n));
            }
            transactions.put(trans.getTransId(), trans);
            return done(StatusCode.CREATED, trans);
        }
        if (r.is("PUT", "srmtosrm", "schedule") || r.is("DELETE", "srmtosrm", "schedule") || r.is("POST", "srmtosrm", "schedule", "confirm")) {
            SrmTransaction trans = r.body(SrmTransaction.class);
            if (!transactions.containsKey(trans.getTransId())) return notFound("transId");
            if (r.method.equals("PUT")) {
                transactions.put(trans.getTransId(), trans);
            } else if (r.method.equals("DELETE")) {
                transactions.remove(trans.getTransId());
            } else {
                confirmedTransactions.add(trans.getTransId());
            }
            return done(StatusCode.ACCEPTED, trans);
        }
        if (r.is("PUT", "srm", "schedule", "confirm")) {
            SrmSchedule schedule = r.body(SrmSchedule.class);
            scheduleConfirmations.add(schedule);
            return done(StatusCode.ACCEPTED, schedule);
        }
        if (r.is("POST", "srmtosrm", "log")) {
            SrmLog log = r.body(SrmLog.class);
            logs.add(log);
            return done(StatusCode.CREATED, null);
        }
        if (r.is("GET", "srmtosrm", "ping")) {
            return done(StatusCode.OK, new Date());
        }
        // Key transfers.
        if (r.is("POST", "srmtosrm", "transfer", "key")) {
            SrmKey key = r.body(SrmKey.class);
            if (service.keyById(key.getKeyId()) == null) return notFound("keyId");
            keyTransfers.put(key.getKeyId(), "TRANSFERRED");
            SrmKeyTransfer transfer = new SrmKeyTransfer();
            transfer.setKeyId(key.getKeyId());
            transfer.setStakeholderId(key.getShId());
            return done(StatusCode.CREATED, transfer);
        }
        if (r.is("PUT", "srm", "transfer", "key", "success", "*") || r.is("POST", "srm", "transfer", "key", "rollback", "*")) {
            Key key = service.keyById(r.seg[4]);
            if (key == null || !keyTransfers.containsKey(key.getKeyId())) return notFound("keyId");
            keyTransfers.put(key.getKeyId(), r.seg[3].equals("success") ? "CONFIRMED" : "ROLLED_BACK");
            return done(StatusCode.ACCEPTED, key);
        }
        return null;
    }
}
