/*
 * On click, closes the given dialog first and then calls the activity's finishAdministration.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.view.View;

class DismissAndRefreshListener implements View.OnClickListener {
    final AdminActivity activity;
    final Dialog dialog;

    DismissAndRefreshListener(AdminActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.finishAdministration();
    }
}
