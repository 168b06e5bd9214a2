/*
 * Cancel handler for a VpnStatusFragment dialog. It only re-enables the owner's authButton; the
 * dialog and the button index are ignored.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.DialogInterface;

/**
 * Turns the auth button back on so the user can try again after cancelling.
 */
class CertCancelListener implements DialogInterface.OnClickListener {
    private final VpnStatusFragment owner;

    CertCancelListener(VpnStatusFragment owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        this.owner.authButton.setEnabled(true);
    }
}
