/*
 * Click handler that closes the provisioning activity's progress dialog and does nothing else.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class ProvisionDismissListener implements View.OnClickListener {
    final ProvisionActivity activity;

    ProvisionDismissListener(ProvisionActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.progressDialog.dismiss();
    }
}
