/*
 * Robolectric test that checks the package's launch intent names MainActivity, builds MainActivity
 * with that intent through setup() and asserts that the three start buttons are shown. isShown
 * requires a view and all its ancestors to be visible and attached to a window, so a button hidden
 * by its layout fails the test.
 */
package com.valtalio.dynamic_defense;

import android.app.Activity;
import android.content.Intent;

import com.valtalio.dynamic_defense.mvc.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the launcher's intent opens MainActivity with its provisioning choices. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentShowsTheProvisioningChoices() {
        Intent intent = Fixtures.context().getPackageManager()
                .getLaunchIntentForPackage(Fixtures.context().getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Each id must exist in the launched layout; findViewById would return null and the call
        // would throw otherwise.
        assertTrue(main.findViewById(R.id.act_main_button_local).isShown());
        assertTrue(main.findViewById(R.id.act_main_button_remote).isShown());
        assertTrue(main.findViewById(R.id.button_pre_reg_device).isShown());
    }
}
