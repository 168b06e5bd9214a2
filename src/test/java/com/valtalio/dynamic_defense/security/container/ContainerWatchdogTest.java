/*
 * The test runs the Knox container watchdog in real time. It starts MonitorService on a device
 * provisioned for a container, with a policy whose container blacklist is on while the device's is
 * off. It then waits until the watchdog has created the container, applied the container policy
 * and relaunched MainActivity. Finally it checks that container's camera, blacklist and firewall,
 * and that the lock flag is set in preferences. The audit log singleton is reset first so it uses
 * this test's files.
 */
package com.valtalio.dynamic_defense.security.container;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.security.AuditLogManager;
import com.valtalio.dynamic_defense.security.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Knox container watchdog (job 14) as MonitorService starts it on a provisioned device. */
@RunWith(RobolectricTestRunner.class)
public class ContainerWatchdogTest {
    private final Context ctx = Fixtures.context();

    @Test
    public void createsTheContainerAppliesItsPolicyAndRelaunchesMainActivity() throws Exception {
        AuditLogManager.reset();
        Fixtures.containerProvisioned(); // container licence state set by the test, see there
        // The container's blacklist is on while the device's is off.
        Fixtures.installPolicy("policy_container_vpn.xml", "<blacklist enabled=\"True\"><app>com.example.banned",
                "<blacklist enabled=\"False\"><app>com.example.banned");
        // No container exists yet, so the one found later was made by the watchdog.
        assertEquals(Collections.emptyList(), KnoxContainerManager.getContainers());

        Robolectric.buildService(MonitorService.class, new Intent(ctx, MonitorService.class))
                .create().startCommand(0, 1);

        // The watchdog sleeps for real: ~20 s after the creation, then 10 s, the policy, 30 s.
        Intent relaunch = awaitStarted(MainActivity.class, 90000);
        assertNotNull("MainActivity not relaunched", relaunch);
        // The relaunch comes from outside an activity, where Android needs FLAG_ACTIVITY_NEW_TASK
        // to start one.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Exactly one container, so the watchdog did not create a second one.
        assertEquals(1, KnoxContainerManager.getContainers().size());
        KnoxContainerManager container = EnterpriseKnoxManager.getInstance()
                .getKnoxContainerManager(ctx, KnoxContainerManager.getContainers().get(0));
        assertFalse(container.getMiscPolicy().isCameraEnabled(false));
        assertEquals(Arrays.asList("com.example.containerbanned"),
                container.getApplicationPolicy().getAppPackageNamesAllBlackLists().get(0).entries);
        assertEquals("[172.16.0.0-172.31.255.255:*;*]",
                container.getFirewallPolicy().getIptablesAllowRules().toString());
        // The watchdog records that it locked the container.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("knox-locked", false));
    }

    /** Waits for an activity of the given class started from the application, idling the main looper. */
    private Intent awaitStarted(Class<?> screen, long timeoutMs) throws InterruptedException {
        // Checks every 200 ms until the deadline. Each round idles the main looper so any
        // startActivity the service posted has run, then takes the next started activity; a
        // non-matching one is consumed and not seen again.
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
            Thread.sleep(200);
        }
        // Null on timeout lets the caller fail with its own message.
        return null;
    }
}
