/*
 * Robolectric tests that drive the app's Knox policy code (PolicyEnforcer, PasswordPolicyChecks,
 * VpnProfileManager, the blacklist and whitelist, and the licence check) and read the results back
 * through the Knox and Android APIs. Each test builds its own state through Fixtures, since
 * Robolectric gives every test a fresh application and fresh preferences. setUp fetches the
 * application context and its default preferences, which several tests assert on.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;
import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.install.PasswordPolicyChecks;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.policies.PolicyCatalog;
import com.valtalio.dynamic_defense.policies.PolicyEntry;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.Blacklist;
import com.valtalio.dynamic_defense.security.policy.Whitelist;
import com.valtalio.dynamic_defense.util.AppGlobals;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the app's own Knox code against the Knox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KnoxPolicyTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = Fixtures.context();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void policyWithCameraOffReadsBackThroughGetPolicyState() throws Exception {
        Fixtures.installPolicy("policy.xml");   // <camera>False</camera>

        PolicyManager.initPolicies(context);    // -> PolicyEnforcer.applyPolicyEntries

        // The camera state reads back as off because applying the policy set it, not because of a
        // default.
        assertFalse(PolicyEnforcer.getPolicyState(context, "Camera", false));
        assertTrue(PolicyEnforcer.getPolicyState(context, "Bluetooth", false));   // <bluetooth>True
    }

    @Test
    public void everyFeatureTitleReadsBackWhatWasApplied() throws Exception {
        Fixtures.installPolicy("policy.xml");   // read when Unknown Sources goes off
        // Applies every feature off and then every feature on, so each state is reached from its
        // opposite and a feature that ignores the request shows up in one of the passes.
        for (boolean enable : new boolean[]{false, true}) {
            List<PolicyEntry> entries = new ArrayList<>();
            // The names come back untyped, hence the cast. Every title becomes one entry carrying
            // the same enable value.
            for (Object title : PolicyCatalog.getAllPolicyNames()) {
                entries.add(new PolicyEntry((String) title, enable));
            }
            PolicyEnforcer.applyPolicyEntries(context, entries);

            for (PolicyEntry entry : entries) {
                // YouTube reads as enabled while it is not installed.
                boolean expected = enable || entry.getPolicyName().equals("YouTube");
                // The message carries the feature name and the pass, so a failure names the exact
                // feature and direction.
                assertEquals(entry.getPolicyName() + " " + enable, expected,
                        PolicyEnforcer.getPolicyState(context, entry.getPolicyName(), false));
            }
            // GPS is checked separately through isGpsOn and must follow the same enable value.
            assertEquals(enable, PolicyEnforcer.isGpsOn(context));
        }
    }

    @Test
    public void passwordAndEncryptionPolicyChecksOutOnceStorageIsEncrypted() {
        Fixtures.activateDeviceAdmin();
        // Before encryption is turned on, the check fails even with an active admin.
        assertFalse(PasswordPolicyChecks.checkSecurityPolicy(context));   // -> KnoxHelper.checkSecurityPolicy

        PasswordPolicyChecks.enableStorageEncryption(context);            // -> KnoxHelper.enableStorageEncryption
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The encryption status is set on the shadow directly, so the assertion below depends only
        // on the check reading that status.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);

        assertTrue(PasswordPolicyChecks.checkSecurityPolicy(context));
        // Per-user (file-based) encryption is active encryption as well.
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
        assertTrue(PasswordPolicyChecks.checkSecurityPolicy(context));
    }

    @Test
    public void vpnUpdateFromIpsecToSslWithoutUserAuthenticationRemovesTheIpsecConnection() throws Exception {
        // Behind the container licence: Fixtures.containerProvisioned; nothing is installed in a
        // container not yet created.
        Fixtures.containerProvisioned();
        assertFalse(AppInstaller.isAppInstalled(context, "com.example.corpmail", true));
        ContainerUtils.createContainer(context);
        // The VPN policy object is fetched once and queried after each update, so both assertions
        // read the same Knox state.
        EnterprisePremiumVpnPolicy premium = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy();
        // Takes a snapshot of the live threads, so that only threads started by the update are
        // joined below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        updateVpn("<user_auth>true", "<user_auth>false");
        // After the first update, with user authentication off, the IPSec connection exists.
        assertNotNull(premium.getEnterprisePremiumVpnConnection("key_vpn", "CorpVPN"));
        // The new profile enables container data on its own thread, which reads the policy; the
        // next policy is put in place only once the threads the update started have ended.
        for (Thread started : Thread.getAllStackTraces().keySet()) {
            // Only threads with default names are joined, each for at most 10 s; a join that times
            // out lets the test continue.
            if (!before.contains(started) && started.getName().startsWith("Thread-")) {
                started.join(10000);
            }
        }
        // FirewallRules.applyFirewall writes this key, so its presence shows that the firewall
        // step of the background work ran.
        assertTrue(prefs.contains("device-firewall-enabled?"));

        // The pairs are applied in order: user_auth is turned off, and the type becomes SSL with a
        // vendor element added, all in the same policy.
        updateVpn("<user_auth>true", "<user_auth>false", "<type>IPSec</type>", "<type>SSL</type><vendor>Juniper</vendor>");
        assertNull(premium.getEnterprisePremiumVpnConnection("key_vpn", "CorpVPN"));
    }

    /**
     * Puts the container VPN policy in place with each pair's first text replaced by its second,
     * then updates the VPN as Provisioner's container pass does.
     */
    private void updateVpn(String... replace) throws Exception {
        String xml = IOUtils.toString(getClass().getResource("/policy_container_vpn.xml"), StandardCharsets.UTF_8);
        // Pairs are applied to the text in order. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last index.
        for (int i = 0; i < replace.length; i += 2) {
            xml = xml.replace(replace[i], replace[i + 1]);
        }
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "Valtalio/policy.xml"),
                xml, StandardCharsets.UTF_8);
        // Migration moves the edited file into place before PolicyXmlHandler reads the policy on
        // the next line.
        PolicyManager.migratePolicyFile(context);
        PolicyXmlHandler policy = new PolicyXmlHandler(context);
        new VpnProfileManager(context, policy.getVendorSettings(), policy.getPerContainerAppRules().toArray(),
                policy.getVendorParams()).updateVpn();
    }

    @Test
    public void appBlockerBlocksTheListedPackages() throws Exception {
        // The sample policy's blacklist plus the APK's package: a listed system app is disabled,
        // any other listed app uninstalled.
        Fixtures.installPolicy("policy.xml", "<app>com.example.banned</app>",
                "<app>com.example.banned</app><app>com.example.corpmail</app>");
        // The APK is copied into the cache directory, so installApp gets a real file path.
        File apk = Fixtures.copy("corp_mail.apk", new File(context.getCacheDir(), "corp_mail.apk"));
        assertTrue(AppInstaller.installApp(context, apk.getPath(), false));
        // The shadow package manager is told about both packages, so the blocker can find them and
        // read their system flag.
        installInPackageManager("com.example.corpmail", 0);
        installInPackageManager("com.example.banned", ApplicationInfo.FLAG_SYSTEM);
        ApplicationPolicy device = new EnterpriseDeviceManager(context).getApplicationPolicy();
        // A stale entry is put on the device blacklist beforehand; the assertion below expects
        // only the policy's packages, so blocking replaces earlier entries.
        device.addAppPackageNameToBlackList("com.example.stale");

        assertTrue(Blacklist.setDeviceBlacklistEnabled(context));   // -> AppBlocker.blockApps

        // The order follows the policy's list, banned first and then the package added by the
        // replacement.
        assertEquals(List.of("com.example.banned", "com.example.corpmail"),
                device.getAppPackageNamesAllBlackLists().get(0).entries);
        assertFalse(AppInstaller.isAppInstalled(context, "com.example.corpmail", false));
        assertFalse(device.getApplicationStateEnabled("com.example.banned"));
        // Installing the blocked APK again is refused.
        assertFalse(AppInstaller.installApp(context, apk.getPath(), false));
    }

    @Test
    public void containerWhitelistFollowsTheContainerRules() throws Exception {
        Fixtures.containerProvisioned(); // container licence state set by the test, see there
        // The container's whitelist is on while the device's is off.
        Fixtures.installPolicy("policy_container_vpn.xml", "<blacklist enabled=\"True\"><app>com.example.containerbanned",
                "<whitelist enabled=\"True\"><app>com.example.containerallowed</app></whitelist>"
                + "<blacklist enabled=\"False\"><app>com.example.containerbanned");
        // The container is created after the edited policy is in place, so it starts under the
        // container rules of that policy.
        ContainerUtils.createContainer(context);

        // Reads the edited policy, in which the replacement put an enabled whitelist ahead of a
        // blacklist that is now disabled.
        assertTrue(Whitelist.setContainerWhitelistEnabled(context));

        assertTrue(prefs.getBoolean("container-whitelist-enabled?", false));
        // The container's ApplicationPolicy is reached through the id that ContainerUtils returns,
        // which exists only after createContainer above.
        ApplicationPolicy container = EnterpriseKnoxManager.getInstance()
                .getKnoxContainerManager(context, ContainerUtils.getContainerId()).getApplicationPolicy();
        assertTrue(container.getAppPackageNamesAllWhiteLists().get(0).entries.contains("com.example.containerallowed"));
    }

    @Test
    public void refusedPremiumLicenceTakesTheFailPath() throws Exception {
        // Locally provisioned, outside pre-provisioning, premium not yet activated.
        Fixtures.installPolicy("policy.xml");
        // The licence is marked registered while premium stays unactivated, so checkLicenses goes
        // down the premium activation path.
        AppGlobals.setLocalProvision(context);
        Fixtures.activateDeviceAdmin();
        LicenseClient.setLicenseRegistered(context, true);

        DeviceAdminFacade.resetPolicy(context);   // -> DeviceAdminHelper.checkLicenses
        // Idling the main looper delivers the licence status broadcast and the toast posted by the
        // check.
        shadowOf(Looper.getMainLooper()).idle();

        Application app = (Application) context.getApplicationContext();
        // The first recorded broadcast must be the licence status result.
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("edm.intent.action.license.status", result.getAction());
        // The error code defaults to 0 when absent, so a missing extra fails as a mismatch instead
        // of passing.
        assertEquals(201, result.getIntExtra("edm.intent.extra.license.errorcode", 0));
        assertEquals("Knox Premium Failed to Register", ShadowToast.getTextOfLatestToast());

        // Polls up to 10 s instead of reading the started activity once, because waitFor keeps
        // idling the main looper, so later posted work still runs.
        Intent started = waitForStartedActivity(app);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The fail path removes the admin, the licence flag and every preference, while the policy
        // file on external storage stays.
        assertFalse(DeviceAdminFacade.isAdminActive(context));
        assertFalse(LicenseClient.isLicenseRegistered(context));
        assertTrue(prefs.getAll().isEmpty());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Valtalio/policy.xml").exists());
    }

    private static Intent waitForStartedActivity(Application app) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so the next line returns that same
        // intent.
        assertTrue("no activity started", Fixtures.waitFor(10000, () -> shadowOf(app).peekNextStartedActivity() != null));
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Builds a minimal PackageInfo in which only the name and the flags are set; FLAG_SYSTEM in
     * flags is what marks a system app.
     */
    private void installInPackageManager(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
