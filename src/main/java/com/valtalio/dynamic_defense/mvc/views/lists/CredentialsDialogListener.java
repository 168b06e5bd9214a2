/*
 * Confirm handler for the VPN credentials dialog. It always stores the two typed values and
 * creates the profile from the owner's vpnSettings before it branches on certRequired. As a
 * result, the profile exists whether or not a certificate step follows.
 */
package com.valtalio.dynamic_defense.mvc.views.lists;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Handles the dialog's confirm button. It stores the two typed values as VPN credentials and
 * applies the owner's settings, then shows the certificate step or reports the result.
 */
class CredentialsDialogListener implements DialogInterface.OnClickListener {
    private final VpnStatusFragment owner;
    private final EditText firstInput;
    private final EditText secondInput;


    CredentialsDialogListener(VpnStatusFragment owner, EditText firstInput, EditText secondInput) {
        this.owner = owner;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
    }


    public void onClick(DialogInterface dialog, int whichButton) {

        // The first field goes in as the first argument and the second as the second.
        // setCredentials runs before createVpnProfile, so the credentials are already stored when
        // the profile is created.
        owner.vpnManager.setCredentials(this.firstInput.getText().toString(), this.secondInput.getText().toString());
        owner.vpnManager.createVpnProfile(owner.vpnSettings);
        // The result is reported here only when no certificate step follows.
        if (owner.certRequired) {
            owner.showCertDialog();
        }  else{
            owner.reportVpnResult();
        }
    }

}
