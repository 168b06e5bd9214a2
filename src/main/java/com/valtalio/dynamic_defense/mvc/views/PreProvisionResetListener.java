/*
 * Button handler that restarts pre-provisioning from phase 1 by storing that phase in the default
 * shared preferences and then rerunning the host activity's pre-provisioning.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

class PreProvisionResetListener implements View.OnClickListener {
    final MainActivity hostActivity;
    final Context context;

    PreProvisionResetListener(MainActivity hostActivity, Context context){
        this.hostActivity = hostActivity;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        //Reset the pre-provisioning phase
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt("MainActivity.PreProvisioningPhase", 1).apply();
        //Continue pre-provisioning with a clean slate
        this.hostActivity.runPreProvisioning();
    }
}
