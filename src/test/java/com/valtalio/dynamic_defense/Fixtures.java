/*
 * Static helpers that put the Robolectric device into the states the app's tests need: a policy
 * file in place and migrated, files for local provisioning, an active device admin, a locally,
 * remotely or container provisioned device, and a local portal server. Other helpers walk the
 * screen flow by reading the intent a screen started and building that activity, and waitFor polls
 * a condition while idling the main looper. The provisioning helpers build on each other:
 * containerProvisioned calls provisioned, which calls installPolicy and activateDeviceAdmin, so
 * their side effects happen in that fixed order.
 */
package com.valtalio.dynamic_defense;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.receivers.AdminReceiver;
import com.valtalio.dynamic_defense.util.AppGlobals;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Shared test set-up: the sample policy of src/test/resources (admin password ADMIN_PASSWORD) put
 * where the user puts it, and the state that a finished local provisioning leaves.
 */
public final class Fixtures {
    /**
     * Tests that need the admin password take it from here, so a change in the policy resource
     * must be mirrored here.
     */
    public static final String ADMIN_PASSWORD = "Admin#2026";

    public static Context context() {
        // Every helper works on this one application object, so state set by one helper is what
        // the app under test sees within the same test.
        return RuntimeEnvironment.getApplication();
    }

    /** Copies a test resource to the given file. */
    public static File copy(String resource, File target) throws IOException {
        // A wrong resource name gives a null URL and makes the copy throw. Missing parent
        // directories of the target are created.
        FileUtils.copyURLToFile(Fixtures.class.getResource("/" + resource), target);
        return target;
    }

    /**
     * Puts a policy at <external storage>/Valtalio/policy.xml, as the user does, and moves and
     * signs it as SetupActivity does.
     */
    public static void installPolicy(String resource) throws IOException {
        copy(resource, new File(Environment.getExternalStorageDirectory(), "Valtalio/policy.xml"));
        // The copy must already be in place, because migratePolicyFile takes the file from that
        // location.
        PolicyManager.migratePolicyFile(context());
    }

    /**
     * Puts the policy's certificate and APK where the user puts them for a local provisioning
     * (AppGlobals.valtalioDirectory + "certs/" and "applications/").
     */
    public static void installPolicyFiles() throws IOException {
        // valtalioDirectory is concatenated directly, so it must end with a path separator.
        copy("vpn_ca.pem", new File(AppGlobals.valtalioDirectory + "certs/vpn_ca.pem"));
        copy("corp_mail.apk", new File(AppGlobals.valtalioDirectory + "applications/corp_mail.apk"));
    }

    /** Makes the app an active device admin, as the user's answer to the system prompt does. */
    public static void activateDeviceAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) context().getSystemService(Context.DEVICE_POLICY_SERVICE);
        Shadows.shadowOf(dpm).setActiveAdmin(new ComponentName(context(), AdminReceiver.class));
    }

    /**
     * The state that a local provisioning leaves: the sample policy in place, local provisioning,
     * device admin active, provisioned. Knox premium activation lies behind the licence check,
     * which always refuses here, so the test sets the state a granted licence would leave.
     */
    public static void provisioned() throws IOException {
        installPolicy("policy.xml");
        AppGlobals.setLocalProvision(context());
        activateDeviceAdmin();
        // commit() writes synchronously, so the flag is stored before the provisioned state is
        // set.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("Knox-Premium-Activated", true).commit();
        // The provisioned state comes last, after the policy, the provisioning mode, the admin and
        // the premium flag are in place.
        Provisioner.setProvisionedState(context(), Provisioner.PROVISIONED);
    }

    /** The start: the launcher's intent opens MainActivity, which on a provisioned device opens the next screen. */
    public static Activity startFromLauncher() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // MainActivity is built by class, with the launch intent, so it starts as a launch from
        // the home screen would.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Passing null accepts whichever screen MainActivity started, and setup() brings that
        // screen to the resumed state.
        return startedBy(main, null).setup().get();
    }

    /** Picks an options menu item of a screen and builds the activity it starts (of the given class). */
    public static <T extends Activity> ActivityController<T> openFromMenu(Activity from, int itemId, Class<T> screen) {
        // clickMenuItem runs the screen's options-item handling for itemId, which must start an
        // activity for startedBy to succeed.
        Shadows.shadowOf(from).clickMenuItem(itemId);
        return startedBy(from, screen);
    }

    /** The activity that a screen started last, checked against the given class unless null. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startedBy(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so a second call yields the next
        // started activity or null.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started, or when screen is given and the started class name
        // differs from it.
        if (next == null || (screen != null && !screen.getName().equals(next.getComponent().getClassName()))) {
            throw new AssertionError("expected " + screen + " to be started, got " + next);
        }
        try {
            // The activity is built from the class the intent names and with the intent itself, so
            // its extras reach the new screen.
            return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** As installPolicy, with each {@code from} in the resource's text replaced by {@code to}. */
    public static void installPolicy(String resource, String from, String to) throws IOException {
        // The replacement is literal text, not a pattern, and covers every occurrence; if from is
        // absent, the policy is written unchanged.
        String xml = IOUtils.toString(Fixtures.class.getResource("/" + resource), StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "Valtalio/policy.xml"),
                xml.replace(from, to), StandardCharsets.UTF_8);
        PolicyManager.migratePolicyFile(context());
    }

    /**
     * Starts the portal stand-in on a free port of 127.0.0.1 with its files in dir (files/,
     * commands.txt, record.txt); it hands out the sample policy with reg_server pointing at it.
     */
    public static portal.PortalServer startPortal(File dir) throws Exception {
        File policy = new File(dir, "policy.xml");
        new File(dir, "files").mkdirs();
        // Port 0 lets the system choose a free port, so the server must start before its port can
        // be written into the policy.
        portal.PortalServer server = portal.PortalServer.start(0, policy, new File(dir, "files"),
                new File(dir, "commands.txt"), new File(dir, "record.txt"));
        String xml = org.apache.commons.io.IOUtils.toString(Fixtures.class.getResource("/policy.xml"), "UTF-8");
        // Appends the bound port to reg_server. The match needs exactly this address followed by
        // the closing tag, otherwise the policy is written unchanged.
        FileUtils.writeStringToFile(policy, xml.replace("<reg_server>127.0.0.1<",
                "<reg_server>127.0.0.1:" + server.getPort() + "<"), "UTF-8");
        return server;
    }

    public static String portalUrl(portal.PortalServer portal) {
        // Built from the bound port, so it is valid only after startPortal has returned.
        return "https://127.0.0.1:" + portal.getPort();
    }

    /** What the portal stand-in started in dir has recorded so far. */
    public static String portalRecord(File dir) {
        File record = new File(dir, "record.txt");
        try {
            // An absent record reads as empty text, so asserting on it before any request gives an
            // empty string rather than an error.
            return record.exists() ? FileUtils.readFileToString(record, "UTF-8") : "";
        } catch (IOException e) {
            // IO errors are rethrown unchecked, so callers need no throws clause.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The state a remote provisioning leaves. The app trusts the portal's CA as
     * LicenseRegisterTask sets it up. The portal's registration is a licence check that always
     * refuses here, so the test sets what a granted one stores (license-registered, the Knox key);
     * then the policy is downloaded and verified as PolicyFetchTask does.
     */
    public static void remoteProvisioned(portal.PortalServer portal) {
        // The CA certificate is fetched and the socket factory loaded first, so the policy
        // download at the end can connect to the local https server.
        com.valtalio.dynamic_defense.scep.ScepClient.downloadPublicCert(context(), portalUrl(portal));
        com.valtalio.dynamic_defense.scep.ScepClient.loadSocketFactory(context(), false);
        AppGlobals.setRemoteProvision(context());
        // These two calls store the results of a granted registration directly instead of
        // contacting the portal.
        com.valtalio.dynamic_defense.license.LicenseClient.setLicenseRegistered(context(), true);
        AppGlobals.saveKnoxLicense(context(), "KNOX-PREMIUM-LICENSE-KEY");
        // getPolicyFrom returns a status string; anything but SUCCESS stops the set-up at once
        // rather than letting a test fail later for a hidden reason.
        String result = new com.valtalio.dynamic_defense.license.ServerClient(context())
                .getPolicyFrom(portalUrl(portal), true);
        if (!"SUCCESS".equals(result)) {
            throw new IllegalStateException("policy download failed");
        }
    }

    /** Waits up to 60 s for the condition, running the main looper meanwhile; false on timeout. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        return waitFor(60000, condition);
    }

    /** As waitFor, for up to timeoutMs. */
    public static boolean waitFor(long timeoutMs, java.util.function.BooleanSupplier condition) {
        // The deadline is computed once. A timeout of 0 or less returns false without ever
        // checking the condition.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            // Idling runs the tasks posted to the main looper, which lets results delivered there
            // move forward between checks.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so one that is already true returns on the
            // first pass.
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // The 50 ms pause gives background threads time to progress between checks.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /**
     * provisioned() with the container policy of policy_container_vpn.xml. The container licence
     * lies behind a licence check that always refuses here: the test sets what a granted licence
     * leaves (in Knox, and Knox-Container-Activated; the policy's container key is the test's own),
     * and the container flag that local provisioning's step 7 writes (knox-container-exists).
     */
    public static void containerProvisioned() throws IOException {
        provisioned();
        // Replaces the policy that provisioned() installed, so the container policy is the one in
        // force from here on.
        installPolicy("policy_container_vpn.xml");
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean("Knox-Container-Activated", true).commit();
        // Granted before enableContainer, the last step, which writes the container flag named
        // above.
        com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager.grantForTest();
        com.valtalio.dynamic_defense.security.container.ContainerUtils.enableContainer(context());
    }
}
