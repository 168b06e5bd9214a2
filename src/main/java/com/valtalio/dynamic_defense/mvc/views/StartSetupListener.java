/*
 * Handler for home setup. After the Play services and device-safety checks, it marks home
 * provisioning, records the license as registered and applies the default policies. When they
 * apply, it creates the app's directories and opens SetupActivity.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.valtalio.dynamic_defense.license.ServerClient;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.GcmRegistrar;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.policies.PolicyManager;

class StartSetupListener implements View.OnClickListener {
    final MainActivity hostActivity;
    final MainActivity activity;
    final Context context;

    StartSetupListener(MainActivity hostActivity, MainActivity activity, Context context){
        this.hostActivity = hostActivity;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Both checks short-circuit, and if either fails the mode and registration stay untouched.
        if (GcmRegistrar.checkPlayServices(this.activity) && this.hostActivity.checkDeviceSafe(this.context)) {
            AppGlobals.setHomeProvision(this.activity);
            // Registration is recorded before the policy step, so it stays set even when the
            // default policies then fail.
            LicenseClient.setLicenseRegistered(this.context, true);

            // A default policy failure stops setup here. A createDirectories failure only shows a
            // toast, and SetupActivity is still launched.
            if(!PolicyManager.applyDefaultPolicies(this.context)) {
                // Only a log entry marks this failure; the user sees no message.
                Log.e(hostActivity.logTag, "Failed to create default policy. ");
            }else {
                if (!ServerClient.createDirectories()) {
                    Toast.makeText(this.hostActivity.getApplicationContext(), "Error: Unable to make Valtalio directories", Toast.LENGTH_LONG).show();
                }
                Intent startIntent = new Intent(this.hostActivity, SetupActivity.class);
                this.hostActivity.startActivity(startIntent);
            }
        }
    }
}
