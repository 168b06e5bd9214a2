/*
 * Navigation handler for local setup: when the host judges the device safe, it marks local
 * provisioning, records the license as registered and opens SetupActivity.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.util.AppGlobals;

class SetupNavListener implements View.OnClickListener {
    final MainActivity hostActivity;
    final Context context;
    final MainActivity activity;

    SetupNavListener(MainActivity hostActivity, Context context, MainActivity activity){
        this.hostActivity = hostActivity;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(this.hostActivity.checkDeviceSafe(this.context)) {
            AppGlobals.setLocalProvision(this.activity);
            // Recording registration here lets SetupActivity's isRegistered check pass, so its
            // registering dialog and check task are skipped.
            LicenseClient.setLicenseRegistered(this.context, true);
            Intent startIntent = new Intent(this.hostActivity, SetupActivity.class);
            this.hostActivity.startActivity(startIntent);
        }
    }
}
