/*
 * Confirm handler for the clear-history dialog on AdminActivity. The history is cleared through
 * MonitorActivity with the application context rather than the activity itself. The dialog is then
 * dismissed, and only after that is finishAdministration called.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.view.View;

/**
 * This accept action clears the stored fault history, closes the given dialog and then ends
 * administration.
 */
class ClearHistoryConfirmListener implements View.OnClickListener {
    final AdminActivity activity;
    final Dialog dialog;

    ClearHistoryConfirmListener(AdminActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        MonitorActivity.clearFaultHistory(activity.getApplicationContext());
        dialog.dismiss();
        activity.finishAdministration();
    }
}
