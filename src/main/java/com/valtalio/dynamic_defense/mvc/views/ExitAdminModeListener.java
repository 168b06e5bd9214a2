/*
 * Click handler that leaves admin mode by calling back into its AdminActivity; the clicked view is
 * not used.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

/**
 * Calls the {@link AdminActivity#finishAdministration()} method when clicked.
 */
class ExitAdminModeListener implements View.OnClickListener {
    final AdminActivity activity;

    ExitAdminModeListener(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // No confirmation is asked; one click ends administration.
        activity.finishAdministration();
    }
}
