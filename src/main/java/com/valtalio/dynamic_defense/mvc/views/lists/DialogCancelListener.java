package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.DialogInterface;

/**
 * Cancelling the credentials dialog re-enables the create button so the user can try again.
 */
class DialogCancelListener implements DialogInterface.OnClickListener  {
    final VpnStatusFragment vpnFragment;

    DialogCancelListener(VpnStatusFragment fragment) {
        this.vpnFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        vpnFragment.authButton.setEnabled(true);
    }
}
