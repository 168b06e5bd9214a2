/*
 * Runs local provisioning end to end through the real activities, the way a new user does it, and
 * then checks the Knox and DevicePolicyManager state that the policy leaves. The helpers chain in
 * a fixed order: startSetupFromLocal opens setup, reachProvisionActivity accepts the EULA and the
 * admin prompt, keepPassword clears the screen lock dialog, begin or beginAndInstall runs the
 * installs, and confirmLockingAndReachMonitor finishes at MonitorActivity. The app's worker
 * threads run for real, so every wait goes through waitFor, which idles the main looper until a
 * condition holds. The Knox state lasts across tests, so setUp resets what the assertions rely on.
 */
package com.valtalio.dynamic_defense.install;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.QueuedWork;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.mvc.views.MonitorActivity;
import com.valtalio.dynamic_defense.mvc.views.ProvisionActivity;
import com.valtalio.dynamic_defense.mvc.views.SetupActivity;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.receivers.AdminReceiver;
import com.valtalio.dynamic_defense.util.AppGlobals;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local provisioning as a new user does it: the policy file, its certificate and its APK put on
 * external storage, Local, the EULA, the device admin prompt, ProvisionActivity's steps, and the
 * policy applied through the Knox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalProvisioningTest.WallpaperShadow.class)
public class LocalProvisioningTest {
    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names a class the SDK 35 jar lacks
     * (WallpaperDescription), so WallpaperManager cannot load: this one takes the wallpaper.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Takes setStream without writing any wallpaper and returns a fixed nonzero value, so the
         * app's wallpaper step completes.
         */
        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) {
            return 1;
        }
    }

    /**
     * The cast gives shadowOf(app) the application shadow, which records started activities,
     * broadcasts and service bindings for the assertions below.
     */
    private final Application app = (Application) Fixtures.context();
    /**
     * The admin that the per-admin DevicePolicyManager limits are read back for in the first test.
     */
    private final ComponentName admin = new ComponentName(app, AdminReceiver.class);
    /**
     * Reads the same JVM-wide Knox state that the app writes, so assertions see what provisioning
     * applied.
     */
    private final EnterpriseDeviceManager edm = new EnterpriseDeviceManager(app);
    private SharedPreferences prefs;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() throws IOException {
        // The default preferences file, where the app keeps flags such as eula-save,
        // Knox-Premium-Activated and Reconfig.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Puts a fresh sample policy where the user would place it, undoing edits an earlier test
        // made with replaceIn.
        Fixtures.copy("policy.xml", policyFile());
        Fixtures.installPolicyFiles();
        // A compliant device: its password meets the policy and its storage is encrypted.
        shadowOf(dpm).setActivePasswordSufficient(true);
        // Active encryption makes the encryption check pass, so ProvisionActivity reaches its
        // ready state.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        // The Knox side must report internal storage encryption too, matching the
        // DevicePolicyManager status.
        edm.getSecurityPolicy().setInternalStorageEncryption(true);
        // The Knox stand-in keeps its state for the whole JVM: start with the camera on.
        edm.getMiscPolicy().setCameraState(true);
    }

    @Test
    public void localButtonToMonitorAppliesThePolicy() throws Exception {
        // get() returns the activity already in its ready state, with the Begin button enabled.
        ProvisionActivity provision = reachProvisionActivity().get();

        beginAndInstall(provision);
        confirmLockingAndReachMonitor();

        // The APK named in the policy ended up installed through Knox.
        assertTrue(edm.getApplicationPolicy().isApplicationInstalled("com.example.corpmail"));
        assertTrue(edm.getSecurityPolicy().getCertificatesFromKeystore(4).stream()
                .anyMatch(cert -> cert.getAlias().equals("vpn_ca.pem")));
        // The camera was switched on in setUp, so false here can only come from the policy.
        assertFalse(edm.getMiscPolicy().isCameraEnabled(false));
        assertTrue(edm.getApplicationPolicy().getAppPackageNamesAllBlackLists().get(0).entries
                .contains("com.example.banned"));
        FirewallPolicy firewall = edm.getFirewallPolicy();
        assertTrue(firewall.getIptablesOption());
        // One deny-all rule, with the allow rules below as the only exceptions.
        assertEquals(Arrays.asList("*:*;*"), firewall.getIptablesDenyRules());
        assertTrue(firewall.getIptablesAllowRules().containsAll(
                Arrays.asList("10.0.0.0-10.255.255.255:*;*", "192.0.2.10:*;*")));
        assertTrue(edm.getWifiPolicy().isWifiSsidRestrictionActive());
        // "Lab & Guests" shows that an escaped ampersand in the XML reaches the Wi-Fi whitelist
        // unchanged.
        assertTrue(edm.getWifiPolicy().getWifiSsidsFromWhiteLists().containsAll(
                Arrays.asList("OfficeWiFi", "Lab & Guests")));
        assertEquals(10, dpm.getMaximumFailedPasswordsForWipe(admin));
        // Five minutes in milliseconds: 5 × 60000 = 300000.
        assertEquals(5 * 60000L, dpm.getMaximumTimeToLock(admin));
        assertEquals(3, dpm.getPasswordHistoryLength(admin));
        // Ninety days in milliseconds: 90 × 86400000 = 7,776,000,000. This exceeds the int range,
        // so the L suffix keeps the product a long.
        assertEquals(90 * 86400000L, dpm.getPasswordExpirationTimeout(admin));
    }

    @Test
    public void setupLeavesOnDeclineAndWithoutPolicy() {
        // Decline on the EULA closes setup.
        ActivityController<SetupActivity> setup = startSetupFromLocal();
        // At this point the latest dialog is the EULA that SetupActivity showed on start.
        ShadowDialog.getLatestDialog().findViewById(R.id.decline_button).performClick();
        assertTrue(setup.get().isFinishing());
        // The default false cannot mask a missing write: a decline must leave the flag unset or
        // false.
        assertFalse(prefs.getBoolean("eula-save", false));
        idle();
        // Idling first lets any posted start run, so the null proves that declining starts
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Without a policy file setup toasts and goes back to MainActivity. Local is remembered,
        // so MainActivity opens setup itself.
        assertTrue(new File(app.getFilesDir(), "policy.xml").delete());
        // No tap on Local here: MainActivity starts SetupActivity by itself because the Local
        // choice was remembered.
        Robolectric.buildActivity(MainActivity.class).setup();
        setup = Robolectric.buildActivity(SetupActivity.class, nextStarted(SetupActivity.class)).setup();
        assertEquals("No Policy File Found, Provision Device First.", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.get().isFinishing());
        // nextStarted asserts that the activity setup returned to is MainActivity.
        nextStarted(MainActivity.class);
    }

    @Test
    public void tryAgainAfterInstallErrorsReachesTheEnd() throws Exception {
        // A broken APK and a missing certificate: each install step stops with an error. The APK
        // gets a name of its own: Robolectric keeps a parsed APK by its path, across tests.
        replaceIn(policyFile(), "corp_mail.apk", "corp_mail_v2.apk");
        File apk = new File(AppGlobals.valtalioDirectory + "applications/corp_mail_v2.apk");
        FileUtils.writeStringToFile(apk, "not an APK", StandardCharsets.UTF_8);
        // Removing the certificate makes the second install step fail once the APK step passes.
        assertTrue(new File(AppGlobals.valtalioDirectory + "certs/vpn_ca.pem").delete());
        ActivityController<ProvisionActivity> provision = reachProvisionActivity();
        begin(provision.get());
        assertStopsWithError(provision.get(), "APK installation failed");
        // The APK step stops the run before the certificate step, so no missing-certificate toast
        // appears yet.
        assertFalse(ShadowToast.showedToast("Certificate file does not exist: vpn_ca.pem"));

        // The user puts a good APK and tries again.
        Fixtures.copy("corp_mail.apk", apk);
        // Try Again resets the screen and reruns the checks, so the screen lock dialog comes back
        // first.
        tryAgain(provision);
        begin(provision.get());
        // The APK step now passes and the run stops at the next step, the certificate.
        assertStopsWithError(provision.get(), "Certificate installation failed");

        // The user puts the certificate and tries again.
        Fixtures.installPolicyFiles();
        tryAgain(provision);
        beginAndInstall(provision.get());
        confirmLockingAndReachMonitor();
    }

    @Test
    public void aSkippedCertificateLeavesTheSavedPendingSet() throws Exception {
        // Two certificates: the user skips one and has yet to answer the other.
        replaceIn(policyFile(), "<cert>vpn_ca.pem.1</cert>",
                "<cert>vpn_ca.pem.1</cert><cert>vpn_ca2.pem.1</cert>");
        // The same PEM under a second name gives both entries a readable file.
        Fixtures.copy("vpn_ca.pem", new File(AppGlobals.valtalioDirectory + "certs/vpn_ca2.pem"));
        begin(reachProvisionActivity().get());
        // Which certificate is asked for first is not assumed; the name is read from the dialog
        // title.
        waitFor(() -> text(ShadowDialog.getLatestDialog(), R.id.title).startsWith("Enter password for"));
        Dialog skipped = ShadowDialog.getLatestDialog();
        String name = text(skipped, R.id.title).substring("Enter password for ".length());
        // Declining skips this certificate; the other one is left unanswered.
        skipped.findViewById(R.id.decline_button).performClick();

        // What a restarted app reads back: the preferences as saved.
        QueuedWork.waitToFinish();
        String saved = FileUtils.readFileToString(new File(app.getDataDir(),
                "shared_prefs/" + app.getPackageName() + "_preferences.xml"), StandardCharsets.UTF_8);
        // At least one certificate is still pending in the saved set.
        assertTrue(saved.contains("<string>vpn_ca"));
        // The skipped name is absent from the saved set.
        assertFalse(saved.contains("<string>" + name + "</string>"));
    }

    @Test
    public void reconfigOnAProvisionedDeviceReappliesThePolicy() throws Exception {
        // Starts from a provisioned device; the policy is then replaced and migrated before the
        // reconfig starts.
        Fixtures.provisioned();
        // Without the Wi-Fi restriction Provisioner waits 0.5 s in place of 30 s.
        Fixtures.copy("policy.xml", policyFile());
        replaceIn(policyFile(), "<wifi_rest enabled=\"True\">", "<wifi_rest enabled=\"False\">");
        // Moves the edited file into app storage, where the app reads it, and signs it.
        PolicyManager.migratePolicyFile(app);
        // commit() writes synchronously, so MainActivity sees the flag at once.
        prefs.edit().putBoolean("Reconfig", true).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Locking device and rebooting...", text(ShadowDialog.getLatestDialog(), R.id.message));
        // A default of true means false can only have been written: MainActivity cleared the flag
        // once it started the reconfig.
        assertFalse(prefs.getBoolean("Reconfig", true));
        // ProvisionCheckTask reboots through Knox once Provisioner.provisionLocal succeeds.
        waitFor(() -> ShadowLog.getLogsForTag("EnterpriseDeviceManager").stream()
                .anyMatch(log -> log.msg.equals("reboot: Provision Complete")));
        assertFalse(edm.getMiscPolicy().isCameraEnabled(false));
        // The history length of 3 comes from the policy, so the policy was applied again.
        assertEquals(3, dpm.getPasswordHistoryLength(admin));
    }

    // ---------------------------------------------------------------------------------------

    /** Taps Local on MainActivity and opens the SetupActivity it starts. */
    private ActivityController<SetupActivity> startSetupFromLocal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Local button both remembers the choice and starts SetupActivity.
        main.findViewById(R.id.act_main_button_local).performClick();
        return Robolectric.buildActivity(SetupActivity.class, nextStarted(SetupActivity.class)).setup();
    }

    /** Local, the EULA, the admin prompt and the Knox state, up to ProvisionActivity's ready state. */
    private ActivityController<ProvisionActivity> reachProvisionActivity() {
        ActivityController<SetupActivity> setup = startSetupFromLocal();
        Dialog eula = ShadowDialog.getLatestDialog();
        // The EULA must be the first dialog, before the admin prompt.
        assertEquals(app.getString(R.string.eula_title), text(eula, R.id.title));
        eula.findViewById(R.id.accept_button).performClick();
        // Lets the work posted by accept run before its saved flag and the started intent are
        // checked.
        idle();
        assertTrue(prefs.getBoolean("eula-save", false));
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(app).getNextStartedActivity().getAction());

        // The user's answer to the system prompt.
        Fixtures.activateDeviceAdmin();
        // Knox premium activation lies behind the licence check, which always refuses here: the
        // test sets the state that a granted licence leaves.
        prefs.edit().putBoolean("Knox-Premium-Activated", true).commit();
        // Pause and resume make SetupActivity check admin and Knox again; with both now set, it
        // starts ProvisionActivity.
        setup.pause().resume();

        ActivityController<ProvisionActivity> provision =
                Robolectric.buildActivity(ProvisionActivity.class, nextStarted(ProvisionActivity.class)).setup();
        // ProvisionActivity opens on the screen lock dialog, which has to be answered before Begin
        // is enabled.
        keepPassword(provision.get());
        return provision;
    }

    /**
     * Password and encryption pass on this device; its password exceeds the PIN the policy asks
     * for, so the screen lock step offers a PIN: keep the password, and the screen is ready.
     */
    private void keepPassword(ProvisionActivity provision) {
        Dialog downgrade = ShadowDialog.getLatestDialog();
        assertEquals("Screen Lock Requirement Change", text(downgrade, R.id.title));
        // Decline keeps the current, stronger password instead of switching to a PIN.
        downgrade.findViewById(R.id.decline_button).performClick();
        assertEquals(app.getString(R.string.provision_label_status_ready), text(provision, R.id.act_prov_status));
        assertTrue(provision.findViewById(R.id.act_prov_button_begin).isEnabled());
    }

    /** The install stops at the error (its poller goes no further) and offers Try Again. */
    private void assertStopsWithError(ProvisionActivity provision, String error) throws Exception {
        // The Begin button's label changes to Try Again once a step fails.
        waitFor(() -> "Try Again?".equals(text(provision, R.id.act_prov_button_begin)));
        // Waits a further second of real time, so any step that still ran after the failure would
        // show up.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(app.getString(R.string.provision_label_status_error), text(provision, R.id.act_prov_status));
        assertTrue(ShadowToast.showedToast("Provisioning Error: " + error));
        // A failed run must not mark the device provisioned.
        assertFalse(Provisioner.isProvisioned(app));
    }

    private void tryAgain(ActivityController<ProvisionActivity> provision) {
        // At this point the button is labelled Try Again.
        provision.get().findViewById(R.id.act_prov_button_begin).performClick();
        idle();
        keepPassword(provision.get());
    }

    private void begin(ProvisionActivity provision) {
        provision.findViewById(R.id.act_prov_button_begin).performClick();
        // Begin asks for confirmation in a dialog before any install starts.
        Dialog begin = ShadowDialog.getLatestDialog();
        assertEquals("Begin Provisioning", text(begin, R.id.title));
        begin.findViewById(R.id.accept_button).performClick();
    }

    /** Begin, the APK and certificate progress to their totals, up to the locking summary. */
    private void beginAndInstall(ProvisionActivity provision) throws Exception {
        begin(provision);
        // The certificate password dialog appears only once the APK step is done, hence the 1 / 1
        // app count.
        waitFor(() -> text(ShadowDialog.getLatestDialog(), R.id.title).equals("Enter password for vpn_ca.pem"));
        assertEquals("1 / 1", text(provision, R.id.act_prov_app_install_status));
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.input_text)).setText("unused for a PEM");
        password.findViewById(R.id.accept_button).performClick();

        waitFor(() -> text(ShadowDialog.getLatestDialog(), R.id.title).equals("Locking Device..."));
        // The locking summary lists the camera as off, as the policy asks.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.message).contains("Camera - OFF"));
        assertEquals("1 / 1", text(provision, R.id.act_prov_cert_install_status));
        // The sample policy names one APK and one certificate, so both bars end at 1 of a maximum
        // of 1.
        for (int bar : new int[] {R.id.act_prov_app_progress, R.id.act_prov_cert_progress}) {
            ProgressBar progress = provision.findViewById(bar);
            assertEquals(1, progress.getMax());
            assertEquals(1, progress.getProgress());
        }
    }

    /** Confirms the locking summary and follows the app through MainActivity to MonitorActivity. */
    private void confirmLockingAndReachMonitor() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_button).performClick();
        // Peek, not get: the intent is taken later by nextStarted.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(Provisioner.isProvisioned(app));
        Intent mainIntent = nextStarted(MainActivity.class);
        // Finishing sends the provisioning_complete broadcast together with the restart of
        // MainActivity.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                sent -> "com.valtalio.dynamic_defense.provisioning_complete".equals(sent.getAction())));

        // Started with that intent, a provisioned MainActivity moves on to MonitorActivity.
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        Robolectric.buildActivity(MonitorActivity.class, nextStarted(MonitorActivity.class)).setup();
    }

    /** Where the user puts the policy. */
    private static File policyFile() {
        return new File(Environment.getExternalStorageDirectory(), "Valtalio/policy.xml");
    }

    private static void replaceIn(File file, String text, String replacement) throws IOException {
        // String.replace changes every occurrence; text that is not found leaves the file
        // unchanged without any error.
        FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, StandardCharsets.UTF_8)
                .replace(text, replacement), StandardCharsets.UTF_8);
    }

    private Intent nextStarted(Class<? extends Activity> activity) {
        // Idling first runs any posted startActivity call; getNextStartedActivity then takes the
        // intent off the queue.
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails with a NullPointerException if nothing was started.
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's threads run for real). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fixtures.waitFor returns false on timeout, which turns into the timed out failure here.
        assertTrue("timed out", Fixtures.waitFor(condition));
    }
}
