// Sample glamd configuration. Glamd evaluates this script, reads the sections below and then
// calls onInitialized. A property left out keeps its default.
var service = {
    url: "http://127.0.0.1:8080/glamservice",
    username: "glamd",
    password: "glamd-secret"
};

var general = {
    port: 7777,                  // UDP port keys talk to
    timeout: 12000,              // ms a session may stay idle
    mode: "STATIC",              // STATIC, MOBILE or COORDINATE_BASED schedules
    poolQueueSize: 64,
    corePoolSize: 16,
    maxPoolSize: 32,
    poolTimeout: 2000,
    tracking: false,             // record tracking points of tracker keys
    logFailure: true,            // log session failures and login events
    useJobCard: false,
    extendExitHours: 4,
    allowAlwaysExit: false,
    toggleOnNoEvents: false,
    addFakeLogic: false,
    allowSyncSites: false,
    ignoreGPSCoordinates: true,
    sendTransactionExceptions: true,
    verificationTimeout: 60,
    fingerprintExemptions: "13.x.x;16.x.x;47.x.x",
    notifications: true,
    dynamicIncludeFingerprints: false
};

function onInitialized() {
    java.lang.System.out.println("glamd configuration loaded, service at " + service.url);
}
