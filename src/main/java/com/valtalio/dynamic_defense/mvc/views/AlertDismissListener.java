/*
 * Closes the given dialog first and then finishes its host alert activity, leaving no dialog or
 * screen open after the click.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.view.View;

class AlertDismissListener implements View.OnClickListener {
    final AsyncAlertDialogActivity activity;
    final Dialog dialog;

    AlertDismissListener(AsyncAlertDialogActivity activity, Dialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        this.activity.finish();
    }
}
