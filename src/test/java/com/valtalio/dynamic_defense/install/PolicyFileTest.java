/*
 * Checks the policy file's rules. It covers what PolicyXmlHandler reads from the sample with a
 * container section, whether AdminPolicyManager.saveChanges writes back a file that reads the
 * same, and that the file stays as it was when the rewrite fails. It also covers how attributes
 * are read and that SetupActivity refuses a signed file that was changed afterwards. Tests share
 * process-wide state; NAME_ASCENDING runs tamperedPolicyIsRefused last, since "t" sorts after "a"
 * and "p".
 */
package com.valtalio.dynamic_defense.install;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.mvc.views.SetupActivity;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.MonitorBinder;
import com.valtalio.dynamic_defense.security.MonitorService;

import org.apache.commons.io.FileUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The policy file rules: what PolicyXmlHandler reads, PolicyWriter writes back, and a policy whose
 * signature does not verify.
 */
@RunWith(RobolectricTestRunner.class)
// A refused signature is latched for the life of the process (PolicySecurity.policyInvalid), so
// the refusal runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PolicyFileTest {
    /**
     * Each actuation gets an action different from its neighbours, so a getter that read the wrong
     * element would fail the assertions. The disabled VPN still lists two apps, which
     * getPerContainerAppRules must return.
     */
    private static final String CONTAINER =
            "<container enabled=\"True\">\n"
            + "<vpn enabled=\"False\"><type>IPSec</type><profile>Corp</profile>"
            + "<app>com.example.vpn1</app><app>com.example.vpn2</app></vpn>\n"
            + "<actuations enabled=\"True\">\n"
            + "<disabled_feature_mismatch><action>lock_container</action></disabled_feature_mismatch>\n"
            + "<vpn_state_mismatch><action>disable_container_data</action></vpn_state_mismatch>\n"
            + "<vpn_attribute_mismatch><action>wipe_container</action></vpn_attribute_mismatch>\n"
            + "<whitelist_state_mismatch><action>lock_container</action></whitelist_state_mismatch>\n"
            + "<blacklist_state_mismatch><action>wipe_container</action></blacklist_state_mismatch>\n"
            + "<firewall_mismatch><action>disable_container_data</action></firewall_mismatch>\n"
            + "</actuations>\n"
            + "</container>";

    private final Context app = Fixtures.context();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void adminSaveWritesBackWhatTheHandlerReads() throws Exception {
        // The sample policy with a container and its actuations; a created container (behind the
        // container licence) leaves knox-container-exists set.
        String sample = new String(FileUtils.readFileToByteArray(
                new File(Fixtures.class.getResource("/policy.xml").toURI())), StandardCharsets.UTF_8);
        // With (?s) the lazy .*? can cross lines and stops at the first </container>; replaceFirst
        // swaps only the disabled container.
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "Valtalio/policy.xml"),
                sample.replaceFirst("(?s)<container enabled=\"False\">.*?</container>", CONTAINER),
                StandardCharsets.UTF_8);
        // Moves the file into app storage, where PolicyXmlHandler and AdminPolicyManager read it,
        // and signs it.
        PolicyManager.migratePolicyFile(app);
        // Set here so that saveChanges handles the container section as it does for an existing
        // container.
        prefs.edit().putBoolean("knox-container-exists", true).commit();

        // The same assertions before and after saveChanges show that the written file reads back
        // the same.
        assertPolicy(new PolicyXmlHandler(app));
        new AdminPolicyManager(app).saveChanges();
        assertPolicy(new PolicyXmlHandler(app));
    }

    private static void assertPolicy(PolicyXmlHandler policy) {
        assertEquals(Arrays.asList("OfficeWiFi", "Lab & Guests"), policy.getWifiRestRules().getEntries());
        // The firewall entries are kept exactly as written in the file, including the /8 prefix.
        assertEquals(Arrays.asList("10.0.0.0/8", "192.0.2.10"), policy.getFirewallRules().getEntries());
        assertEquals(Collections.singletonList("com.example.banned"), policy.getBlacklistRules().getEntries());
        assertEquals(Collections.singletonList("send_audit"), policy.getDisabledFeatureActions());
        assertEquals(Collections.singletonList("lock_device"), policy.getRootDetectedActions());
        assertTrue(policy.isContainerEnabled());
        assertTrue(policy.isContainerActuationsEnabled());
        assertEquals(Collections.singletonList("lock_container"), policy.getContainerDisabledFeatureActions());
        assertEquals(Collections.singletonList("disable_container_data"), policy.getContainerVpnStateActions());
        assertEquals(Collections.singletonList("wipe_container"), policy.getVpnAttributeActions());
        assertEquals(Collections.singletonList("lock_container"), policy.getContainerWhitelistStateActions());
        assertEquals(Collections.singletonList("wipe_container"), policy.getContainerBlacklistStateActions());
        assertEquals(Collections.singletonList("disable_container_data"), policy.getFirewallActions());
        assertEquals(3, policy.getPassHistory());
        // 90, the same figure the provisioning test checks as a 90-day expiration timeout.
        assertEquals(90, policy.getPassLife());
        assertEquals(Arrays.asList("com.example.vpn1", "com.example.vpn2"), policy.getPerContainerAppRules().getEntries());
    }

    @Test
    public void adminSaveThatCannotWriteKeepsThePolicy() throws Exception {
        // A container feature the container labels do not name: the rewrite fails.
        Fixtures.installPolicy("policy.xml", "<container enabled=\"False\">",
                "<container enabled=\"True\"><policy enabled=\"True\"><features><bluetooth>False</bluetooth></features></policy>");
        prefs.edit().putBoolean("knox-container-exists", true).commit();
        File policy = new File(app.getFilesDir(), "policy.xml");
        // Snapshot to compare against: a failed rewrite must leave the file byte for byte as it
        // was.
        String before = FileUtils.readFileToString(policy, StandardCharsets.UTF_8);

        new AdminPolicyManager(app).saveChanges();

        assertEquals(before, FileUtils.readFileToString(policy, StandardCharsets.UTF_8));
    }

    @Test
    public void policyAuditSwitchIsReadAndAMissingAttributeRefusesThePolicy() throws Exception {
        Fixtures.installPolicy("policy.xml", "<audit enabled=\"True\">", "<audit enabled=\"False\">");
        // The enabled attribute alone decides the audit switch.
        assertFalse(new PolicyXmlHandler(app).isAuditEnabled());

        // Without the enabled attribute, the constructor refuses the whole policy by throwing.
        Fixtures.installPolicy("policy.xml", "<whitelist enabled=\"False\">", "<whitelist>");
        assertThrows(Exception.class, () -> new PolicyXmlHandler(app));
    }

    @Test
    public void tamperedPolicyIsRefused() throws Exception {
        // Provisioned, then marked unprovisioned, with the EULA and licence already set before
        // setup starts.
        Fixtures.provisioned();
        Provisioner.setProvisionedState(app, Provisioner.UNPROVISIONED);
        prefs.edit().putBoolean("eula-save", true).commit();
        LicenseClient.setLicenseRegistered(app, true);
        // migratePolicyFile signed the file; now it is changed.
        File policy = new File(app.getFilesDir(), "policy.xml");
        // A one-word change after signing, so the signature no longer matches the content.
        FileUtils.writeStringToFile(policy, FileUtils.readFileToString(policy, StandardCharsets.UTF_8)
                .replace("com.example.banned", "com.example.other"), StandardCharsets.UTF_8);

        // The refusal binds MonitorService to report it: the binder the service hands out.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MonitorService.class),
                new MonitorBinder(Robolectric.buildService(MonitorService.class).get()));
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();

        // Setup finishes and starts nothing, so the refused policy is not provisioned.
        assertTrue(setup.get().isFinishing());
        assertNull(shadowOf(setup.get()).getNextStartedActivity());
    }
}
