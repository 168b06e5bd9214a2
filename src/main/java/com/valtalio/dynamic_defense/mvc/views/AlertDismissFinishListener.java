/*
 * Dismisses the given dialog and then finishes the alert activity that showed it, so a single
 * click ends both the dialog and the screen.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.view.View;

class AlertDismissFinishListener implements View.OnClickListener {
    final AsyncAlertDialogActivity activity;
    final Dialog dialog;

    AlertDismissFinishListener(AsyncAlertDialogActivity activity, Dialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        activity.finish();
    }
}
