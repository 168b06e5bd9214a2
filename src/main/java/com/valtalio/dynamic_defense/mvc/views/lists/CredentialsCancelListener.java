/*
 * Cancel handler for the VPN credentials dialog. It only re-enables the owning fragment's
 * authButton, ignoring the dialog and the button index, so the user can start again.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.DialogInterface;

/**
 * Cancelling the credentials dialog re-enables the create button so the user can try again.
 */
class CredentialsCancelListener implements DialogInterface.OnClickListener  {
    final VpnStatusFragment vpnFragment;

    CredentialsCancelListener(VpnStatusFragment fragment) {
        this.vpnFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        vpnFragment.authButton.setEnabled(true);
    }
}
