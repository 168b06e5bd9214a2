/*
 * Handles the premium license status broadcast by branching on its error code. A code of zero
 * records activation in default shared preferences and reopens MainActivity. Any nonzero code
 * except 601 shows a toast, then either returns to MainActivity when a pre-provisioning phase is
 * underway or starts a KnoxPremiumFailHandler thread. That handler clears the admin grant and all
 * settings. A code of 601 is only logged.
 */
package com.valtalio.dynamic_defense.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtalio.dynamic_defense.mvc.views.MainActivity;

public class KnoxPremiumBroadcastReceiver extends BroadcastReceiver {

    private static final String tag = KnoxPremiumBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context mContext = context;

        // The action must match exactly, so other license broadcasts are ignored.
        if (intent.getAction().equals("edm.intent.action.license.status")) {
            Bundle extras = intent.getExtras();

            // A missing error code reads as 0 and is treated as a successful registration.
            int errorCode =
                    extras.getInt("edm.intent.extra.license.errorcode");

            if (errorCode == 0) {
                Log.d("ELM", "Knox Premium Registered");

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();

                // record that the premium license is activated
                editor.putBoolean("Knox-Premium-Activated", true);
                editor.apply();

                Intent i = new Intent(mContext, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);


            } else {
                Log.e("ELM", "Knox Premium failed to register: " + errorCode);

                // 601 skips the toast and every recovery step below.
                if (errorCode != 601) {
                    Toast.makeText(mContext, "Knox Premium Failed to Register",
                            Toast.LENGTH_LONG).show();

                    // PreProvisioningPhase is read with a default of 0. A nonzero value keeps the
                    // user in setup instead of running the full teardown, and a missing value
                    // leads to teardown.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                    // a pre-provisioning phase is in progress, return to the main screen
                    if (settings.getInt("MainActivity.PreProvisioningPhase", 0) != 0) {

                        // Only the screen is reopened here. The license flag, admin status and
                        // preferences are left as they are.
                        Intent i = new Intent(mContext, MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(i);
                    } else {
                        // report the failure, remove admin rights and reset settings
                        new Thread(new KnoxPremiumFailHandler(this, mContext)).start();
                    }
                }
            }
        }
    }
}
