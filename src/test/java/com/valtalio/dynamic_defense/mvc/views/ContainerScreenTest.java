/*
 * Drives the container policy screen end to end under Robolectric, as a user reaches it. The test
 * first builds the container state through Fixtures, ContainerUtils and KnoxContainerHelper, and
 * only then starts the monitor screen, so its options menu is built against that state. It then
 * opens ContainerActivity from the menu item and reads the action bar tabs. Through
 * PolicyScreensTest's shared page and texts helpers it reads the rendered views of single pager
 * pages, checking the values shown and that the admin-only widgets are absent.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.devicepolicy.KnoxContainerHelper;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.valtalio.dynamic_defense.mvc.views.PolicyScreensTest.page;
import static com.valtalio.dynamic_defense.mvc.views.PolicyScreensTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The container policy screen (job 7) in user mode, opened from the Monitor screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ContainerScreenTest {

    @Test
    public void showsTheContainerPolicyReadOnlyOnItsTabs() throws Exception {
        Fixtures.containerProvisioned(); // container licence state set by the test, see there
        // The container as the watchdog leaves it: created in Knox, its policy applied.
        ContainerUtils.createContainer(Fixtures.context());
        KnoxContainerHelper.applyContainerPolicy(Fixtures.context());

        Activity monitor = Fixtures.startFromLauncher();
        Menu menu = new RoboMenu(monitor); // the options menu as the system asks for it
        // Creating and then preparing the menu follows the order the system uses, so the
        // visibility asserted next is what is left after both callbacks have run.
        monitor.onCreateOptionsMenu(menu);
        monitor.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_container_policy).isVisible());
        ContainerActivity screen = Fixtures.openFromMenu(monitor, R.id.action_container_policy,
                ContainerActivity.class).setup().get();
        // Runs everything queued on the main looper, such as fragment transactions posted during
        // setup, so the tabs and pager pages exist before they are read.
        PolicyScreensTest.idle();
        ActionBar bar = screen.getActionBar();
        List<String> tabs = new ArrayList<>();
        // The labels are collected in tab order, so the assertion below fixes both the names and
        // their positions.
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(bar.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Container", "Whitelist", "Blacklist", "Firewall", "VPN", "Applications"), tabs);

        // Container tab: the features with their state; the device agrees, so no warning icon.
        View features = page(screen, 0);
        // texts joins each rendered row's texts with a space, so a row showing a feature name and
        // its state reads as one string, such as "Camera OFF".
        assertEquals(Arrays.asList("Camera OFF", "GPS ON"), texts(features));
        ListView rows = features.findViewById(R.id.fragment_devicelist);
        // getView is called with no view to recycle, so every row is inflated fresh from the
        // adapter, whether or not the ListView has laid it out.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // findViewById returns null when the row's layout has no such id, so this checks that
            // the switch is absent, not merely hidden.
            assertNull(row.findViewById(R.id.switch1)); // no switch for a user
            ImageView icon = row.findViewById(R.id.image1);
            // The drawable's shadow records the resource id it was created from, which lets the
            // test tell the warning drawable apart without comparing images.
            assertNotEquals(R.drawable.exclamation_sign, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // Blacklist and Firewall tabs: the container's lists, without the admin's controls.
        View blacklist = page(screen, 2);
        assertEquals(Arrays.asList("com.example.containerbanned"), texts(blacklist));
        View firewall = page(screen, 3);
        assertEquals(Arrays.asList("172.16.0.0/12"), texts(firewall));
        // Both list pages are searched for the same two button ids, so one loop checks that
        // neither shows the add or enable control.
        for (View list : new View[] {blacklist, firewall}) {
            assertNull(list.findViewById(R.id.whitelist_add_but));
            assertNull(list.findViewById(R.id.list_enable_but));
        }
    }
}
