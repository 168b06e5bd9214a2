/*
 * Runs Administration's Reset end to end and checks what it removes. The test provisions the
 * device, stores a Knox key, turns admin mode on and writes one file before ProvisioningManager
 * takes its snapshot. It then adds an app and a second file. It binds a MonitorService instance
 * through the shadow application so the uninstall step can reach it, clicks Reset and waits until
 * the activity finishes. Everything added after the snapshot must be gone, while the earlier file
 * and the Knox key remain.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.devicepolicy.AppInstaller;
import com.valtalio.dynamic_defense.security.MonitorService;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.ProvisioningManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: Administration's Reset (ResetClickListener, UninstallTask, ResetTask: ~32 s). */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    @Test
    public void resetRemovesWhatWasAddedSinceTheSnapshotAndKeepsTheKnoxKey() throws Exception {
        Context context = Fixtures.context();
        Fixtures.provisioned();
        Fixtures.installPolicyFiles();
        // The Knox key that provisioning stored (the licensing host's answer, behind the check).
        AppGlobals.saveKnoxLicense(context, "KNOX-PREMIUM-LICENSE-KEY");
        // The admin password was given (AdminPrivileges), so Administration shows its controls.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("Admin-Priv", true).commit();
        // Written before the snapshot, so Reset must leave it in place.
        File before = write(new File(Environment.getExternalStorageDirectory(), "Download/before.txt"));
        // The snapshot that ProvisionActivity takes when provisioning starts.
        ProvisioningManager.getInstance(context).populateDatabase(context);

        // Since then: an app installed and a file written.
        File apk = Fixtures.copy("corp_mail.apk", new File(context.getCacheDir(), "corp_mail.apk"));
        // The app is installed after the snapshot, so Reset must uninstall it.
        assertTrue(AppInstaller.installApp(context, apk.getPath(), false));
        // The package is also registered with Robolectric's shadow package manager, so the package
        // manager reports com.example.corpmail as installed.
        PackageInfo corpMail = new PackageInfo();
        corpMail.packageName = "com.example.corpmail";
        corpMail.applicationInfo = new ApplicationInfo();
        corpMail.applicationInfo.packageName = corpMail.packageName;
        shadowOf(context.getPackageManager()).installPackage(corpMail);
        // Written after the snapshot, so Reset must delete it.
        File after = write(new File(Environment.getExternalStorageDirectory(), "Download/after.txt"));

        // The monitor service runs (Administration starts it), so the uninstall step can bind to it.
        MonitorService monitor = Robolectric.buildService(MonitorService.class).create().get();
        // Any bindService to this component now receives the binder returned by the service
        // instance above.
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, MonitorService.class), monitor.onBind(null));

        Activity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        admin.findViewById(R.id.act_admin_button_reset).performClick();
        // Fixtures.waitFor keeps polling until the activity finishes, while the reset tasks run on
        // other threads.
        assertTrue(Fixtures.waitFor(admin::isFinishing));
        assertFalse(AppInstaller.isAppInstalled(context, "com.example.corpmail", false));
        assertFalse(after.exists());
        assertTrue(before.exists());
        // The whole app directory is removed, not only the files written by this test.
        assertFalse(new File(AppGlobals.valtalioDirectory).exists());
        assertEquals("KNOX-PREMIUM-LICENSE-KEY", AppGlobals.getKnoxLicense(context));
    }

    /**
     * Writes the file's own name as its content; FileUtils creates missing parent folders such as
     * Download.
     */
    private static File write(File file) throws Exception {
        FileUtils.writeStringToFile(file, file.getName(), "UTF-8");
        return file;
    }
}
