/*
 * Installs, on a background thread, every APK named in the policy's app rules that is not already
 * present on the device, and reports progress through the default preferences. For each rule entry
 * it reads the archive's package name from the applications directory. A package that is already
 * installed counts as a success; otherwise an InstalledFile is passed to ApkInstaller.installApk
 * with the container flag off. When the loop ends, both the device and container done flags are
 * set, and those are the flags that ApkInstaller.areAppsInstalled checks; any exception instead
 * marks a provisioning error.
 */
package com.valtalio.dynamic_defense.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.mvc.views.ProvisionActivity;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.util.InstalledFile;
import com.valtalio.dynamic_defense.util.InstalledFileStore;

final class ApkInstallThread implements Runnable {
    final Context context;

    ApkInstallThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        int successCount = 0;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();

        try {
            PolicyList xmlApps = ApkInstaller.loadAppRules(context);
            String[] apps = xmlApps.toArray();
            // The total is written first so progress can be shown as apps_succeeded grows;
            // apps_succeeded is written only after a success, so it is absent if nothing succeeds.
            editor.putInt("total_apks", apps.length).apply();

            for (String file : apps) {
                String filename = InstalledFileStore.stripExtension(file);
                String packageName = ApkInstaller.getArchivePackageName(context, filename);

                // Packages that are already installed count toward success without being
                // reinstalled, so a rerun skips work that is already done.
                if (ApkInstaller.isAppInstalled(context, packageName, false)) {
                    successCount++;
                    editor.putInt("apps_succeeded", successCount).apply();
                } else {
                    Log.i(ApkInstaller.TAG, "Trying to install " + file);
                    String extension = InstalledFileStore.getExtension(file);
                    String path = InstalledFileStore.stripExtension(file);
                    InstalledFile installedFile = new InstalledFile(path,
                            "applications/",
                            extension,
                            packageName);

                    if (ApkInstaller.installApk(context, installedFile, false)) {
                        Log.i(ApkInstaller.TAG, "Installed " + file);
                        successCount++;
                        editor.putInt("apps_succeeded", successCount).apply();
                    } else {
                        Log.i(ApkInstaller.TAG, "Failed to install " + file);
                    }
                }
            }
            // Both flags are set even though only device installs ran here, so areAppsInstalled
            // reports true after this pass.
            editor.putBoolean("device_applications_done", true);
            editor.putBoolean("container_applications_done", true);
            editor.apply();
            Log.d(ApkInstaller.TAG, "APK installation finished.");
        } catch (Exception e) {
            // A null rule list from loadAppRules also ends up here, because toArray then throws.
            Log.e(ApkInstaller.TAG, e.toString());
            ProvisionActivity.markProvisionError(context);
        }
    }
}
