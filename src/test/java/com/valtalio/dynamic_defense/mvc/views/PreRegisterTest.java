/*
 * Walks MainActivity's pre-register button through its stored phases. The phase lives under one
 * key in the default shared preferences, and each test reads it after driving the activity.
 * Without a stored Knox key the button stops at phase 0 with a toast. With a key, it starts the
 * device admin prompt at phase 3. A pause and resume of the same ActivityController then moves it
 * to phase 4 after the licence is refused. A licence broadcast with error code 0 then leads to a
 * reopened MainActivity, whose setup ends the sequence at phase 0.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.util.AppGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: MainActivity's pre-register button and its phases. */
@RunWith(RobolectricTestRunner.class)
public class PreRegisterTest {
    /**
     * The preference key that holds the current pre-provisioning phase as an int.
     */
    private static final String PHASE = "MainActivity.PreProvisioningPhase";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Fixtures.context() is cast so the application's shadow can be reached later.
        app = (Application) Fixtures.context();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void withoutAKnoxKeyPreRegisterStopsAtPhaseZero() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The key fetch goes to home.licensing.example, which cannot be reached here.
        main.findViewById(R.id.button_pre_reg_device).performClick();

        assertEquals("Failed to contact license server for Knox key. Please check your connection.",
                ShadowToast.getTextOfLatestToast());
        // Read with default -1 so a key that was never written fails, since phase 0 must be stored
        // explicitly.
        assertEquals(0, prefs.getInt(PHASE, -1));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withAKnoxKeyPreRegisterPassesTheAdminAndWifiPhases() {
        // The key the licensing host would hand out (behind the licence check).
        AppGlobals.saveKnoxLicense(app, "KNOX-PREMIUM-LICENSE-KEY");
        // The controller is kept so the lifecycle can be driven again once the admin is active.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        main.findViewById(R.id.button_pre_reg_device).performClick();
        // ACTION_ADD_DEVICE_ADMIN is the system prompt asking the user to activate the device
        // admin.
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
                shadowOf(main).getNextStartedActivity().getAction());
        // Phase 3 is already stored when the prompt is launched, before the user answers.
        assertEquals(3, prefs.getInt(PHASE, 0));

        // The user accepts the prompt. The Wi-Fi restriction needs Knox premium, so the licence is
        // requested; the Knox stand-in refuses, which during pre-provisioning reopens MainActivity.
        Fixtures.activateDeviceAdmin();
        // Pausing and resuming stands for the return from the admin prompt, which lets the
        // activity continue to the next phase.
        controller.pause().resume();
        assertTrue(main.isFinishing());
        // Runs the work queued on the main looper so the refusal's toast has been shown before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Knox Premium Failed to Register", ShadowToast.getTextOfLatestToast());
        assertEquals(4, prefs.getInt(PHASE, 0));

        // A granted licence (error code 0) comes only from this test's own broadcast; the
        // MainActivity it opens finishes the sequence. (Here the stand-in's refusal came first;
        // the screen it reopened is not run.)
        app.sendBroadcast(new Intent("edm.intent.action.license.status")
                .putExtra("edm.intent.extra.license.errorcode", 0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reopened = null;
        // Drains every start queued on the application, keeping only the last, which is the
        // MainActivity the granted broadcast opened.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            reopened = next;
        }
        // Built from that intent, so its extras reach the activity that finishes the sequence.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, reopened).setup().get();

        assertEquals("Pre-provisioning successful.", ShadowToast.getTextOfLatestToast());
        // After success the pre-register button is disabled and the phase goes back to 0.
        assertFalse(again.findViewById(R.id.button_pre_reg_device).isEnabled());
        assertEquals(0, prefs.getInt(PHASE, -1));
    }
}
