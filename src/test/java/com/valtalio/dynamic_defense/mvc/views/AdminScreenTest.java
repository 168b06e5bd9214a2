/*
 * Tests the Administration screen reached from the Monitor screen of a locally provisioned device.
 * Setup provisions the device, stores the policy's admin password hashes, and starts from the
 * launcher on the Monitor screen. enterAdmin goes through the password dialog and builds the
 * AdminActivity that the Monitor screen started. Admin mode is the AdminPrivileges flag: entering
 * sets it, and leaving it by saving, trusting, exiting or changing the password clears it and
 * finishes the screen. Device and Container screen pages are reached with the PolicyScreensTest
 * helpers, so edits made there become unsaved admin lists until Enable applies them.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.admin.AdminPrivileges;
import com.valtalio.dynamic_defense.admin.PasswordVault;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.MonitorService;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.Blacklist;
import com.valtalio.dynamic_defense.util.AppGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Administration screen, its password gate and the admin-mode edits of the Device screen, from
 * the Monitor screen of a provisioned device.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminScreenTest {
    private Context context;
    private SharedPreferences prefs;
    private Activity monitor;

    @Before
    public void startProvisioned() throws Exception {
        Fixtures.provisioned();
        context = Fixtures.context();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Local provisioning stores the policy's admin password hash, as Provisioner does.
        PolicyXmlHandler policy = new PolicyXmlHandler(context);
        // Without stored hashes the password dialog would have nothing to check the entry against.
        new PasswordVault(context).storeHashes(policy.getSalt(), policy.getHash());
        monitor = Fixtures.startFromLauncher();
    }

    @Test
    public void adminPasswordGateRefusesAWrongPasswordAndOpensAdminModeForTheRightOne() {
        shadowOf(monitor).clickMenuItem(R.id.action_administration);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertEquals("Enter your Admin Password:", ((TextView) gate.findViewById(R.id.title)).getText().toString());
        EditText password = gate.findViewById(R.id.input_text);

        password.setText("admin#2026");
        gate.findViewById(R.id.accept_button).performClick();
        assertEquals("Incorrect Admin Password", ShadowToast.getTextOfLatestToast());
        // A wrong password clears the field, leaves the flag false and starts no screen, so the
        // same dialog takes the next try.
        assertEquals("", password.getText().toString());
        assertFalse(AdminPrivileges.isAdminPrivileged(context));
        assertNull(shadowOf(monitor).getNextStartedActivity());

        password.setText(Fixtures.ADMIN_PASSWORD);
        gate.findViewById(R.id.accept_button).performClick();
        // The right password closes the dialog, sets the flag and starts AdminActivity, which
        // startedBy takes from the Monitor screen.
        assertFalse(gate.isShowing());
        assertTrue(AdminPrivileges.isAdminPrivileged(context));
        AdminActivity admin = Fixtures.startedBy(monitor, AdminActivity.class).setup().get();
        assertTrue(admin.findViewById(R.id.act_admin_button_enable).isEnabled());
    }

    @Test
    public void blacklistEntryAddedInAdminModeAndSavedIsBlockedInKnox() throws Exception {
        // Local provisioning leaves the policy's blacklist applied and its flag set.
        assertTrue(Blacklist.setDeviceBlacklistEnabled(context));
        AdminActivity admin = enterAdmin();
        ActivityController<DeviceActivity> device =
                Fixtures.openFromMenu(admin, R.id.action_device_policy, DeviceActivity.class).setup();
        // Page 1 of the Device screen is the blacklist.
        View blacklist = PolicyScreensTest.page(device.get(), 1);
        EditText input = blacklist.findViewById(R.id.whitelist_add_text);

        // "nodot" is refused and not added: afterwards the list holds only the policy's entry and
        // the valid new one.
        input.setText("nodot");
        blacklist.findViewById(R.id.whitelist_add_but).performClick();
        assertEquals("Invalid Package Name", ShadowToast.getTextOfLatestToast());
        input.setText("com.example.newapp");
        blacklist.findViewById(R.id.whitelist_add_but).performClick();
        assertEquals(Arrays.asList("com.example.banned", "com.example.newapp"),
                PolicyScreensTest.texts(blacklist.findViewById(R.id.fragment_listview)));
        // Pausing and stopping the screen stores its edits as unsaved admin lists, which the
        // Enable button then applies.
        device.pause().stop();

        // Enable and its confirmation start ProvisionTask with the edited lists.
        admin.findViewById(R.id.act_admin_button_enable).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_button).performClick();
        // ProvisionTask runs on its own thread and opens the Monitor screen when done.
        Fixtures.waitFor(90_000, () -> shadowOf(admin).peekNextStartedActivity() != null);
        Fixtures.startedBy(admin, MonitorActivity.class);
        // The first blacklist in the enterprise policy now holds both entries.
        assertEquals(Arrays.asList("com.example.banned", "com.example.newapp"), new EnterpriseDeviceManager(context)
                .getApplicationPolicy().getAppPackageNamesAllBlackLists().get(0).entries);
        // The lists left alone keep their policy values, the SSID restriction among them.
        PolicyXmlHandler saved = new PolicyXmlHandler(context);
        assertTrue(saved.getWifiRestRules().isEnabled());
        assertEquals(Arrays.asList("10.0.0.0/8", "192.0.2.10"), saved.getFirewallRules().getEntries());
        // Saving leaves admin mode.
        assertFalse(AdminPrivileges.isAdminPrivileged(context));
    }

    @Test
    public void outOfRangePasswordValueShowsItsErrorIconAndIsNotSaved() {
        AdminActivity admin = enterAdmin();
        ActivityController<DeviceActivity> device =
                Fixtures.openFromMenu(admin, R.id.action_device_policy, DeviceActivity.class).setup();
        // Page 6 is password management.
        View pwMgmt = PolicyScreensTest.page(device.get(), 6);

        ((EditText) pwMgmt.findViewById(R.id.pw_mgmt_history)).setText("6");
        assertEquals(View.VISIBLE, pwMgmt.findViewById(R.id.pw_mgmt_history_err_icon).getVisibility());
        assertEquals(View.INVISIBLE, pwMgmt.findViewById(R.id.pw_mgmt_lifetime_err_icon).getVisibility());
        device.pause();
        // Pausing with an out-of-range value stores no password management values.
        assertNull(new AdminPolicyManager(context).getPwMgmtValues());
    }

    @Test
    public void auditSizeAndCountOutsideTheirRangesAreRefused() {
        AdminActivity admin = enterAdmin();
        TextView size = admin.findViewById(R.id.act_admin_input_logsize);
        TextView count = admin.findViewById(R.id.act_admin_input_logcount);
        String shownCount = count.getText().toString();

        // 2000 is over the 1024 limit, so the size is refused and nothing is written; 512 is
        // accepted, shown and stored.
        setAuditValue(admin, R.id.act_admin_button_logsize, "2000");
        assertEquals("Invalid File Size Value (must be between 256 & 1024)", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("ADMIN_AUDIT_SIZE"));
        setAuditValue(admin, R.id.act_admin_button_logsize, "512");
        assertEquals("512", size.getText().toString());
        assertEquals(512, prefs.getInt("ADMIN_AUDIT_SIZE", 0));

        // 11 is over the limit of 10, so the shown count stays as it was.
        setAuditValue(admin, R.id.act_admin_button_logcount, "11");
        assertEquals("Invalid File Limit Value (must be between 1 & 10)", ShadowToast.getTextOfLatestToast());
        assertEquals(shownCount, count.getText().toString());
        setAuditValue(admin, R.id.act_admin_button_logcount, "3");
        assertEquals(3, prefs.getInt("ADMIN_AUDIT_LIMIT", 0));
        // A valid value closes the input dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adminScreenWithoutPrivilegesShowsTheDisabledLayout() {
        // As after a revoke: the screen is shown again while Admin-Priv is false.
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        assertNull(admin.findViewById(R.id.act_admin_button_enable));
        assertEquals(MonitorService.class.getName(),
                shadowOf(admin).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void adminButtonsChangeTheirState() {
        // Trust device, then clear the fault history.
        prefs.edit().putString("MonitorActivity.FaultHistory", "Root Detected\n")
                .putBoolean("StateMonitor.FaultHealthStatus", false)
                .putBoolean("SecurityManager.HealthStatus", false).commit();
        AdminActivity admin = enterAdmin();
        // The system runs the monitor service that the Administration screen starts.
        Intent service = shadowOf(admin).getNextStartedService();
        assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is created and
        // started here.
        Robolectric.buildService(MonitorService.class, service).create().startCommand(0, 1);
        // Trust takes two confirmations; it clears the fault history and sets both health flags
        // back to true.
        admin.findViewById(R.id.act_admin_button_trust).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        assertEquals("", prefs.getString("MonitorActivity.FaultHistory", null));
        assertTrue(prefs.getBoolean("StateMonitor.FaultHealthStatus", false));
        assertTrue(prefs.getBoolean("SecurityManager.HealthStatus", false));
        assertLeftAdminMode(admin);

        // Exit admin mode drops the unsaved admin edits.
        admin = enterAdmin();
        // Creates an unsaved admin blacklist that exiting admin mode must delete.
        new AdminPolicyManager(context).writeEmptyList("blacklist.cfg", false);
        admin.findViewById(R.id.act_admin_button_disable).performClick();
        assertNull(new AdminPolicyManager(context).getPolicyList("blacklist.cfg", false));
        assertLeftAdminMode(admin);

        // Change the admin password.
        admin = enterAdmin();
        admin.findViewById(R.id.act_admin_button_change_pass).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.password)).setText("New#Pass2027");
        ((EditText) change.findViewById(R.id.match_password)).setText("New#Pass2027");
        // Both fields match, so the password changes: the new one is accepted and the old one
        // refused.
        change.findViewById(R.id.ok_button).performClick();
        assertTrue(new PasswordVault(context).confirmPassword("New#Pass2027"));
        assertFalse(new PasswordVault(context).confirmPassword(Fixtures.ADMIN_PASSWORD));
        assertLeftAdminMode(admin);

        // Force heartbeat: only under remote provisioning; it sends the heartbeat event.
        AppGlobals.setRemoteProvision(context);
        admin = enterAdmin("New#Pass2027");
        admin.findViewById(R.id.act_admin_forceheartbeat).performClick();
        assertTrue(shadowOf((Application) context).getBroadcastIntents().stream()
                .anyMatch(sent -> "GCM_EVENT".equals(sent.getAction())));
        assertEquals("Heartbeat sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installContainerWithoutTheContainerLicenceIsRefused() throws Exception {
        // The installed policy enables the container, but the container licence has not been
        // granted.
        Fixtures.installPolicy("policy_container_vpn.xml"); // its container is enabled; no licence granted
        AdminActivity admin = enterAdmin();
        Button install = admin.findViewById(R.id.act_admin_button_container);
        assertEquals("Install Container", install.getText().toString());
        install.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_button).performClick();

        // The container licence is requested and refused; the container watchdog started here asks
        // Knox for the container, Knox refuses it, and the licence is requested (and refused) again.
        assertTrue(Fixtures.waitFor(() -> licenceRequests() == 2));
        assertEquals("Knox Container Failed to Register", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), KnoxContainerManager.getContainers());
        // Without this the watchdog would keep retrying.
        ContainerUtils.disableContainer(context); // ends the watchdog's retries
    }

    @Test
    public void policyScreensInAdminModeShowAPolicyThatIsOffOrUnreadableAsDisabled() throws Exception {
        List<String> disabled = Collections.singletonList("This policy is disabled.");
        // Replaces the top-level enabled value of the policy with False before installing it.
        Fixtures.installPolicy("policy.xml", "<policy enabled=\"True\">", "<policy enabled=\"False\">");
        AdminActivity admin = enterAdmin();
        ActivityController<DeviceActivity> device =
                Fixtures.openFromMenu(admin, R.id.action_device_policy, DeviceActivity.class).setup();
        assertEquals(disabled, PolicyScreensTest.texts(PolicyScreensTest.page(device.get(), 0)));
        device.pause();

        // A policy that cannot be read (its stored signature is gone), with a container (behind its licence).
        Fixtures.containerProvisioned();
        ContainerUtils.createContainer(context);
        // Removing the stored signature makes the policy unreadable, so pages 0, 5 and 6 and the
        // container page all show it as disabled.
        prefs.edit().remove("PolicySecurity.PolicySignature").commit();
        device = Fixtures.openFromMenu(admin, R.id.action_device_policy, DeviceActivity.class).setup();
        for (int page : new int[] {0, 5, 6}) {
            assertEquals(disabled, PolicyScreensTest.texts(PolicyScreensTest.page(device.get(), page)));
        }
        device.pause();
        ActivityController<ContainerActivity> box =
                Fixtures.openFromMenu(admin, R.id.action_container_policy, ContainerActivity.class).setup();
        assertEquals(disabled, PolicyScreensTest.texts(PolicyScreensTest.page(box.get(), 0)));
        box.pause();
    }

    /**
     * Counts every licence status broadcast the application has sent so far, not only those after
     * a given step.
     */
    private long licenceRequests() {
        return shadowOf((Application) context).getBroadcastIntents().stream()
                .filter(sent -> "edm.intent.action.knox_license.status".equals(sent.getAction())).count();
    }

    private AdminActivity enterAdmin() {
        return enterAdmin(Fixtures.ADMIN_PASSWORD);
    }

    /** Administration from the Monitor screen's menu, through the admin password. */
    private AdminActivity enterAdmin(String password) {
        shadowOf(monitor).clickMenuItem(R.id.action_administration);
        Dialog gate = ShadowDialog.getLatestDialog();
        ((EditText) gate.findViewById(R.id.input_text)).setText(password);
        gate.findViewById(R.id.accept_button).performClick();
        // startedBy takes the activity the Monitor screen started after the password was accepted.
        return Fixtures.startedBy(monitor, AdminActivity.class).setup().get();
    }

    /**
     * Leaving admin mode both clears the flag and finishes the Administration screen.
     */
    private void assertLeftAdminMode(AdminActivity admin) {
        assertFalse(AdminPrivileges.isAdminPrivileged(context));
        assertTrue(admin.isFinishing());
    }

    /**
     * Log size and log count use the same input dialog, opened by the given button.
     */
    private static void setAuditValue(AdminActivity admin, int button, String value) {
        admin.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_text)).setText(value);
        dialog.findViewById(R.id.accept_button).performClick();
    }
}
