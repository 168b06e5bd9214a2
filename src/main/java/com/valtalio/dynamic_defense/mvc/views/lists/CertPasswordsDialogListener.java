/*
 * Confirm handler for a two-field dialog on VpnStatusFragment. It copies the first field into the
 * owner's username and the second into password. It creates the VPN profile from vpnSettings only
 * when vpnManager reports that no profile exists. It always ends by reporting the result.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Only copies the typed values into the owner's username and password fields. Settings are applied
 * only when the manager is not configured yet.
 */
class CertPasswordsDialogListener implements DialogInterface.OnClickListener {
    private final VpnStatusFragment owner;

    private final EditText firstInput;
    private final EditText secondInput;

    CertPasswordsDialogListener(VpnStatusFragment owner, EditText firstInput, EditText secondInput) {
        this.owner = owner;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }

    public void onClick(DialogInterface dialog, int whichButton) {

        // Text is copied as typed, with no trimming, so an empty field gives an empty string.
        this.owner.username = this.firstInput.getText().toString();
        this.owner.password = this.secondInput.getText().toString();

        // Settings that are already in place are not applied a second time when editing.
        if (!this.owner.vpnManager.isProfileCreated()) {
            this.owner.vpnManager.createVpnProfile(this.owner.vpnSettings);
        }
        this.owner.reportVpnResult();
    }

}
