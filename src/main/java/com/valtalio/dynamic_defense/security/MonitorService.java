/*
 * Runs as a background Android service that, once the app is provisioned, starts device and
 * container monitoring and turns the faults reported to it into throttled alerts. onStartCommand
 * calls initialize once; initialize loads settings and the audit log, then initMonitors builds the
 * SMS/MMS observers, the container manager, two attestation components sharing one semaphore, an
 * optional heartbeat, and a single receiver for location, package, Bluetooth, camera, NFC and
 * Wi-Fi broadcasts. Faults enter through report, reportWithFlag or reportContainerFault and all
 * reach reportFault. reportFault filters by policy state, lock state and verbosity, marks health
 * status, throttles repeats for two minutes, then notifies, writes the audit log and dispatches
 * the violation. stop undoes the registrations and runs from onDestroy.
 */
package com.valtalio.dynamic_defense.security;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.license.HeartbeatManager;
import com.valtalio.dynamic_defense.license.RemoteLogger;
import com.valtalio.dynamic_defense.mvc.views.MonitorActivity;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.scep.ScepClient;
import com.valtalio.dynamic_defense.security.container.ContainerManager;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.monitor.MmsObserver;
import com.valtalio.dynamic_defense.security.monitor.SmsObserver;
import com.valtalio.dynamic_defense.security.monitor.SystemEventReceiver;
import com.valtalio.dynamic_defense.util.AppGlobals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class MonitorService extends Service {
    private static final String tag = MonitorService.class.getSimpleName();
    private VNotificationManager notificationManager;
    private AuditLogManager auditLog;
    /**
     * One receiver is registered for every filter in registerReceivers, so the single
     * unregisterReceiver call in stop removes all of them.
     */
    private SystemEventReceiver faultReceiver;
    private SmsObserver smsWatcher;
    private MmsObserver mmsWatcher;
    private LocalAttestationMonitor deviceMonitor;
    private SlowAttestationScheduler attestationScheduler;
    private ContainerManager containerManager = null;
    /**
     * Stays null when initMonitors runs with container_only true, and stop relies on that to skip
     * stopHeartbeat.
     */
    private HeartbeatManager heartbeatManager;
    /**
     * Set at the end of initialize and cleared by stop. onStartCommand initializes only while it
     * is false, so repeated start commands don't build a second set of monitors and receivers.
     */
    private boolean started = false;
    /**
     * Maps a fault text prefixed with "C:" or "D:" to the epoch millis of its last allowed report.
     * It is static and replaced with an empty map by each initialize, so re-initializing resets
     * all throttling.
     */
    private static HashMap faultTimestamps;
    /**
     * Read once in initialize, so a change to the VERBOSE_LOG preference takes effect only on the
     * next initialize.
     */
    private boolean verboseLog = false;

    /**
     * Builds and starts a ContainerManager separate from the one initMonitors keeps, and returns
     * no reference to it, so stop on a service instance does not reach it.
     */
    public static void startContainerWatchdog(Context ctx) {
        ContainerManager mgr = new ContainerManager(ctx);
        mgr.start();
    }

    private void logEvent(String s) {
    }

    /**
     * Without verboseLog a fault goes on only when isPolicyEnabledByName gave false and
     * getPolicyStateByName gives true, and a container fault also needs a locked container. For
     * example, previouslyDisabled=true with applied=false returns at the second policy check. With
     * verboseLog every policy combination passes, but the container lock check still applies.
     */
    private void reportFault(String s, boolean fromContainer, boolean isLocal) {
        // Read before getPolicyStateByName so it reflects the state before this fault.
        boolean previouslyDisabled = !PolicyManager.isPolicyEnabledByName(getApplicationContext(), s, fromContainer);
        boolean applied = PolicyManager.getPolicyStateByName(getApplicationContext(), s, fromContainer);
        if (!previouslyDisabled && !verboseLog) {
            return;
        }

        Context ctx = this.getApplicationContext();

        // Container faults only count while the container is locked
        if (fromContainer && !ContainerUtils.isLocked(ctx)) {
            return;
        }

        if (!applied || !previouslyDisabled) {
            // Unless recording verbosely, only a policy that was off and is now applied gets reported
            if (!verboseLog) {
                return;
            }
        }

        // isLocal picks which health flag is cleared. This happens before throttling, so a
        // suppressed repeat still marks the status unhealthy.
        if (isLocal) {
            LocalAttestationMonitor.setLocalHealthStatus(ctx, false);
        } else {
            LocalAttestationMonitor.setFaultHealthStatus(ctx, false);
        }

        // Skip alerts sent too frequently for the same violation
        if (!shouldReport(s, fromContainer)) {
            return;
        }

        // Month, day and 12-hour time with an AM/PM marker; no year is included.
        String timeStamp = new SimpleDateFormat("MM-dd hh:mm a", Locale.US).format(new Date());
        notificationManager.showFault(ctx, fromContainer, s);

        String m = timeStamp + (fromContainer ? " Container Fault: " : " Device Fault: ") + s;
        // The entry is added to MonitorActivity's history only when writeEntry reports success, so
        // this path never adds anything to the history that the audit log failed to take.
        if (auditLog.writeEntry(m)) {
            MonitorActivity.addFaultToHistory(ctx, m);
        }

        // Runs last and only for faults that passed throttling, so a repeat within two minutes
        // triggers no action.
        ActionDispatcher.handleViolation(ctx, s, fromContainer);
    }

    /**
     * container_only is true for local or home provisioning and decides only whether a heartbeat
     * runs; the other components start in both cases.
     */
    private void initMonitors(boolean container_only) {
        Context ctx = getApplicationContext();
        // A one-permit semaphore is handed to both attestation components, so anything they guard
        // with acquire and release is held by only one of them at a time.
        Semaphore toggleLock = new Semaphore(1);

        faultReceiver = new SystemEventReceiver(this);
        containerManager = new ContainerManager(ctx);
        deviceMonitor = new LocalAttestationMonitor(this, toggleLock);
        attestationScheduler = new SlowAttestationScheduler(this, toggleLock);

        registerObservers();

        // Start managers
        containerManager.start();
        deviceMonitor.startScheduling();
        attestationScheduler.start();

        // Only start heartbeat manager when not locally or home provisioned
        if (!container_only) {
            heartbeatManager = new HeartbeatManager(ctx);
            heartbeatManager.startHeartbeat();
        } else {
            heartbeatManager = null;
        }

        registerReceivers();
    }

    /**
     * The first report of a key, or one at least 120000 ms after the last allowed report, stores
     * the current time and returns true. A suppressed report does not refresh the timestamp, so
     * with reports at 0 s, 90 s and 125 s only the first and third pass. The C:/D: prefix
     * throttles the same text from the container and the device separately.
     */
    private static boolean shouldReport(String s, boolean fromContainer) {
        String key = (fromContainer ? "C:" : "D:") + s;
        long start;
        Date now = new Date();

        if (faultTimestamps.containsKey(key)) {
            start = (Long) faultTimestamps.get(key);

            // Ignore faults if we've seen them within the last two minutes
            if (now.getTime() - start < 1000 * 120) {
                return false;
            }
            faultTimestamps.put(key, now.getTime());
        } else {
            faultTimestamps.put(key, now.getTime());
        }

        return true;
    }

    /**
     * Lets the next report of any fault through at once. It requires initialize to have run,
     * because the map is created there.
     */
    public static void clearThrottle() {
        faultTimestamps.clear();
    }

    /**
     * reportFault uses the throttle map, the notification manager and the audit log, and all three
     * are created before initMonitors starts anything; started is set only at the end.
     */
    private void initialize() {
        faultTimestamps = new HashMap();

        Log.d(tag, "Monitor thread startup");
        // Only remote provisioning sets up the default socket factory, and a failure is only
        // logged, so startup continues.
        if (AppGlobals.isRemoteProvision(getApplicationContext())) {
            // Set up the default socket factory
            if (!ScepClient.loadSocketFactory(getApplicationContext(), true)) {
                Log.e(tag, "Failed setting up default socket factory." );
            }
        }
        notificationManager = new VNotificationManager();
        auditLog = AuditLogManager.getInstance(getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        verboseLog = prefs.getBoolean("VERBOSE_LOG",false);

        RemoteLogger.loadQueue(getApplicationContext());

        // Local or home provisioning means container-only mode, which skips the heartbeat.
        initMonitors(
                AppGlobals.isLocalProvision(getApplicationContext()) ||
                AppGlobals.isHomeProvision(getApplicationContext()));

        started = true;
    }

    private void registerObservers() {
        ContentResolver conScheme = getContentResolver();
        // The no-argument Handler binds to the current thread's looper; called from
        // onStartCommand, that is the main thread, so observer callbacks are posted there.
        Handler handler = new Handler();

        Uri uriSMS = Uri.parse("content://sms/");
        Uri uriMMS = Uri.parse("content://mms/");

        smsWatcher = new SmsObserver(handler, conScheme, this);
        mmsWatcher = new MmsObserver(handler, conScheme, this);

        // notifyForDescendants true lets changes to any row under the sms and mms URIs reach the
        // observers, not just changes to the root URI.
        conScheme.registerContentObserver(uriSMS, true, smsWatcher);
        conScheme.registerContentObserver(uriMMS, true, mmsWatcher);
    }

    private void registerReceivers() {
        IntentFilter faultFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        IntentFilter pkgFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        pkgFilter.addDataScheme("package");
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter bluetoothFilter2 = new IntentFilter("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED");
        IntentFilter picFilter = new IntentFilter("com.android.camera.NEW_PICTURE");
        IntentFilter NfcFilter1 = new IntentFilter("android.nfc.action.NDEF_DISCOVERED");
        IntentFilter NfcFilter2 = new IntentFilter("android.nfc.action.TAG_DISCOVERED");
        IntentFilter NfcFilter3 = new IntentFilter("android.nfc.action.TECH_DISCOVERED");
        IntentFilter vidFilter = new IntentFilter("android.hardware.action.NEW_VIDEO");
        IntentFilter wifiFilter = new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED");
        IntentFilter wifiFilter2 = new IntentFilter("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        IntentFilter wifiFilter3 = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");

        // Each filter is a separate registration of the same receiver.
        registerReceiver(faultReceiver, faultFilter);
        registerReceiver(faultReceiver, pkgFilter);
        registerReceiver(faultReceiver, bluetoothFilter);
        registerReceiver(faultReceiver, bluetoothFilter2);
        registerReceiver(faultReceiver, picFilter);
        registerReceiver(faultReceiver, NfcFilter1);
        registerReceiver(faultReceiver, NfcFilter2);
        registerReceiver(faultReceiver, NfcFilter3);
        registerReceiver(faultReceiver, vidFilter);
        registerReceiver(faultReceiver, wifiFilter);
        registerReceiver(faultReceiver, wifiFilter2);
        registerReceiver(faultReceiver, wifiFilter3);
    }

    /**
     * Can run before initialize or a second time: the unregister failure is caught and logged, and
     * the null checks skip components that were never built. Clearing started lets the next
     * onStartCommand initialize again.
     */
    public void stop() {
        logEvent("Stop Called");
        try {
            unregisterReceiver(faultReceiver);
        } catch (Exception e) {
            Log.e(tag, "Failed unregistering receiver: " + e.getMessage());
        }
        // Monitors and observers exist only once the service has been initialized
        if (smsWatcher != null) {
            // mmsWatcher is set together with smsWatcher in registerObservers, so the one check
            // covers both.
            getContentResolver().unregisterContentObserver(smsWatcher);
            getContentResolver().unregisterContentObserver(mmsWatcher);
        }
        if (deviceMonitor != null)
            deviceMonitor.stopScheduling();
        if (attestationScheduler != null)
            attestationScheduler.stop();
        if (containerManager != null)
            containerManager.stop();
        if (heartbeatManager != null)
            heartbeatManager.stopHeartbeat();
        started = false;
    }

    /**
     * Passes local false, so reportFault clears the fault health status rather than the local one.
     */
    public void report(String msg, String loc) {
        reportWithFlag(msg, loc, false);
    }

    /**
     * A non-null loc is appended, e.g. msg "WiFi on" with loc "home" becomes "WiFi on: home". The
     * throttle key uses this text, so the same msg at different locations is throttled separately.
     */
    public void reportWithFlag(String msg, String loc, boolean local) {
        msg = loc != null ? msg + ": " + loc : msg;
        reportFault(msg, false, local);
    }

    /**
     * Builds the message the same way as reportWithFlag but flags it as a container fault, so it
     * is dropped while the container is unlocked.
     */
    public void reportContainerFault(String msg, String loc, boolean local) {
        msg = loc != null ? msg + ": " + loc : msg;
        reportFault(msg, true, local);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(tag, "Bound to activity");
        // Each bind gets a new MonitorBinder wrapping this service.
        return new MonitorBinder(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        logEvent("On Start Command");

        // An unprovisioned device gets START_NOT_STICKY and nothing is initialized, so the system
        // won't recreate the service after killing it.
        if (!Provisioner.isProvisioned(getApplicationContext())) {
            logEvent("Start Not Sticky");
            return START_NOT_STICKY;
        }
        if (!started) {
            logEvent("Initialize Thread");
            initialize();
        }

        logEvent("Start Sticky");
        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance starts with started false, so its onStartCommand initializes again.
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        boolean result = super.stopService(name);
        logEvent("Stop Service Called - " + result);
        return result;
    }
}
