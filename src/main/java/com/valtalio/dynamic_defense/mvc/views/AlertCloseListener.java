/*
 * Button handler that dismisses the given dialog and then finishes the alert activity hosting it,
 * so one click closes both.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.view.View;

class AlertCloseListener implements View.OnClickListener {
    final AsyncAlertDialogActivity activity;
    final Dialog dialog;

    AlertCloseListener(AsyncAlertDialogActivity activity, Dialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        this.dialog.dismiss();
        activity.finish();
    }
}
