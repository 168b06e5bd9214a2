/*
 * Click handler on the admin screen that opens the change-password dialog through a static helper
 * on ProvisionActivity. No ProvisionActivity instance is involved; the AdminActivity stands in for
 * both leading arguments.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

/**
 * Listens for OnClick events on the Change Password button.  Hands over to the {@link ProvisionActivity}.
 */
class ChangePasswordClickListener implements View.OnClickListener {
    final AdminActivity activity;

    ChangePasswordClickListener(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The same activity fills both of the first two parameters, and the true flag is passed as
        // is.
        ProvisionActivity.showChangePasswordDialog(activity, activity, true);
    }
}
