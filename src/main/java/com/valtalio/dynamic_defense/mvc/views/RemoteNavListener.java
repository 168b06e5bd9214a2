/*
 * Navigation handler that switches the app to remote provisioning and opens the remote screen, but
 * only when the Play services check passes and the host reports the device safe.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.GcmRegistrar;

class RemoteNavListener implements View.OnClickListener {
    final MainActivity hostActivity;
    final MainActivity activity;
    final Context context;

    RemoteNavListener(MainActivity hostActivity, MainActivity activity, Context context){
        this.hostActivity = hostActivity;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // && short-circuits, so the device-safety check runs only after the Play services check
        // passes, and a failure of either makes the click do nothing here.
        if (GcmRegistrar.checkPlayServices(this.activity) && this.hostActivity.checkDeviceSafe(this.context)) {
            AppGlobals.setRemoteProvision(this.activity);
            Intent startIntent = new Intent(this.hostActivity, RemoteActivity.class);
            this.hostActivity.startActivity(startIntent);
        }
    }
}
