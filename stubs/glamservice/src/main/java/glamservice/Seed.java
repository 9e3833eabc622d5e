/* Stand-in: the read-only data of the stand-in back-end service, as its seed.json holds it. */
package glamservice;

import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyConfig;
import com.elranix.glam.api.SogSystemUser;
import com.elranix.glam.api.Stakeholder;
import com.elranix.glam.api.SystemDetails;
import com.elranix.glam.api.Transaction;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.mobile.api.PointCoordinates;
import com.elranix.sog.exam.TimeTable;
import com.elranix.sog.logic.api.KeyNotification;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.elranix.sog.logic.api.min.UserFingerprintMinimal;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the seed data as public fields: one login user, the system details, and lists in which
 * each wrapper row ties a schedule, site transaction, notice or sync site to one key by its serial
 * number.
 */
public class Seed {
    public static class User {
        public String username;
        public String password;
    }

    /** A schedule of one key; kind is latest, mobile, pos (location based) or dynamic. */
    public static class KeySchedule {
        public int keySerialNo;
        public String kind;
        public DSchedule schedule;
    }

    public static class KeySiteTransaction {
        public int keySerialNo;
        public SiteTransactionDetails details;
    }

    public static class KeyNotice {
        public int keySerialNo;
        public KeyNotification notification;
    }

    public static class SyncSite {
        public int keySerialNo;
        public PointCoordinates coordinates;
    }

    public User user;
    public SystemDetails system;
    public List<Key> keys = new ArrayList<Key>();
    public List<DLock> locks = new ArrayList<DLock>();
    public List<KeySchedule> schedules = new ArrayList<KeySchedule>();
    public List<KeySiteTransaction> siteTransactions = new ArrayList<KeySiteTransaction>();
    public List<UserFingerprintMinimal> keyholders = new ArrayList<UserFingerprintMinimal>();
    public List<KeyNotice> notifications = new ArrayList<KeyNotice>();
    public List<KeyConfig> keyConfigs = new ArrayList<KeyConfig>();
    public List<SyncSite> syncSites = new ArrayList<SyncSite>();
    public List<Transaction> transactions = new ArrayList<Transaction>();
    public List<TimeTable> timetables = new ArrayList<TimeTable>();
    public List<SogSystemUser> systemUsers = new ArrayList<SogSystemUser>();
    public List<Stakeholder> stakeholders = new ArrayList<Stakeholder>();
}
