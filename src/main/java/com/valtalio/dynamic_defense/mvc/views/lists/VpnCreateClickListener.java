/*
 * Handles the create-VPN button: when needed it asks for credentials or certificate passwords in a
 * dialog, and otherwise creates the VPN profile and reports the result on the fragment.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.view.View;

import com.valtalio.dynamic_defense.R;

class VpnCreateClickListener implements View.OnClickListener {

    final VpnStatusFragment vpnFragment;

    VpnCreateClickListener(VpnStatusFragment fragment) {
        this.vpnFragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Disabling the authenticate button stops repeat clicks from starting another creation.
        if (view.getId() == R.id.authenticate) {
            vpnFragment.authButton.setEnabled(false);
        }

        // Get user credentials if required.
        vpnFragment.certRequired =  vpnFragment.vpnManager.usesCertificateAuth();
        // authRequired is set when the view is built, while certRequired is re-checked on each
        // click; when both apply, only the credentials dialog is shown here.
        if (vpnFragment.authRequired) {

            vpnFragment.showCredentialsDialog();

        } else if (vpnFragment.certRequired) {

            vpnFragment.showCertDialog();

        } else {
            // Create the VPN profile.
            vpnFragment.vpnManager.createVpnProfile(vpnFragment.vpnSettings);
            vpnFragment.reportVpnResult();
        }
    }
}
