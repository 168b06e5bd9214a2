/*
 * Checks that the Monitor screen's export button is shown only in admin mode and that it writes
 * the audit log out to external storage. An entry is written through AuditLogManager, then the
 * screen is built once without and once with the Admin-Priv preference. A second activity is built
 * after the flag is set, rather than reusing the first. After the click, the exported file holds
 * the entry followed by a newline, and the internal audit_log-1.txt file is absent.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.security.AuditLogManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Monitor screen's Export Logs, in admin mode. */
@RunWith(RobolectricTestRunner.class)
public class MonitorScreenTest {
    private final Context ctx = Fixtures.context();

    @Test
    public void exportLogsInAdminModeWritesTheAuditFiles() throws Exception {
        Fixtures.provisioned();
        // The entry is written before any screen exists, so the export has exactly one known line
        // to produce.
        AuditLogManager.getInstance(ctx).writeEntry("12-15 09:00 AM Device Fault: Picture Captured");

        MonitorActivity screen = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        // Without Admin-Priv the button stays in the layout but is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.act_monitor_button_export).getVisibility());

        // Admin mode, as the admin password gate leaves it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("Admin-Priv", true).commit();
        // A new activity is built so that its setup runs with the admin flag already committed.
        screen = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        View export = screen.findViewById(R.id.act_monitor_button_export);
        // isShown also needs every ancestor to be visible, so this checks the button is on a
        // visible screen, not only flagged visible.
        assertTrue(export.isShown() && export.isEnabled());
        export.performClick();

        assertEquals("Export audit logs successful.", ShadowToast.getTextOfLatestToast());
        File exported = new File(Environment.getExternalStorageDirectory(), "Valtalio/AuditLog-1.txt");
        assertEquals("12-15 09:00 AM Device Fault: Picture Captured\n",
                FileUtils.readFileToString(exported, StandardCharsets.UTF_8));
        // After export the internal file is gone, so the entry exists only in the exported copy.
        assertFalse(new File(ctx.getFilesDir(), "audit_log-1.txt").exists());
    }
}
