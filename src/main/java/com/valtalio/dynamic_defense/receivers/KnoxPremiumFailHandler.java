/*
 * Undoes enrollment on a background thread after a premium license failure. In order, it marks the
 * license unregistered, reports FAIL, and removes AdminReceiver from the active device admins. It
 * then restores the policy file for local or home provisioning, clears all default shared
 * preferences and reopens MainActivity. The provisioning-type check runs before the preferences
 * are cleared.
 */
package com.valtalio.dynamic_defense.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.util.AppGlobals;

class KnoxPremiumFailHandler implements Runnable {

    final KnoxPremiumBroadcastReceiver receiver;

    final android.content.Context context;

    KnoxPremiumFailHandler(KnoxPremiumBroadcastReceiver receiver,
                           android.content.Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    public void run() {

        LicenseClient licenseClient = new LicenseClient(context);

        // mark the license as not registered
        LicenseClient.setLicenseRegistered(context, false);

        licenseClient.sendStatus("FAIL");

        // The component must name AdminReceiver, the receiver registered as device admin, for
        // isAdminActive and removeActiveAdmin to refer to the same admin.
        ComponentName mComponentName = new ComponentName(context, AdminReceiver.class);

        DevicePolicyManager mDPM =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Ensure client is removed from admin list
        if (mDPM.isAdminActive(mComponentName)) {
            // This is guarded by isAdminActive, so removal is only requested while the admin is
            // active.
            mDPM.removeActiveAdmin(mComponentName);
        }

        // restore the policy file for local or home provisioning
        if (AppGlobals.isLocalProvision(context) ||
                AppGlobals.isHomeProvision(context)) {
            PolicyManager.restorePolicyFile(context);
        }

        // clear all preferences
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();

        // Preferences were cleared just above, so MainActivity opens with empty settings.
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

}
