package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

/**
 * Listens for an OnClick event on the Trust Device button.  Asks the user to confirm trusting this device.
 */
class TrustDeviceClickListener implements View.OnClickListener {
    final AdminActivity activity;

    TrustDeviceClickListener(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.questionTitle.setText("Trust Device");
        activity.questionMessage.setText("Do you want to trust this device?");
        activity.questionDialog.show();
        // The shared question dialog's accept button is rebound on every show, replacing the
        // listener the previous prompt set.
        activity.questionAcceptButton.setOnClickListener(new TrustConfirmListener(this));
    }
}
