/*
 * Checks the user-mode policy screens, About and the VPN re-authentication alert, each reached
 * from a provisioned monitor screen. The @Before method provisions the device and starts the
 * monitor screen; open() starts each screen from that screen's menu and runs the main looper.
 * page() swipes the ViewPager and finds the page's fragment by the tag FragmentPagerAdapter gives
 * it. texts() flattens any view, including every row of a ListView, into the strings it shows.
 * idle(), page() and texts() are package-visible statics, also used by ContainerScreenTest.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;
import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Device and Container policy screens in user mode, About and the VPN re-authentication
 * alert, each reached as the user reaches it on a provisioned device.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyScreensTest {
    /**
     * Set before every test, so each screen is opened from the same provisioned monitor screen.
     */
    private Activity monitor;

    @Before
    public void startProvisioned() throws Exception {
        Fixtures.provisioned();
        monitor = Fixtures.startFromLauncher();
    }

    @Test
    public void deviceScreenShowsThePolicyOnSevenTabsKeptInStepWithThePager() {
        DeviceActivity device = open(R.id.action_device_policy, DeviceActivity.class);
        ActionBar bar = device.getActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(bar.getTabAt(i).getText().toString());
        }
        // The seven labels in order; page indexes used below follow this order.
        assertEquals(Arrays.asList("Device", "Blacklist", "Whitelist", "Firewall", "Applications", "SSIDs",
                "PW Mgmt"), tabs);

        assertEquals(Arrays.asList("Audio Recording ON", "Bluetooth ON", "Camera OFF", "GPS ON",
                "Unknown Sources OFF", "USB Debugging OFF", "WiFi ON", "Verbose Alerts OFF"), texts(page(device, 0)));
        assertEquals(Arrays.asList("com.example.banned"), texts(page(device, 1)));
        // When the policy disables a list, the Whitelist page shows this single text instead of
        // rows.
        assertEquals(Arrays.asList("This policy is disabled."), texts(page(device, 2)));
        assertEquals(Arrays.asList("10.0.0.0/8", "192.0.2.10"), texts(page(device, 3)));
        // An application row joins the package name and its mode in one string.
        assertEquals(Arrays.asList("com.example.required Protected", "com.example.alwaysrunning Always Running"),
                texts(page(device, 4)));
        assertEquals(Arrays.asList("OfficeWiFi", "Lab & Guests"), texts(page(device, 5)));
        // The password page alternates labels and values, so indexes 1, 3, 5 and 7 hold the four
        // values; the labels themselves are not compared.
        List<String> pwMgmt = texts(page(device, 6));
        assertEquals(Arrays.asList("90", "3", "10", "5"),
                Arrays.asList(pwMgmt.get(1), pwMgmt.get(3), pwMgmt.get(5), pwMgmt.get(7)));

        // page() swipes the pager: the action bar tab follows it; a tab click moves the pager back.
        assertEquals(6, bar.getSelectedNavigationIndex());
        // Selecting a tab moves the pager only once the main looper runs, hence the idle before
        // the pager's position is read.
        bar.getTabAt(2).select();
        idle();
        assertEquals(2, ((ViewPager) device.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void tappingAListRowInUserModeDoesNothing() {
        DeviceActivity device = open(R.id.action_device_policy, DeviceActivity.class);
        // Positions 1, 3 and 5 are Blacklist, Firewall and SSIDs, all pages that hold a
        // fragment_listview.
        for (int position : new int[] {1, 3, 5}) {
            ListView list = page(device, position).findViewById(R.id.fragment_listview);
            // performItemClick returns false when no item click listener is set, so false means a
            // tap in user mode reaches no handler.
            assertFalse(list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0));
        }
    }

    @Test
    public void containerVpnTabCreatesAProfileWithUserAuthenticationAndShowsItsStatus() throws Exception {
        // The container and its VPN lie behind the Knox container licence, which always refuses
        // here: the test sets what a granted licence leaves (in Knox and Knox-Container-Activated, a policy
        // with the container enabled and a container key, the container created in Knox) and the
        // flag local provisioning writes for a container policy (knox-container-exists).
        Fixtures.installPolicy("policy_container_vpn.xml");
        // commit() writes synchronously, so the flag is stored before the container calls and the
        // screen read it.
        PreferenceManager.getDefaultSharedPreferences(Fixtures.context()).edit()
                .putBoolean("Knox-Container-Activated", true).commit();
        KnoxEnterpriseLicenseManager.grantForTest();
        // The container is enabled and then created, in the order the test's comment lists for a
        // granted licence.
        ContainerUtils.enableContainer(Fixtures.context());
        ContainerUtils.createContainer(Fixtures.context());

        ContainerActivity container = open(R.id.action_container_policy, ContainerActivity.class);
        View vpn = page(container, 4);
        // The action bar follows the pager's swipe to the VPN page at index 4.
        assertEquals(4, container.getActionBar().getSelectedNavigationIndex());
        assertEquals("User authentication required.", text(vpn, R.id.user_auth_status));
        vpn.findViewById(R.id.authenticate).performClick();

        // Clicking authenticate shows the credentials prompt, which is the most recently shown
        // AlertDialog.
        AlertDialog credentials = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt's custom view; the username is child 0 and the password child 1, found only
        // by position.
        ViewGroup fields = (ViewGroup) shadowOf(credentials).getView();
        ((EditText) fields.getChildAt(0)).setText("alice");
        ((EditText) fields.getChildAt(1)).setText("s3cret");
        credentials.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The profile is created after the positive button; running the looper lets that finish
        // before the status text is read.
        idle();

        assertEquals("VPN Successfully Initialized", text(vpn, R.id.creation_status));
        // The connection is looked up by the container key and profile name that
        // policy_container_vpn.xml holds.
        EnterprisePremiumVpnConnection made = EnterpriseKnoxManager.getInstance().getEnterpriseVpnPolicy()
                .getEnterprisePremiumVpnConnection("key_vpn", "CorpVPN");
        assertEquals("alice", made.username);
        assertEquals("vpn.example.com", made.host);

        // Opened again, the VPN tab lists the profile's status.
        List<String> status = texts(page(open(R.id.action_container_policy, ContainerActivity.class), 4));
        // containsAll ignores order and any other lines, and passing the list as the message
        // prints every text on failure; the double spaces are part of the labels as rendered.
        assertTrue(status.toString(), status.containsAll(Arrays.asList("VPN Type:  IPSec",
                "Connection name  CorpVPN", "Gateway:  vpn.example.com", "Username:  alice")));
    }

    @Test
    public void containerVpnCertificatePasswordsAreMasked() throws Exception {
        // As above, behind the container licence, with a VPN that authenticates by certificates.
        Fixtures.containerProvisioned();
        // The second and third arguments are the text found in the policy file and the text put in
        // its place, turning user authentication off and the auth type to certificates.
        Fixtures.installPolicy("policy_container_vpn.xml", "<user_auth>true</user_auth><auth_type>Pre-shared Keys",
                "<user_auth>false</user_auth><auth_type>Certificates");
        ContainerUtils.createContainer(Fixtures.context());

        page(open(R.id.action_container_policy, ContainerActivity.class), 4).findViewById(R.id.authenticate).performClick();
        AlertDialog passwords = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup fields = (ViewGroup) shadowOf(passwords).getView();
        // The first two fields must both be masked; each field's hint is the failure message, so a
        // failure names the field.
        for (int i = 0; i < 2; i++) {
            EditText field = (EditText) fields.getChildAt(i);
            assertTrue(field.getHint().toString(), field.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    @Test
    public void deviceScreenOpenedForVpnReauthenticationShowsApplications() {
        Intent reauth = new Intent(Fixtures.context(), DeviceActivity.class).putExtra("VPN_REAUTH", true);
        // The screen is built straight from an intent carrying VPN_REAUTH, without going through
        // the menu.
        DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class, reauth).setup().get();
        idle();
        // The tab label is read at the pager's current index, so the test holds whatever index the
        // Applications page has.
        int shown = ((ViewPager) device.findViewById(R.id.pager)).getCurrentItem();
        assertEquals("Applications", device.getActionBar().getTabAt(shown).getText().toString());
    }

    @Test
    public void containerVpnTabReportsAMissingVpnClient() throws Exception {
        // Behind the container licence, as above; the policy's SSL VPN names the Juniper client,
        // which the container lacks.
        Fixtures.containerProvisioned();
        // The IPSec type in the policy file is replaced by an SSL type with a named vendor, a
        // client the container does not have.
        Fixtures.installPolicy("policy_container_vpn.xml", "<type>IPSec</type>", "<type>SSL</type><vendor>Juniper</vendor>");
        ContainerUtils.createContainer(Fixtures.context());

        View vpn = page(open(R.id.action_container_policy, ContainerActivity.class), 4);
        // The screen reports this through creation_status when the VPN page is shown, with no
        // button clicked.
        assertEquals("Missing client error", text(vpn, R.id.creation_status));
    }

    @Test
    public void aboutShowsTheAppsVersion() {
        AboutActivity about = open(R.id.action_about, AboutActivity.class);
        // AboutActivity is not a pager screen, so the version text is found from the window's
        // decor view.
        assertEquals("Version 1.0", text(about.getWindow().getDecorView(), R.id.about_version));
    }

    @Test
    public void vpnReauthenticationAlertOpensTheContainerScreen() {
        // The ReauthRequired extra selects the re-authentication dialog; without any extras the
        // activity only finishes.
        Intent alert = new Intent(Fixtures.context(), AsyncAlertDialogActivity.class).putExtra("ReauthRequired", true);
        AsyncAlertDialogActivity activity = Robolectric.buildActivity(AsyncAlertDialogActivity.class, alert).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("VPN Re-authentication required.", text(dialog.getWindow().getDecorView(), R.id.title));
        TextView now = dialog.findViewById(R.id.accept_button);
        assertEquals("Do that now", now.getText().toString());

        // The click starts ContainerActivity with VPN_REAUTH set, dismisses the dialog and
        // finishes the activity.
        now.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("VPN_REAUTH", false));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alertStartedWithoutExtrasOnlyFinishes() {
        Intent alert = new Intent(Fixtures.context(), AsyncAlertDialogActivity.class);
        // With no extras there is nothing to show, so the activity is finishing right after setup.
        assertTrue(Robolectric.buildActivity(AsyncAlertDialogActivity.class, alert).setup().get().isFinishing());
    }

    /**
     * Runs every task queued on the main looper now; screens that post work need this before their
     * views are read.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts a screen from the monitor's menu, sets it up and runs the looper, so posted work has
     * run when the activity is returned.
     */
    private <T extends Activity> T open(int itemId, Class<T> screen) {
        T activity = Fixtures.openFromMenu(monitor, itemId, screen).setup().get();
        idle();
        return activity;
    }

    /**
     * Throws NullPointerException if the id is absent and ClassCastException if the view is not a
     * TextView, which fails the test clearly either way.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Swipes the pager to a page and returns that page's view. */
    static View page(FragmentActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        // The swipe is applied on the looper; without idling, the fragment for a page not yet
        // visited may not exist.
        idle();
        // FragmentPagerAdapter tags each fragment "android:switcher:" plus the pager id and the
        // item id, which equals the position unless getItemId is overridden.
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        // Returns null if the fragment has no view yet, which makes later calls on the page fail.
        return fragment.getView();
    }

    /** The texts a view shows: its text views, and each list row (joined) as its adapter renders it. */
    static List<String> texts(View view) {
        // Output order is depth-first layout order, so tests can compare whole lists with fixed
        // positions.
        List<String> out = new ArrayList<>();
        // ListView is tested before ViewGroup because it is one; its children are only the
        // laid-out rows, so the adapter is used to reach every row.
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            // With no adapter set, the list adds nothing rather than failing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each row is flattened by the same method and its texts joined with a space, such
                // as "com.example.required" and "Protected" giving "com.example.required
                // Protected".
                out.add(String.join(" ", texts(adapter.getView(i, null, (ViewGroup) view))));
            }
        } else if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews too, so their labels are collected as well.
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Other views, such as ImageViews, add nothing; only group children are searched.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
