/*
 * Click handler tied to one ProvisionActivity; it calls back into that activity and does no
 * provisioning itself. progressDialog must be non-null when the click arrives.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class BeginProvisioningListener implements View.OnClickListener {
    final ProvisionActivity activity;

    BeginProvisioningListener(ProvisionActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The progress dialog is closed before the SCEP certificate install starts again.
        this.activity.progressDialog.dismiss();
        this.activity.installScepCertificates();
    }
}
