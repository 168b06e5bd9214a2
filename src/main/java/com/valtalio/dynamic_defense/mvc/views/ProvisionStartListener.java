/*
 * Start-button handler that hands control to the provisioning activity's own begin-provisioning
 * prompt.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class ProvisionStartListener implements View.OnClickListener {
    final ProvisionActivity activity;

    ProvisionStartListener(ProvisionActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.promptBeginProvisioning();
    }
}
