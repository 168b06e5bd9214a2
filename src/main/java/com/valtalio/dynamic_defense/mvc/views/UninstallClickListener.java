package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

/**
 * Listens for OnClick events on the Uninstall button.  Prompt the user.  Call {@link UninstallConfirmListener} on
 * confirmation and {@link UninstallCancelListener} on cancel.
 */
class UninstallClickListener implements View.OnClickListener {
    final AdminActivity activity;

    UninstallClickListener(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.questionTitle.setText("Remove Dynamic Defense");
        activity.questionMessage.setText("Are you sure you want to uninstall Dynamic Defense?");
        activity.questionDialog.show();
        activity.questionAcceptButton.setOnClickListener(new UninstallConfirmListener(this));
        // Both buttons are rebound each time, since the question dialog is shared with other
        // prompts that set their own listeners.
        activity.questionDeclineButton.setOnClickListener(new UninstallCancelListener(this));
    }
}
