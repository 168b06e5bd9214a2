/*
 * Runs on its own thread after this package is upgraded, and loops until one of two conditions is
 * met. If the device is not provisioned, the loop stops at once. If AdminReceiver is an active
 * device admin, it starts MonitorService and stops. While the device is provisioned but admin is
 * inactive, each pass sets Reconfig to true, opens MainActivity and sleeps ten seconds before
 * checking again. Provisioning is read as the int isProvisioned and compared with
 * UpgradeReceiver's flags 1 and 0.
 */
package com.valtalio.dynamic_defense.receivers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.security.MonitorService;

class UpgradeTask implements Runnable {

    final UpgradeReceiver receiver;

    final android.content.Context context;

    UpgradeTask(UpgradeReceiver receiver, android.content.Context context) {

        this.receiver = receiver;
        this.context = context;
    }

    public void run() {

        // No retry limit applies, so the loop keeps prompting as long as admin stays inactive on a
        // provisioned device.
        while (true) {

            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);

            // A missing key defaults to 0 and ends the task. The value is re-read on each pass, so
            // a reset during the wait also ends the loop.
            if (preferences.getInt("isProvisioned", UpgradeReceiver.unprovisionedFlag) == UpgradeReceiver.provisionedFlag) {
                Log.d(UpgradeReceiver.tag, "Provisioned, going to try to upgrade.");
            }
            else {
                Log.d(UpgradeReceiver.tag, "Not provisioned yet, cannot upgrade correctly.");
                break;
            }

            ComponentName policyReceiver;

            policyReceiver = new ComponentName(context, AdminReceiver.class);

            DevicePolicyManager deviceManager;

            deviceManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            boolean checkAdmin;

            checkAdmin = deviceManager.isAdminActive(policyReceiver);

            // Needs to have Admin privilege to make sure this is wrapped up
            if (!checkAdmin) {
                Intent openMain = new Intent(context, MainActivity.class);
                openMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                SharedPreferences.Editor editor = preferences.edit();
                // commit() writes synchronously, so Reconfig is stored before MainActivity is
                // launched.
                editor.putBoolean("Reconfig", true).commit();

                context.startActivity(openMain);

                try {
                    // The ten-second pause gives the user time to grant admin before the next
                    // check. An interrupt only cuts the wait short.
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {
                }
            }
            else {
                // MonitorService is started only once admin is active, and the loop then exits.
                Intent startService = new Intent(context, MonitorService.class);
                context.startService(startService);
                break;
            }
        }
    }

}
