/*
 * Checks the native root check in two ways. First it clicks MainActivity's local button, where on
 * the test host the check passes, SetupActivity is started and local provisioning is recorded.
 * Then it calls the rootCheck library directly through JNA, creating su-like files in a temporary
 * folder and checking how the returned code changes, before clicking the local button again. JNA
 * also loads the C library so the process working directory can be moved into that folder. A
 * finally block moves it back, so later tests in the same JVM are not run from a deleted folder.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Intent;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.security.RootCheckLibrary;
import com.valtalio.dynamic_defense.util.AppGlobals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's device check (the native root check) before a local provisioning. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {
    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so the files made
     * below never outlive the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The C library's chdir: the root check also looks in the relative assets/ folders. */
    public interface LibC extends Library {
        /**
         * JNA binds this method to the native function of the same name; it returns 0 on success,
         * which the test asserts.
         */
        int chdir(String path);
    }

    /**
     * Each call builds and sets up a new activity, so nothing from an earlier click carries over
     * into the next check.
     */
    private static MainActivity clickLocal() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.act_main_button_local).performClick();
        return main;
    }

    @Test
    public void localButtonPassesTheDeviceCheckOnThisHost() {
        // getNextStartedActivity returns the oldest queued start and removes it from the queue.
        Intent next = shadowOf(clickLocal()).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppGlobals.isLocalProvision(org.robolectric.RuntimeEnvironment.getApplication()));
    }

    @Test
    public void suBinariesMakeTheDeviceUnsafe() throws Exception {
        RootCheckLibrary check = Native.load("rootCheck", RootCheckLibrary.class);
        LibC libc = Native.load("c", LibC.class);
        // Baseline: with none of the files present, the check returns 0 from the host's own
        // working directory.
        assertEquals(0, check.check_not_rooted());
        // Only native code sees this change; Java's relative File paths keep resolving against
        // user.dir, which is why the files below are built from dir.getRoot().
        assertEquals(0, libc.chdir(dir.getRoot().getPath()));
        try {
            // newFolder with two names creates the nested folders assets/armeabi under the
            // temporary root.
            new File(dir.newFolder("assets", "armeabi"), "daemonsu").createNewFile();
            assertEquals(1, check.check_not_rooted()); // only a helper: caution
            new File(dir.getRoot(), "assets/su").createNewFile();
            // The exact codes 1 and 257 are asserted, so any change in what the native check
            // returns for these files breaks this test.
            assertEquals(257, check.check_not_rooted()); // su: rooted

            MainActivity main = clickLocal();
            // With su present, the click starts no activity and a toast is shown instead.
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals("Device is not safe to provision.", ShadowToast.getTextOfLatestToast());
        } finally {
            // This runs even when an assertion fails, so the working directory never stays inside
            // the folder that TemporaryFolder deletes.
            libc.chdir(System.getProperty("user.dir"));
        }
    }
}
