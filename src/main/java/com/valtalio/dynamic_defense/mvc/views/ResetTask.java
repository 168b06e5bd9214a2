package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.security.MonitorService;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.ProvisioningManager;

import java.io.File;

/**
 * Runnable code run during a forced reset.  Waits, restores the Knox license, deletes the Valtalio directory,
 * stops the monitor service and finishes the activity's task.
 */
class ResetTask implements Runnable {
    final ResetClickListener parent;
    final Context context;
    final String token;
    final Dialog progressDialog;

    ResetTask(ResetClickListener parent, Context context, String token, Dialog progressDialog) {
        this.parent = parent;
        this.context = context;
        this.token = token;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            // Wait for the uninstall to take effect.
            Thread.sleep(22000);
            // This restores the license that was read before the uninstall started.
            AppGlobals.saveKnoxLicense(context, token);
            // Mark Knox premium as activated again now that the license is restored.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferences.edit().putBoolean("Knox-Premium-Activated", true).apply();
            // Clean up created files.
            try {
                // A cleanup failure is only logged, so the cleanup, the service stop and the
                // finish still run.
                org.apache.commons.io.FileUtils.deleteDirectory(new File(AppGlobals.valtalioDirectory));
            }
            catch (Exception e) {
                Log.e(AdminActivity.logTag, "Failed cleaning up Valtalio files: " + e.getMessage());
            }
            ProvisioningManager.getInstance(context).cleanup(context);
            Intent service = new Intent(context, MonitorService.class);
            context.stopService(service);
            // Keep the progress dialog up a while longer before finishing.
            Thread.sleep(10000);
            progressDialog.dismiss();

            // This closes this activity and the activities below it in the task that share its
            // affinity.
            parent.activity.finishAffinity();
        }
        catch (InterruptedException ie) {
            Log.e(AdminActivity.logTag, "registerButtons: " + ie);
        }
    }
}
