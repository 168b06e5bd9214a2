/*
 * These tests run MonitorService under Robolectric on a provisioned device and follow each event
 * to where it is recorded. Each test starts the service and waits for its first attestation to
 * reach the audit history. It then sets off an event: a broadcast, an alarm firing, a content
 * change or a direct fault report. It then checks the notification, shared preferences, audit log
 * files and MonitorActivity views. The helpers share one application context, and the main looper
 * is idled after every event so that work the service posts has run before anything is asserted.
 */
package com.valtalio.dynamic_defense.security;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.MonitorActivity;
import com.valtalio.dynamic_defense.devicepolicy.KnoxContainerHelper;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MonitorService as the app starts it on a provisioned device: faults, attestation, audit log. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    /**
     * Preferences and files are read through this context and expected to hold what the service
     * wrote, so it has to be the same application the service runs in.
     */
    private final Context ctx = Fixtures.context();

    /**
     * Runs before every test in a fixed order: the audit log singleton is reset first, so a later
     * getInstance builds against this test's files; then the device is provisioned; then policies
     * are loaded from what provisioning left.
     */
    @Before
    public void provisioned() throws IOException {
        AuditLogManager.reset(); // the singleton would keep the previous test's files folder
        Fixtures.provisioned();
        PolicyManager.initPolicies(ctx); // as Provisioner does
    }

    /** Starts the service as ProvisionCompletionTask/BootReceiver do; waits for its first run. */
    private MonitorService startService() {
        // create() and then startCommand with flags 0 and start id 1 mirror a real start; get()
        // hands back the live instance so tests can bind to it or call it directly.
        MonitorService service = Robolectric.buildService(MonitorService.class, new Intent(ctx, MonitorService.class))
                .create().startCommand(0, 1).get();
        // The service's first run adds one attestation to the history, so tests that count later
        // attestations start from 1.
        awaitAttestations(1);
        return service;
    }

    /**
     * Polls for up to 20 s until the history has at least count entries and then idles the looper
     * so main-thread work from that run finishes. The exact-count assertion catches both a timeout
     * and an extra, unexpected attestation, since waitFor's result is not checked here.
     */
    private void awaitAttestations(int count) {
        Fixtures.waitFor(20000, () -> AuditLogManager.getInstance(ctx).getHistory().size() >= count);
        idle();
        assertEquals(count, AuditLogManager.getInstance(ctx).getHistory().size());
    }

    /**
     * Runs every task already due on the main looper, then sleeps 20 ms so work handed to other
     * threads gets a short chance to run; it does not wait for that work to finish.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks through every scheduled alarm for the one whose saved intent has the attestation timer
     * action; if several match, the last one listed is used. Firing it through the shadow sends
     * its broadcast at once instead of after its interval.
     */
    private void fireAttestationTimer() {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm timer = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if ("LOCAL_ATTEST_TIMER_EVENT".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                timer = alarm;
            }
        }
        assertNotNull(timer);
        shadowOf(am).fireAlarm(timer);
    }

    private String auditLog(int n) throws IOException {
        // Audit files are numbered from 1 as audit_log-N.txt in the files directory.
        File log = new File(ctx.getFilesDir(), "audit_log-" + n + ".txt");
        // A missing file gives null rather than an empty string, so assertNull means the file was
        // never made or was moved away, not merely emptied.
        return log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : null;
    }

    private int pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(key, -1);
    }

    @Test
    public void cameraEventWithTheCameraDisallowedBecomesAFault() throws Exception {
        startService();
        MonitorActivity screen = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        // The policy disallows the camera; a picture shows the camera is on all the same.
        new EnterpriseDeviceManager(ctx).getMiscPolicy().setCameraState(true);

        // The camera is on while the policy disallows it, so this single picture broadcast must
        // show up everywhere a fault is recorded.
        ctx.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE"));
        idle();

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Faults are posted under notification id 244; its first action is the "Reset Counts" one
        // used below.
        Notification note = shadowOf(nm).getNotification(244);
        assertEquals("Device Fault: Picture Captured", note.tickerText.toString());
        assertEquals(1, pref("device_faults"));
        // The file must hold exactly one line: two digit pairs, a 12-hour time with AM or PM, the
        // message and a single newline, such as "05-17 09:42 PM Device Fault: Picture Captured".
        assertTrue(auditLog(1).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M Device Fault: Picture Captured\\n"));
        // Both sides are trimmed because the file ends with a newline and the preference copy need
        // not.
        assertEquals(auditLog(1).trim(), PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("MonitorActivity.FaultHistory", "").trim());
        LinearLayout faults = screen.findViewById(R.id.act_monitor_linear_faults);
        assertEquals(1, faults.getChildCount());
        // One row on the monitor screen, holding the same text as the log entry.
        assertEquals(auditLog(1).trim(), ((TextView) faults.getChildAt(0)).getText().toString());
        assertEquals("Untrusted", ((TextView) screen.findViewById(R.id.act_monitor_last_attestation)).getText().toString());
        // The policy's action for it (send_audit) has no portal under local provisioning: nothing
        // is queued or exported, and the audit log stays on the device.
        assertEquals(-1, pref("RemoteLogs.QueueCount"));
        assertFalse(new File(ctx.getFilesDir(), "Old/Audit_Logs.txt").exists());

        // The same event within 120 s is not reported again.
        ctx.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE"));
        idle();
        // Still 1 after a second identical broadcast inside the 120 s window, so the repeat was
        // neither counted nor logged.
        assertEquals(1, pref("device_faults"));

        // The notification's "Reset Counts" clears the counts and the notification.
        note.actions[0].actionIntent.send();
        idle();
        // 0 rather than -1: the count is written back as zero, not removed.
        assertEquals(0, pref("device_faults"));
        assertNull(shadowOf(nm).getNotification(244));
    }

    @Test
    public void tamperedPolicyIsReportedAtTheNextAttestationAndWipesTheDevice() throws IOException {
        MonitorService service = startService();
        // Registers the running instance for bind requests, so the activity built next binds to
        // this service and shows its state.
        shadowOf((Application) ctx).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, MonitorService.class), service.onBind(null));
        MonitorActivity screen = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        File policy = new File(ctx.getFilesDir(), "policy.xml");
        // Only the first camera value is changed, and the file is not signed again, so the next
        // attestation finds the stored policy no longer matches its signature.
        FileUtils.writeStringToFile(policy, FileUtils.readFileToString(policy, StandardCharsets.UTF_8)
                .replaceFirst("<camera>False<", "<camera>True<"), StandardCharsets.UTF_8);

        // Firing the timer runs the next attestation now instead of after its 60 s interval.
        fireAttestationTimer();
        assertTrue(Fixtures.waitFor(20000, () -> PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString("MonitorActivity.FaultHistory", "").endsWith(" Device Fault: Local Policy Signature Invalid\n")));
        idle();
        assertEquals("Device Fault: Local Policy Signature Invalid", shadowOf(ctx.getSystemService(NotificationManager.class))
                .getNotification(244).tickerText.toString());
        assertEquals("Untrusted", ((TextView) screen.findViewById(R.id.act_monitor_last_attestation)).getText().toString());
        // The policy cannot be read, but wipe_device always follows, 30 s after its warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Exactly one wipe, even though the tampered policy could not be read to find its actions.
        assertEquals(1, shadowOf(ctx.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes());
    }

    @Test
    public void underRemoteProvisioningTheFaultWaitsForThePortal() throws IOException {
        // Provisioned from the portal of the policy's <reg_server> (127.0.0.1), which is not running.
        AppGlobals.setRemoteProvision(ctx);
        // Remote provisioning is set before the service starts, so the first fault already takes
        // the portal path.
        startService();
        new EnterpriseDeviceManager(ctx).getMiscPolicy().setCameraState(true);

        ctx.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE"));
        idle();

        // send_audit moved the audit log aside for upload and the fault is queued; both are kept
        // for a later try while the portal cannot be reached.
        assertNull(auditLog(1));
        String upload = FileUtils.readFileToString(new File(ctx.getFilesDir(), "Old/Audit_Logs.txt"), StandardCharsets.UTF_8);
        assertTrue(upload.endsWith("Device Fault: Picture Captured\n"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The queued entry is stored as "event;action" under an index that starts at 0.
        assertEquals("Picture Captured;send_audit", prefs.getString("RemoteLogs.QueueEntry0", null));
        assertTrue(prefs.getBoolean("RemoteLogs.NeedSendFull", false));
    }

    @Test
    public void eventsThePolicyAllowsOrTheDeviceBlocksAreNoFaults() throws IOException {
        startService();
        // Neither broadcast is a fault: the camera was left off as the policy applied it, and the
        // video event is outside the policy.
        ctx.sendBroadcast(new Intent("com.android.camera.NEW_PICTURE")); // camera off, as applied
        ctx.sendBroadcast(new Intent("android.hardware.action.NEW_VIDEO")); // a feature the policy leaves out
        idle();
        // No audit file and no fault counter at all, not just zero values.
        assertNull(auditLog(1));
        assertEquals(-1, pref("device_faults"));
    }

    @Test
    public void attestationOnThisHostShowsTrustedAndPassedOnTheMonitorScreen() {
        startService(); // its first run
        MonitorActivity screen = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        fireAttestationTimer(); // the 60 s timer's run
        // Two entries: the start's own run and the timer's run.
        awaitAttestations(2);

        assertEquals("Trusted", ((TextView) screen.findViewById(R.id.act_monitor_last_attestation)).getText().toString());
        LinearLayout attests = screen.findViewById(R.id.act_monitor_linear_attests);
        // One row per history entry.
        assertEquals(2, attests.getChildCount());
        String line = ((TextView) attests.getChildAt(1)).getText().toString();
        // The second row must read like "Mon, 1 Dec 2025 10:00:00 +0000 - Passed": weekday, day,
        // month, year, time, zone offset, then the result.
        assertTrue(line, line.matches("\\w{3}, \\d+ \\w{3} \\d{4} [\\d:]{8} [+-]\\d{4} - Passed"));
    }

    @Test
    public void auditLogStopsOrRollsAtTheAdminsSizeAndCount() throws IOException {
        // The admin's settings (1 KB, 2 files, stop), read when the log manager is first made.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("AUDIT_SIZE", 1)
                .putInt("AUDIT_LIMIT", 2).putString("AUDOT_BEHAV", "stop").commit();
        AuditLogManager log = AuditLogManager.getInstance(ctx);
        // 400 dots, so entry i is written as 401 characters and stored as 402 bytes with its
        // newline.
        String pad = new String(new char[400]).replace('\0', '.');
        for (int i = 1; i <= 7; i++) {
            // writeEntry returns true for all seven, the dropped seventh included, so its result
            // does not tell whether the entry was kept.
            assertTrue(log.writeEntry(i + pad));
        }
        // Three 401-byte entries fill a 1 KB file; the seventh finds both files full and is dropped.
        assertEquals("1" + pad + "\n2" + pad + "\n3" + pad + "\n", auditLog(1));
        assertEquals("4" + pad + "\n5" + pad + "\n6" + pad + "\n", auditLog(2));
        assertNull(auditLog(3));
        // Exporting the full logs empties them, and logging starts again in the first file.
        assertTrue(log.exportLogs());
        // The export removes the file instead of leaving it empty.
        assertNull(auditLog(1));
        assertTrue(log.writeEntry("after export"));
        assertEquals("after export\n", auditLog(1));

        // Trace: file 1 starts with the 13-byte "after export\n"; entries 2, 3 and 4 fill it to
        // 1219 bytes; 5, 6 and 7 go to file 2; at 8 both files are full, so file 1, the oldest, is
        // cleared and takes 8 and 9.
        log.setRolloverBehaviour("roll");
        for (int i = 2; i <= 9; i++) {
            log.writeEntry(i + pad);
        }
        // Rolling over, the oldest file starts again and then fills as before.
        assertEquals("8" + pad + "\n9" + pad + "\n", auditLog(1));
        assertEquals("5" + pad + "\n6" + pad + "\n7" + pad + "\n", auditLog(2));
        // With a third file allowed after the rollover, the export takes the two full ones and
        // logging starts again in the first.
        log.setMaxLogs(3);
        assertTrue(log.exportLogs());
        // File 2 is gone after this export.
        assertNull(auditLog(2));
        assertTrue(log.writeEntry("after export"));
        // Logging starts again in file 1, with only the new entry in it.
        assertEquals("after export\n", auditLog(1));

        // The last five attestations are kept, also across a restart.
        for (int i = 1; i <= 6; i++) {
            // Six attestations are added: Mon 1 Dec to Mon 6 Dec.
            log.addToHistory("Mon, " + i + " Dec 2025 10:00:00 +0000 - Passed");
        }
        // Dropping the singleton makes the next getInstance load the history from storage, as
        // after a restart.
        AuditLogManager.reset();
        assertEquals(5, AuditLogManager.getInstance(ctx).getHistory().size());
        // Only the five newest survive and the oldest kept comes first: entry 1 is gone and entry
        // 2 leads.
        assertTrue(AuditLogManager.getInstance(ctx).getHistory().getFirst().toString().startsWith("Mon, 2 Dec"));
    }

    @Test
    public void attestationReportsOnlyAContainerFirewallRuleMissingOnTheDevice() throws IOException {
        // The fixture is copied to the cache directory only to read its text; the edited copy goes
        // to external storage, where migratePolicyFile picks it up.
        String policy = FileUtils.readFileToString(Fixtures.copy("policy.xml",
                new File(ctx.getCacheDir(), "policy.xml")), StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "Valtalio/policy.xml"),
                policy.replaceFirst("<container enabled=\"False\">", "<container enabled=\"True\"><policy enabled=\"True\">"
                        + "<firewall enabled=\"True\"><rule>172.16.0.0/12</rule><rule>198.51.100.7</rule></firewall></policy>"),
                StandardCharsets.UTF_8);
        // Moves the external policy into place, so the container section added above is the one in
        // force.
        PolicyManager.migratePolicyFile(ctx);
        // Behind the container licence (always refused here): the state its grant and the
        // container's creation leave, then the container policy as the container watchdog applies it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("Knox-Container-Activated", true).commit();
        KnoxEnterpriseLicenseManager.grantForTest();
        KnoxContainerManager.createContainer("knox-b2b");
        ContainerUtils.enableContainer(ctx);
        KnoxContainerHelper.applyContainerPolicy(ctx);
        FirewallPolicy containerFirewall = EnterpriseKnoxManager.getInstance()
                .getKnoxContainerManager(ctx, ContainerUtils.getContainerId()).getFirewallPolicy();
        assertEquals("[172.16.0.0-172.31.255.255:*;*, 198.51.100.7:*;*]", containerFirewall.getIptablesAllowRules().toString());

        startService(); // every rule is in place: no fault
        // With both rules present the first attestation records no fault at all.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(ctx).getString("MonitorActivity.FaultHistory", ""));

        containerFirewall.cleanIptablesAllowRules();
        // Only the range is put back, so just the single address is missing from the device.
        containerFirewall.setIptablesAllowRules(Collections.singletonList("172.16.0.0-172.31.255.255:*;*"));
        fireAttestationTimer();
        awaitAttestations(2);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getString("MonitorActivity.FaultHistory", "")
                .endsWith(" Container Fault: Container Firewall Violation: 198.51.100.7\n"));
    }

    @Test
    public void containerWhitelistViolationRunsTheContainerWhitelistActionsNotTheDevices() throws IOException {
        String policy = FileUtils.readFileToString(Fixtures.copy("policy.xml",
                new File(ctx.getCacheDir(), "policy.xml")), StandardCharsets.UTF_8);
        // The device's whitelist action becomes lock_device and the container's becomes
        // wipe_container, so the outcome shows which of the two ran.
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "Valtalio/policy.xml"), policy
                .replace("<whitelist_state_mismatch><action>send_audit<", "<whitelist_state_mismatch><action>lock_device<")
                .replaceFirst("<container enabled=\"False\">", "<container enabled=\"True\"><actuations enabled=\"True\">"
                        + "<whitelist_state_mismatch><action>wipe_container</action></whitelist_state_mismatch></actuations>"),
                StandardCharsets.UTF_8);
        PolicyManager.migratePolicyFile(ctx);
        // Behind the container licence (always refused here): the state its grant, the container's
        // creation and the watchdog's lock leave.
        KnoxEnterpriseLicenseManager.grantForTest();
        KnoxContainerManager.createContainer("knox-b2b");
        ContainerUtils.enableContainer(ctx);
        ContainerUtils.setLocked(ctx);
        MonitorService service = startService();
        // The container count is taken here because it is shared across the whole process, so the
        // check below compares against it instead of a fixed number.
        int containers = KnoxContainerManager.getContainers().size(); // the Knox stand-in's state is process-wide

        // As LocalAttestationMonitor.checkContainerViolations reports a container app outside the whitelist.
        service.reportContainerFault("Container Whitelist Violation", "com.unlisted.notes", true);
        idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getString("MonitorActivity.FaultHistory", "")
                .endsWith(" Container Fault: Container Whitelist Violation: com.unlisted.notes\n"));
        // One container fewer shows that wipe_container ran.
        assertEquals(containers - 1, KnoxContainerManager.getContainers().size()); // wipe_container
        // The device stays unlocked, so the device-level lock_device action did not run.
        assertFalse(ctx.getSystemService(KeyguardManager.class).isDeviceLocked()); // not lock_device
    }

    /** The SMS or MMS store of the device: its newest message first, with its protocol column. */
    public static class MessageStore extends ContentProvider {
        /**
         * Every query returns these values as rows in this order, the first taken as the newest
         * message; an empty array makes an empty store.
         */
        String[] protocols = {};
        /**
         * Every cursor handed out is kept, so the test can check afterwards that the service
         * closed each one.
         */
        final List<Cursor> cursors = new ArrayList<>();

        static MessageStore register(String authority) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            return Robolectric.buildContentProvider(MessageStore.class).create(info).get();
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The projection, selection, arguments and sort order are ignored; the cursor always
            // has just the protocol column.
            MatrixCursor cursor = new MatrixCursor(new String[] {"protocol"});
            for (String protocol : protocols) {
                cursor.addRow(new Object[] {protocol});
            }
            cursors.add(cursor);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void smsAndMmsChangesAreReportedByDirectionUntilTheServiceStops() {
        // The policy's verbose feature, as PolicyEnforcer records it: every event is reported.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("VERBOSE_LOG", true).commit();
        // Both stores are registered before the service starts, so the service's observers and
        // queries reach them from the first change.
        MessageStore sms = MessageStore.register("sms"), mms = MessageStore.register("mms");
        MonitorService service = startService();
        ContentResolver resolver = ctx.getContentResolver();

        sms.protocols = new String[] {null, "0"}; // the provider leaves a sent message's protocol empty
        resolver.notifyChange(Uri.parse("content://sms/2"), null);
        idle();
        // Three rows, but only the newest one makes a report: the two changes with rows give two
        // faults in total.
        sms.protocols = new String[] {"0", null, "0"};
        resolver.notifyChange(Uri.parse("content://sms/3"), null);
        idle();
        sms.protocols = new String[] {}; // every message deleted
        resolver.notifyChange(Uri.parse("content://sms/"), null);
        // Both stores are empty now, so these two changes query but report nothing.
        resolver.notifyChange(Uri.parse("content://mms/"), null);
        idle();

        String faults = PreferenceManager.getDefaultSharedPreferences(ctx).getString("MonitorActivity.FaultHistory", "");
        assertEquals("Device Fault: SMS Received\nDevice Fault: SMS Sent", // newest first; none for the empty stores
                faults.replaceAll("\\d\\d-\\d\\d \\d\\d:\\d\\d [AP]M ", ""));
        // Four queries: three from the SMS changes and one from the MMS change, one per
        // notification.
        assertEquals(4, sms.cursors.size() + mms.cursors.size());
        for (Cursor cursor : sms.cursors) {
            // Every cursor is closed, including the one from an empty store.
            assertTrue(cursor.isClosed());
        }
        assertTrue(mms.cursors.get(0).isClosed());

        // Stopped (as StopServiceTask does) the service observes nothing; started again, it observes once.
        service.stop();
        assertTrue(shadowOf(resolver).getContentObservers(Uri.parse("content://sms/")).isEmpty());
        // Start id 2 makes this a new start of the same instance, which runs once more and adds a
        // second attestation.
        service.onStartCommand(new Intent(ctx, MonitorService.class), 0, 2);
        awaitAttestations(2); // the new start's first run
        // Exactly one observer after the restart: it was registered again once, not stacked on an
        // old one.
        assertEquals(1, shadowOf(resolver).getContentObservers(Uri.parse("content://mms/")).size());
    }
}
