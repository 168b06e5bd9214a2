/*
 * Sends the broadcasts the system would send, lets the manifest-registered receivers handle them,
 * and checks what they start and which preferences they change. Each test sets state through
 * Fixtures and the default shared preferences, then calls send(), which broadcasts and runs the
 * main looper. It reads started activities and services from the application's shadow, whose
 * queues give back one intent per call. Receivers that work on other threads are waited for with
 * await(), which polls through Fixtures.waitFor. The two licence helpers differ in both action and
 * extra key, one for the premium licence and one for the container licence.
 */
package com.valtalio.dynamic_defense.receivers;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.devicepolicy.PolicyEnforcer;
import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.mvc.views.AsyncAlertDialogActivity;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.mvc.views.SetupActivity;
import com.valtalio.dynamic_defense.security.MonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: each receiver reached through the manifest by the broadcast the system sends. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * The application under test, whose shadow holds the queues of started activities and
     * services.
     */
    private Application app;
    /**
     * The default shared preferences, where the receivers store and clear their flags.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (Application) Fixtures.context();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void bootOfProvisionedDeviceStartsMonitorService() throws Exception {
        Fixtures.provisioned();
        prefs.edit().putBoolean("Admin-Priv", true).commit();

        // send() also runs the main looper, so the receiver's work has run when the checks below
        // read its effects.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // nextService removes the intent it returns, so each started service is counted once.
        assertEquals(MonitorService.class.getName(), nextService());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Read with default true, so a missing key fails; the boot receiver must store false.
        assertFalse(prefs.getBoolean("Admin-Priv", true));
    }

    @Test
    public void bootWithReauthorizationRequiredOpensTheReauthDialog() throws Exception {
        Fixtures.provisioned();
        prefs.edit().putBoolean("reauthorization-required", true).commit();

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AsyncAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        // The flag is consumed once the dialog has been started, so the next boot does not show it
        // again.
        assertFalse(prefs.getBoolean("reauthorization-required", true));
        // Building the activity from the intent it was given shows the dialog whose title is read
        // next.
        Robolectric.buildActivity(AsyncAlertDialogActivity.class, alert).setup();
        assertEquals("VPN Re-authentication required.", dialogTitle(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void bootBeforeProvisioningOrWithoutAdminOpensTheApp() throws Exception {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // The extra is read with default false, so it must be set true explicitly.
        assertTrue(setup.getBooleanExtra("Rebooted but not provisioned", false));
        // Before provisioning, boot starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // provisioning_complete, with the device admin switched off since
        Fixtures.provisioned();
        // The device admin is removed after provisioning, so the completion broadcast finds it
        // inactive.
        DeviceAdminFacade.removeAdmin(app);
        send(new Intent("com.valtalio.dynamic_defense.provisioning_complete"));
        // Service and activity starts sit in separate queues, so each check reads its own.
        assertEquals(MonitorService.class.getName(), nextService());
        assertEquals(MainActivity.class.getName(), nextActivity());
    }

    @Test
    public void upgradeSetsReconfigAndMainActivityRunsTheProvisionCheck() throws Exception {
        Fixtures.provisioned();
        // Without the Wi-Fi restriction, whose toast is followed by a 30 s wait.
        Fixtures.installPolicy("policy.xml", "<wifi_rest enabled=\"True\">", "<wifi_rest enabled=\"False\">");
        DeviceAdminFacade.removeAdmin(app);

        // The package: URI names the app's own package, the one PACKAGE_REPLACED refers to here.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // Robolectric registers manifest receivers by action only (their <data> is dropped), so the
        // manifest's match is checked here and the broadcast is delivered to the receiver found.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
        // Only the first resolved receiver is used, and it must be UpgradeReceiver.
        assertEquals(UpgradeReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // setClassName makes the intent explicit, so it reaches that receiver whatever the
        // manifest's data filter would match.
        send(replaced.setClassName(app, receivers.get(0).activityInfo.name));

        // The upgrade receiver sets Reconfig on another thread, so the test polls for it instead
        // of reading it once.
        await(() -> prefs.getBoolean("Reconfig", false));
        Intent main = awaitStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // The user turns the device admin back on; the next MainActivity runs the check.
        Fixtures.activateDeviceAdmin();
        // The intent the receiver started is reused, so the new MainActivity gets any extras the
        // receiver set.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        // Reconfig is cleared by this MainActivity's setup once the device admin is active.
        assertFalse(prefs.getBoolean("Reconfig", true));
        assertEquals("Locking device and rebooting...", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.message)).getText().toString());
        // ProvisionCheckTask -> Provisioner.provisionLocal -> success -> reboot
        await(() -> ShadowLog.getLogsForTag("EnterpriseDeviceManager").stream()
                .anyMatch(log -> log.msg.equals("reboot: Provision Complete")));
        assertFalse(PolicyEnforcer.getPolicyState(app, "Camera", false));   // the policy was applied
        // UpgradeTask, 10 s later, finds the admin active and starts the service
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // The service intent was only peeked while waiting, so it is still queued for nextService.
        assertEquals(MonitorService.class.getName(), nextService());
    }

    @Test
    public void licenceCode601IsIgnored() throws Exception {
        Fixtures.provisioned();
        LicenseClient.setLicenseRegistered(app, true);

        // Code 601 is sent on both licence channels, and neither may change any state.
        sendPremium(601);
        sendContainer(601);

        // No toast, no started activity, and the admin and licence registration are as they were
        // before.
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(DeviceAdminFacade.isAdminActive(app));
        assertTrue(LicenseClient.isLicenseRegistered(app));
    }

    @Test
    public void refusedContainerLicenceTakesTheFailPath() throws Exception {
        Fixtures.provisioned();
        LicenseClient.setLicenseRegistered(app, true);

        // A refused container licence shows a toast and clears the licence registration.
        sendContainer(201);
        assertEquals("Knox Container Failed to Register", ShadowToast.getTextOfLatestToast());
        // Registration is cleared off the main thread, so the test waits for it instead of reading
        // it once.
        await(() -> !LicenseClient.isLicenseRegistered(app));
        assertNull(shadowOf(app).getNextStartedActivity());

        // A granted licence, only by this test's own broadcast (the stand-in always refuses).
        sendContainer(0);
        // Error code 0 sets Knox-Container-Activated and reopens MainActivity.
        assertTrue(prefs.getBoolean("Knox-Container-Activated", false));
        assertEquals(MainActivity.class.getName(), nextActivity());
    }

    @Test
    public void adminDisabledReopensTheApp() {
        Fixtures.activateDeviceAdmin();
        // The system sends this to the admin component itself when the user turns the admin off.
        Intent disabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED)
                .setComponent(new ComponentName(app, AdminReceiver.class));

        // The intent is explicit to AdminReceiver, as the system sends it, so no manifest lookup
        // is involved.
        send(disabled);
        assertEquals("Please enable Administrator mode for Valtalio Dynamic Defense",
                ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextActivity());

        // during the app's own uninstall
        prefs.edit().putBoolean("uninstall_started", true).commit();
        // With uninstall_started set, the receiver shows a different toast and starts nothing.
        send(disabled);
        assertEquals("Administrator mode disabled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * sendBroadcast only queues the delivery; idling the main looper runs the manifest receivers
     * before send returns.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Premium licence status, under the edm.intent.action.license.status action and its errorcode
     * extra.
     */
    private void sendPremium(int errorCode) {
        send(new Intent("edm.intent.action.license.status")
                .putExtra("edm.intent.extra.license.errorcode", errorCode));
    }

    /**
     * Container licence status, under its own knox_license action and extra key.
     */
    private void sendContainer(int errorCode) {
        send(new Intent("edm.intent.action.knox_license.status")
                .putExtra("edm.intent.extra.knox_license.errorcode", errorCode));
    }

    /**
     * Removes the oldest started activity and returns its class name; with none queued it throws
     * NullPointerException.
     */
    private String nextActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private String nextService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private static String dialogTitle(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title)).getText().toString();
    }

    /**
     * peekNextStartedActivity leaves the intent queued, so the wait does not use it up before it
     * is returned.
     */
    private Intent awaitStartedActivity() throws InterruptedException {
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits up to 60 s for work on the app's own threads, running the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // A timeout fails the test through the assertion, not by an exception from the wait.
        assertTrue(Fixtures.waitFor(condition));
    }
}
