/*
 * Handles the cancel button of a certificate dialog: it closes the dialog and records the named
 * certificate through CertInstaller.recordCertInstalled with false, meaning not installed.
 */
package com.valtalio.dynamic_defense.install;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final Dialog dialog;
    final Context context;
    final String certName;

    CancelClickListener(Dialog dialog, Context context, String certName) {
        this.dialog = dialog;
        this.context = context;
        this.certName = certName;
    }

    public void onClick(View v) {
        this.dialog.dismiss();
        CertInstaller.recordCertInstalled(this.context, this.certName, false);
    }
}
