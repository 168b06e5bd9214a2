/*
 * Removes the app's protections and data in a fixed order on a background thread: clears
 * preferences and sets an uninstall flag, lifts package protection and makes the admin removable,
 * waits, removes the VPN, any container and the certificates, optionally removes the device admin,
 * waits again, stops the monitor service, deletes cache and files and resets the audit log. Unless
 * isResetProvisioning is set, it ends by opening the system uninstall screen for this package.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.VpnProfileManager;
import com.valtalio.dynamic_defense.install.CertInstaller;
import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.PackageScanner;

import java.io.File;

final class UninstallTask implements Runnable {
    final Context context;
    final boolean isResetProvisioning;

    UninstallTask(Context context, boolean isResetProvisioning) {
        this.context = context;
        this.isResetProvisioning = isResetProvisioning;
    }

    @Override
    public void run() {

        SharedPreferences.Editor editor;

        //clear all sharedpreferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The clear is applied before the flag is written, so the uninstall flag survives the wipe
        // of preferences.
        sharedPreferences.edit().clear().apply();

        //set uninstall flag
        editor = sharedPreferences.edit();
        editor.putBoolean("uninstall_started", true).apply();

        //turn off package enforcement
        PackageScanner.removeProtection(context, false);

        DeviceAdminFacade.setAdminRemovable(context, true);

        //delay for 3 seconds
        try {
            // Three-second pause after the admin is made removable and before the VPN is removed;
            // an interrupted sleep is logged and the steps go on.
            Thread.sleep(3000);
        } catch (Exception e)
        {
            Log.e(ActionDispatcher.TAG, "Timer Exception: " + e);
        }

        //remove VPN
        VpnProfileManager profileManager = new VpnProfileManager(context);
        profileManager.removeVpn();

        //remove container
        if(ContainerUtils.hasKnoxContainer()) {
            ContainerUtils.removeContainer(context);
        }

        //wipe certificate store
        CertInstaller.clearCertificates(context);

        //device admin removal
        if(!isResetProvisioning) {
            // In reset-provisioning mode the device admin is kept, and the uninstall screen below
            // is not opened.
            DeviceAdminFacade.removeAdmin(context);
        }

        //wait for 20 seconds
        try {
            Thread.sleep(20000);
        } catch (InterruptedException e) {
            Log.e(ActionDispatcher.TAG, "Timer Exception: " + e);
        }

        //stop service and wipe data
        ActionDispatcher.stopMonitorService(context);

        File cacheDir = context.getCacheDir();
        File dataDir = context.getFilesDir();
        ActionDispatcher.deleteFiles(cacheDir);
        ActionDispatcher.deleteFiles(dataDir);

        AuditLogManager.reset();

        if(!isResetProvisioning) {
            //launch uninstall dialog
            Uri packageURI = Uri.parse("package:" + context.getPackageName());
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
            // context.
            context.startActivity(uninstallIntent);
        }


    }

}
