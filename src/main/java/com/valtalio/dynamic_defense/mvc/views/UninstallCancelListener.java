package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

/**
 * Called after the Uninstall button on the {@link AdminActivity} is clicked and the confirmation dialog is
 * declined.  Dismiss the dialog and do nothing.
 */
class UninstallCancelListener implements View.OnClickListener {
    final UninstallClickListener parent;

    UninstallCancelListener(UninstallClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        // Only the dialog closes; the uninstall accept listener stays attached until the next
        // prompt rebinds it.
        parent.activity.questionDialog.dismiss();
    }
}
