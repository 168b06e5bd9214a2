/*
 * Handles the container license status broadcast by branching on its error code. A code of zero
 * records activation in default shared preferences and opens MainActivity in a new task. Any other
 * code except 601 shows a toast and hands cleanup to a KnoxContainerFailHandler on a new thread,
 * while 601 is only logged.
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

/**
 * Handles the result of the Knox container license activation.
 */
public class KnoxContainerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Context mContext = context;
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("edm.intent.action.knox_license.status")) {
            Bundle extras = intent.getExtras();

            // Bundle.getInt returns 0 when the key is absent, so a status with no error code takes
            // the success path.
            int errorCode =
                    extras.getInt("edm.intent.extra.knox_license.errorcode");

            if (errorCode == 0) {
                Log.d("Knox", "Knox Container Register successful");

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = settings.edit();

                // record that the container license is activated
                editor.putBoolean("Knox-Container-Activated", true);
                editor.apply();

                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity.
                Intent i = new Intent(mContext, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(i);


            } else {
                Log.e("Knox", "Knox Container Registration failed: " + errorCode);

                // 601 gets neither the toast nor the failure report, only the error log above.
                if (errorCode != 601) {
                    Toast.makeText(mContext, "Knox Container Failed to Register",
                            Toast.LENGTH_LONG).show();

                    // mark the license as not registered and report the failure
                    new Thread(new KnoxContainerFailHandler(this, mContext)).start();
                }
            }
        }
    }
}
