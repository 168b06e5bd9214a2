/*
 * Click handler that only dismisses the activity's shared single-text dialog, so nothing typed
 * there is saved.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class DismissListener implements View.OnClickListener {
    final AdminActivity activity;

    DismissListener(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Just close this dialog.
        activity.singleTextDialog.dismiss();
    }
}
