/*
 * Stand-in: a small working replacement of the back-end glam service, serving the routes the
 * project's client calls on loopback. It keeps what is posted in memory, reads its read-only data
 * from a seed file, and computes every answer from those. Every answer is HTTP 200 with the outcome
 * in the body's resultCode; requests outside /login need HTTP Basic credentials of the seed's user.
 */
package glamservice;

import com.elranix.glam.api.BatteryTrend;
import com.elranix.glam.api.EventLogStaticLock;
import com.elranix.glam.api.Key;
import com.elranix.glam.api.KeyConfig;
import com.elranix.glam.api.Lid;
import com.elranix.glam.api.Lock;
import com.elranix.glam.api.LockState;
import com.elranix.glam.api.ServerStatus;
import com.elranix.glam.api.SogSystemUser;
import com.elranix.glam.api.daemon.DEventLogStaticLock;
import com.elranix.glam.api.daemon.DLock;
import com.elranix.glam.api.daemon.DSchedule;
import com.elranix.glam.api.daemon.DTransaction;
import com.elranix.glam.utils.TimeUtils;
import com.elranix.krest.base.PaginationList;
import com.elranix.krest.base.Result;
import com.elranix.krest.base.ServiceResult;
import com.elranix.krest.base.StatusCode;
import com.elranix.krest.manager.validator.EntityNotFoundError;
import com.elranix.krest.manager.validator.ServiceErrorList;
import com.elranix.sog.exam.BatchPackingFailure;
import com.elranix.sog.exam.BatchPackingResult;
import com.elranix.sog.exam.TimeTable;
import com.elranix.sog.logic.api.Fingerprint;
import com.elranix.sog.logic.api.FingerprintSchedule;
import com.elranix.sog.logic.api.SiteTransactionDetails;
import com.elranix.sog.logic.api.min.UserFingerprintMinimal;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class GlamService {
    public static final String BASE = "/glamservice";

    /** One request: its method, path segments after the base, query and body. */
    public class Request {
        public final String method;
        public final String[] seg;
        public final Map<String, String> query = new HashMap<String, String>();
        public final String body;

        Request(String method, String path, String rawQuery, String body) {
            this.method = method;
            this.seg = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            this.body = body;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        }

        public boolean is(String m, String... pattern) {
            if (!method.equals(m) || seg.length != pattern.length) return false;
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(seg[i])) return false;
            }
            return true;
        }

        public int intArg(int i) { return Integer.parseInt(seg[i]); }

        public int intQuery(String name, int dflt) {
            String v = query.get(name);
            return v == null ? dflt : Integer.parseInt(v);
        }

        public <T> T body(Class<T> type) throws IOException { return mapper.readValue(body, type); }

        public <T> T body(TypeReference<T> type) throws IOException { return mapper.readValue(body, type); }
    }

    /** Answers a request, or returns null when it is not one of its routes. */
    public interface Routes {
        Object answer(Request r) throws IOException;
    }

    final ObjectMapper mapper = new ObjectMapper();
    final Seed seed;
    private final HttpServer server;
    private final List<Routes> routes = new ArrayList<Routes>();

    // The store: what clients posted or put.
    public final Map<Integer, Key> keys = new LinkedHashMap<Integer, Key>();
    public final Map<Integer, String> keyTransStatus = new HashMap<Integer, String>();
    public final Map<String, String> keyAssignments = new HashMap<String, String>();
    public final List<String> keysWithoutGps = new CopyOnWriteArrayList<String>();
    public final Map<String, DLock> locks = new LinkedHashMap<String, DLock>();
    public final List<LockState> lockStates = new CopyOnWriteArrayList<LockState>();
    public final List<String> replacements = new CopyOnWriteArrayList<String>();
    public final List<DEventLogStaticLock> staticLog = new CopyOnWriteArrayList<DEventLogStaticLock>();
    public final List<Lid> lids = new CopyOnWriteArrayList<Lid>();
    public final List<BatteryTrend> batteryTrends = new CopyOnWriteArrayList<BatteryTrend>();
    public final Map<Integer, List<Fingerprint>> enrolled = new HashMap<Integer, List<Fingerprint>>();
    public final List<Integer> sitesCleared = new CopyOnWriteArrayList<Integer>();
    public final SrmRoutes srm;

    public GlamService(Seed seed, int port) throws IOException {
        this.seed = seed;
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        for (Key k : seed.keys) keys.put(k.getKeySerialNo(), k);
        for (DLock l : seed.locks) locks.put(l.getLockId(), l);
        routes.add(this::keyRoutes);
        routes.add(this::lockRoutes);
        routes.add(this::transactionRoutes);
        routes.add(this::otherRoutes);
        srm = new SrmRoutes(this);
        routes.add(srm);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    public static Seed readSeed(File file) throws IOException {
        return new ObjectMapper().readValue(file, Seed.class);
    }

    public GlamService start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + BASE;
    }

    public static void main(String[] args) throws IOException {
        File seedFile = new File(args.length > 0 ? args[0] : "stubs/glamservice/seed.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        GlamService service = new GlamService(readSeed(seedFile), port).start();
        System.out.println("glamservice stand-in at " + service.getUrl() + " (seed " + seedFile + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(BASE.length());
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Request r = new Request(method, path, ex.getRequestURI().getRawQuery(), body);
            if (!(r.seg.length > 0 && r.seg[0].equals("login")) && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"glamservice\"");
                reply(ex, 401, "");
                return;
            }
            Object answer = null;
            synchronized (this) {
                for (Routes routes : this.routes) {
                    if ((answer = routes.answer(r)) != null) break;
                }
            }
            if (answer == null) {
                reply(ex, 404, "");
            } else {
                reply(ex, 200, mapper.writeValueAsString(answer));
            }
        } catch (Exception e) {
            reply(ex, 500, String.valueOf(e));
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        String pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return pair.equals(seed.user.username + ":" + seed.user.password);
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Answers.

    public static <T> Result<T> result(int code, T value) {
        return new Result<T>(code, value);
    }

    public static <T> Result<T> found(T value) {
        return new Result<T>(value == null ? StatusCode.NOT_FOUND.getStatusCode() : StatusCode.OK.getStatusCode(), value);
    }

    public static <T> ServiceResult<T, ServiceErrorList> done(StatusCode code, T value) {
        return new ServiceResult<T, ServiceErrorList>(code.getStatusCode(), value);
    }

    /** IM_A_TEAPOT with an EntityNotFoundError naming field. */
    public static <T> ServiceResult<T, ServiceErrorList> notFound(String field) {
        ServiceResult<T, ServiceErrorList> result = new ServiceResult<T, ServiceErrorList>(StatusCode.IM_A_TEAPOT.getStatusCode(), null);
        ServiceErrorList errors = new ServiceErrorList();
        errors.add(new EntityNotFoundError(field));
        result.setServiceResult(errors);
        return result;
    }

    private static <T> Result<T> refused(String serviceCode) {
        Result<T> result = new Result<T>(StatusCode.NOT_ACCEPTABLE.getStatusCode(), null);
        result.setServiceResultCode(serviceCode);
        result.setResultMessage(serviceCode);
        return result;
    }

    /** One page of list: limit and offset from the request (100 and 0 unless given). */
    private static <T> PaginationList<T> page(List<T> list, Request r) {
        int offset = Math.min(r.intQuery("offset", 0), list.size());
        int limit = r.intQuery("limit", 100);
        return new PaginationList<T>(new ArrayList<T>(list.subList(offset, Math.min(list.size(), offset + limit))));
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> keep) {
        List<T> kept = new ArrayList<T>();
        for (T t : list) if (keep.test(t)) kept.add(t);
        return kept;
    }

    private <T> T copy(Object value, Class<T> type) {
        return mapper.convertValue(value, type);
    }

    // Keys.

    private Object keyRoutes(Request r) throws IOException {
        if (r.is("GET", "key", "find", "by", "serial", "*")) {
            return found(keys.get(r.intArg(4)));
        }
        if (r.is("POST", "key")) {
            Key key = r.body(Key.class);
            if (keys.containsKey(key.getKeySerialNo())) {
                ServiceResult<Key, ServiceErrorList> dup = done(StatusCode.INTERNAL_SERVER_ERROR, null);
                dup.setServiceResultCode("SFC_OK_DUPLICATES");
                return dup;
            }
            key.setKeyId("key-" + key.getKeySerialNo());
            // The store holds false for a flag the posted key leaves out.
            if (key.getLogLoginEvents() == null) key.setLogLoginEvents(false);
            if (key.getValidated() == null) key.setValidated(false);
            if (key.allowACL() == null) key.setAllowACL(false);
            keys.put(key.getKeySerialNo(), key);
            return done(StatusCode.CREATED, key);
        }
        if (r.is("PUT", "key")) {
            Key key = r.body(Key.class);
            Key stored = keys.get(key.getKeySerialNo());
            if (stored == null) return notFound("keySerialNo");
            key.setKeyId(stored.getKeyId());
            keys.put(key.getKeySerialNo(), key);
            return done(StatusCode.ACCEPTED, key);
        }
        if (r.is("PUT", "key", "updatePos")) {
            Key key = keys.get(r.intQuery("keyserialno", 0));
            if (key != null) {
                key.setKeyLongitude(Double.parseDouble(r.query.get("lon")));
                key.setKeyLatitude(Double.parseDouble(r.query.get("lat")));
            }
            return found(key);
        }
        if (r.is("PUT", "key", "sync", "site") || r.is("GET", "key", "sync", "site", "coordinates", "*")) {
            int serial;
            if (r.method.equals("PUT")) {
                Key sent = r.body(Key.class);
                serial = sent.getKeySerialNo();
                Key key = keys.get(serial);
                if (key != null) {
                    key.setKeyLongitude(sent.getKeyLongitude());
                    key.setKeyLatitude(sent.getKeyLatitude());
                }
            } else {
                serial = r.intArg(4);
            }
            for (Seed.SyncSite site : seed.syncSites) {
                if (site.keySerialNo == serial) return found(site.coordinates);
            }
            return found(null);
        }
        if (r.is("PUT", "key", "update", "transstatus", "*")) {
            Key key = keys.get(r.intArg(3));
            if (key == null) return notFound("keySerialNo");
            keyTransStatus.put(key.getKeySerialNo(), r.query.get("status"));
            return done(StatusCode.ACCEPTED, key);
        }
        if (r.is("GET", "key")) {
            String id = r.query.get("keyId");
            String box = r.query.get("boxNo");
            String user = r.query.get("userId");
            List<Key> list = filter(new ArrayList<Key>(keys.values()), k -> (id == null || id.equals(k.getKeyId()))
                    && (box == null || box.equals(k.getKeyBoxNo()))
                    && (user == null || user.equals(keyAssignments.get(k.getKeyId()))));
            return result(StatusCode.OK.getStatusCode(), page(list, r));
        }
        if (r.is("PUT", "key", "assign")) {
            Key key = keyById(r.query.get("keyId"));
            if (key == null) return result(StatusCode.IM_A_TEAPOT.getStatusCode(), null);
            keyAssignments.put(key.getKeyId(), r.query.get("userId"));
            return result(StatusCode.ACCEPTED.getStatusCode(), key);
        }
        if (r.is("GET", "key", "notification", "*")) {
            for (Seed.KeyNotice notice : seed.notifications) {
                if (notice.keySerialNo == r.intArg(2)) return found(notice.notification);
            }
            return found(null);
        }
        if (r.is("GET", "key", "config", "*")) {
            for (KeyConfig config : seed.keyConfigs) {
                if (config.getKeySerialNo() == r.intArg(2)) return found(config);
            }
            return found(null);
        }
        if (r.is("PUT", "key", "*", "no", "gps", "lock")) {
            Key key = keyById(r.seg[1]);
            if (key != null) keysWithoutGps.add(key.getKeyId());
            return result(key == null ? StatusCode.NOT_FOUND.getStatusCode() : StatusCode.OK.getStatusCode(), key != null);
        }
        return null;
    }

    Key keyById(String keyId) {
        for (Key k : keys.values()) if (k.getKeyId() != null && k.getKeyId().equals(keyId)) return k;
        return null;
    }

    // Locks, lids, telemetry.

    private Object lockRoutes(Request r) throws IOException {
        if (r.is("GET", "lock", "find")) {
            long rfId = Long.parseLong(r.query.get("rfId"));
            int serial = r.intQuery("serialNo", 0);
            DLock bySerial = null;
            for (DLock l : locks.values()) {
                if (rfId != 0 && l.getLockTagId() == rfId) return found(l);
                if (serial != 0 && bySerial == null && l.getLockSerialNo() == serial) bySerial = l;
            }
            return found(bySerial);
        }
        if (r.is("POST", "lock")) {
            DLock lock = r.body(DLock.class);
            lock.setLockId("lock-" + (locks.size() + 1));
            locks.put(lock.getLockId(), lock);
            return done(StatusCode.CREATED, lock);
        }
        if (r.is("PUT", "lock", "location")) {
            DLock sent = r.body(DLock.class);
            DLock lock = locks.get(sent.getLockId());
            if (lock != null) {
                lock.setLockLongitude(sent.getLockLongitude());
                lock.setLockLatitude(sent.getLockLatitude());
            }
            return found(lock);
        }
        if (r.seg.length >= 3 && r.seg[0].equals("lock") && r.method.equals("PUT")) {
            DLock lock = locks.get(r.seg[1]);
            if (lock == null) return found(null);
            if (r.is("PUT", "lock", "*", "replacement", "*")) {
                DEventLogStaticLock log = r.body(DEventLogStaticLock.class);
                replacements.add(r.seg[3] + " " + lock.getLockId());
                if (r.seg[3].equals("latch")) {
                    lock.setReplacementRfId(log.getLockRfId());
                } else if (r.seg[3].equals("lock")) {
                    lock.setReplacementSerialNo(log.getLockSerialNo());
                } else {
                    lock.setReplacementRfId(null);
                    lock.setReplacementSerialNo(null);
                }
            } else if (r.is("PUT", "lock", "*", "state")) {
                LockState state = r.body(LockState.class);
                lockStates.add(state);
                lock.setLockState(Lock.eLockState.values()[state.getLockState()]);
            } else if (r.is("PUT", "lock", "*", "commission")) {
                LockState state = r.body(LockState.class);
                lockStates.add(state);
                lock.setLockCommissionState(Lock.eLockCommissionState.values()[state.getCommissionState()]);
            } else if (r.is("PUT", "lock", "*", "lastchange", "*")) {
                lock.setLastStatusChange(r.intArg(3));
            } else {
                return null;
            }
            return found(lock);
        }
        if (r.is("POST", "lid")) {
            Lid lid = r.body(Lid.class);
            lids.add(lid);
            return done(StatusCode.CREATED, lid);
        }
        if (r.is("POST", "telemetry", "battery")) {
            List<BatteryTrend> trends = r.body(new TypeReference<List<BatteryTrend>>() {});
            batteryTrends.addAll(trends);
            return done(StatusCode.CREATED, trends);
        }
        return null;
    }

    // Schedules, site transactions, static log, fingerprints.

    private List<DSchedule> schedules(int serial, String kind, int time, String holder) {
        List<DSchedule> list = new ArrayList<DSchedule>();
        for (Seed.KeySchedule s : seed.schedules) {
            DSchedule d = s.schedule;
            boolean current = d.getTransEnd() == null || d.getTransEnd() == 0 || d.getTransEnd() >= time;
            if (s.keySerialNo == serial && (kind == null || kind.equals(s.kind)) && current
                    && (holder == null || holder.equals(d.getObjHolderId()))) {
                list.add(d);
            }
        }
        return list;
    }

    private static int time(Request r) {
        try {
            String t = r.query.get("time");
            return t == null ? 0 : (int) (TimeUtils.getDateFromString(t).getTime() / 1000);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The keyholder one of whose prints is print (Base64), else null. */
    private UserFingerprintMinimal holderOf(String print) {
        for (UserFingerprintMinimal holder : seed.keyholders) {
            if (holder.getFingerprints() == null) continue;
            for (Fingerprint f : holder.getFingerprints()) {
                if (f.getData() != null && f.getData().equals(print)) return holder;
            }
        }
        return null;
    }

    /**
     * False when the key has reported a position and every transaction names a site with a radius
     * that the position lies outside of; a transaction without a site area counts as near.
     */
    private static boolean nearAnySite(Key key, List<SiteTransactionDetails> list) {
        if (key == null || (key.getKeyLatitude() == 0 && key.getKeyLongitude() == 0)) return true;
        for (SiteTransactionDetails d : list) {
            com.elranix.sog.logic.api.SiteTransaction t = d.getTransaction();
            if (t == null || t.getLatitude() == null || t.getLongitude() == null || t.getRadius() == null) return true;
            double dLat = Math.toRadians(t.getLatitude() - key.getKeyLatitude());
            double dLon = Math.toRadians(t.getLongitude() - key.getKeyLongitude());
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(key.getKeyLatitude()))
                    * Math.cos(Math.toRadians(t.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
            if (2 * 6371000 * Math.asin(Math.sqrt(a)) <= t.getRadius()) return true;
        }
        return false;
    }

    private Object transactionRoutes(Request r) throws IOException {
        if (r.is("GET", "transaction", "for", "key", "serial", "*", "*")) {
            String kind = r.seg[4].equals("latest") ? "latest" : r.seg[4].equals("mobile") ? "mobile" : r.seg[4].equals("pos") ? "pos" : null;
            if (kind == null) return null;
            return result(StatusCode.OK.getStatusCode(), new PaginationList<DSchedule>(schedules(r.intArg(5), kind, time(r), null)));
        }
        if (r.is("GET", "transaction", "for", "key", "serial", "*")) {
            List<DTransaction> list = new ArrayList<DTransaction>();
            for (DSchedule s : schedules(r.intArg(4), null, time(r), null)) list.add(copy(s, DTransaction.class));
            return result(StatusCode.OK.getStatusCode(), new PaginationList<DTransaction>(list));
        }
        if (r.is("GET", "transaction", "for", "key", "id", "*")) {
            String keyId = r.seg[4];
            return result(StatusCode.OK.getStatusCode(), page(filter(seed.transactions, t -> keyId.equals(t.getKeyId())), r));
        }
        if (r.is("GET", "transaction", "for", "key", "fingerprint", "*")) {
            UserFingerprintMinimal holder = holderOf(r.query.get("print"));
            if (holder == null) return refused("SFC_FINGERPRINT_MISMATCH");
            FingerprintSchedule fs = new FingerprintSchedule();
            fs.setSchedules(new PaginationList<DSchedule>(schedules(r.intArg(4), null, time(r), holder.getUserId())));
            fs.setFingerprints(holder.getFingerprints());
            return found(fs);
        }
        if (r.is("GET", "dynamic", "for", "key")) {
            long rfId = Long.parseLong(r.query.get("apRfId"));
            for (DSchedule s : schedules(r.intQuery("aoSerialNo", 0), "dynamic", (int) (System.currentTimeMillis() / 1000), null)) {
                if (s.getLockRfId() == rfId) return found(s);
            }
            return found(null);
        }
        if (r.is("GET", "sitetransaction", "key", "*") || r.is("GET", "sitetransaction", "fingerprint", "*")) {
            int serial = r.intArg(2);
            String holderId = null;
            if (r.seg[1].equals("fingerprint")) {
                UserFingerprintMinimal holder = holderOf(r.query.get("print"));
                if (holder == null) return refused("SFC_FINGERPRINT_MISMATCH");
                holderId = holder.getUserId();
            }
            List<SiteTransactionDetails> list = new ArrayList<SiteTransactionDetails>();
            for (Seed.KeySiteTransaction t : seed.siteTransactions) {
                if (t.keySerialNo == serial && (holderId == null
                        || (t.details.getKeyholder() != null && holderId.equals(t.details.getKeyholder().getUserId())))) {
                    list.add(t.details);
                }
            }
            if (r.intQuery("offset", 0) > 0 && r.intQuery("offset", 0) >= list.size()) return refused("SFC_OUT_OF_RANGE");
            if (!list.isEmpty() && !nearAnySite(keys.get(serial), list)) return refused("SFC_OUT_OF_RANGE");
            return result(StatusCode.OK.getStatusCode(), page(list, r));
        }
        if (r.is("PUT", "sitetransaction", "key", "*")) {
            boolean known = keys.containsKey(r.intArg(2));
            if (known && !Boolean.parseBoolean(r.query.get("checkOnly"))) sitesCleared.add(r.intArg(2));
            return result(StatusCode.OK.getStatusCode(), known);
        }
        if (r.is("POST", "elstaticlock")) {
            DEventLogStaticLock log = r.body(DEventLogStaticLock.class);
            staticLog.add(log);
            return done(StatusCode.CREATED, log);
        }
        if (r.is("GET", "elstaticlock")) {
            String ap = r.query.get("accessPointId");
            String user = r.query.get("usrId");
            int start = r.intQuery("start", Integer.MIN_VALUE);
            int end = r.intQuery("end", Integer.MAX_VALUE);
            List<String> events = r.query.get("eventId") == null ? null : Arrays.asList(r.query.get("eventId").split(","));
            List<EventLogStaticLock> list = new ArrayList<EventLogStaticLock>();
            for (DEventLogStaticLock d : staticLog) {
                EventLogStaticLock e = copy(d, EventLogStaticLock.class);
                for (DLock l : locks.values()) {
                    if (l.getLockSerialNo() == d.getLockSerialNo() || (d.getLockRfId() != 0 && l.getLockTagId() == d.getLockRfId())) e.setAccessPointId(l.getLockId());
                }
                if ((ap == null || ap.equals(e.getAccessPointId())) && (user == null || user.equals(e.getKeyholderId()))
                        && e.getLoggedTime() >= start && e.getLoggedTime() <= end
                        && (events == null || events.contains(Integer.toString(e.getNotificationId())))) {
                    list.add(e);
                }
            }
            return result(StatusCode.OK.getStatusCode(), page(list, r));
        }
        if (r.is("PUT", "fingerprint", "enrol", "*")) {
            List<Fingerprint> prints = r.body(new TypeReference<List<Fingerprint>>() {});
            enrolled.computeIfAbsent(r.intArg(2), k -> new ArrayList<Fingerprint>()).addAll(prints);
            return done(StatusCode.CREATED, prints.size());
        }
        return null;
    }

    // System, system users, timetables.

    private Object otherRoutes(Request r) throws IOException {
        if (r.is("GET", "system", "ping")) {
            ServerStatus status = new ServerStatus();
            status.setFreeMemory(Runtime.getRuntime().freeMemory());
            status.setTotalMemory(Runtime.getRuntime().totalMemory());
            return found(status);
        }
        if (r.is("GET", "system")) {
            return found(seed.system);
        }
        if (r.is("GET", "systemuser")) {
            String name = r.query.get("userName");
            boolean withPassword = Boolean.parseBoolean(r.query.get("incPwd"));
            List<SogSystemUser> list = new ArrayList<SogSystemUser>();
            for (SogSystemUser u : filter(seed.systemUsers, u -> name == null || name.equals(u.getUserName()))) {
                SogSystemUser c = copy(u, SogSystemUser.class);
                if (!withPassword) c.setPassword(null);
                list.add(c);
            }
            return result(StatusCode.OK.getStatusCode(), page(list, r));
        }
        if (r.is("GET", "timetable", "in", "range")) {
            int start = r.intQuery("startTime", 0);
            int end = r.intQuery("endTime", Integer.MAX_VALUE);
            return result(StatusCode.OK.getStatusCode(), page(filter(seed.timetables,
                    t -> t.getStartTime() <= end && t.getEndTime() >= start), r));
        }
        if (r.is("POST", "timetable", "create", "*")) {
            for (TimeTable t : seed.timetables) {
                if (!t.getTableId().equals(r.seg[2])) continue;
                BatchPackingResult packed = new BatchPackingResult();
                packed.setTableId(t.getTableId());
                packed.setFailures(new ArrayList<BatchPackingFailure>());
                if (t.getLockSerials() == null || t.getLockSerials().isEmpty()) packed.getFailures().add(failure(t, BatchPackingFailure.eFailureType.NO_APS_DEFINED));
                if (t.getUserIds() == null || t.getUserIds().isEmpty()) packed.getFailures().add(failure(t, BatchPackingFailure.eFailureType.NO_OHS_DEFINED));
                if (packed.getFailures().isEmpty()) {
                    packed.setSchedulesCreated(t.getLockSerials().size() * t.getUserIds().size());
                    return done(StatusCode.CREATED, packed);
                }
                return done(StatusCode.NOT_ACCEPTABLE, packed);
            }
            return notFound("tableId");
        }
        return null;
    }

    private static BatchPackingFailure failure(TimeTable t, BatchPackingFailure.eFailureType type) {
        BatchPackingFailure f = new BatchPackingFailure();
        f.setTableId(t.getTableId());
        f.setFailureType(type);
        return f;
    }
}
