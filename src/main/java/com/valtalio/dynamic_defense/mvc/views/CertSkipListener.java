/*
 * Handles the skip button of one certificate dialog. It raises the activity's shared
 * installedCertCount before checkCertsDone reads it, and it closes the dialog last, after that
 * check has run.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.view.View;

class CertSkipListener implements View.OnClickListener {
    final AsyncAlertDialogActivity activity;
    final Dialog dialog;

    CertSkipListener(AsyncAlertDialogActivity activity, Dialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Counts this certificate as handled without installing it, so the count that
        // checkCertsDone reads still advances.
        activity.installedCertCount++;
        activity.checkCertsDone();
        dialog.dismiss();
    }
}
