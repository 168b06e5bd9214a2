package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

import com.valtalio.dynamic_defense.security.LocalAttestationMonitor;
import com.valtalio.dynamic_defense.security.RootChecker;

/**
 * Called after the Trust Device confirmation dialog on the {@link AdminActivity} is accepted.
 * Resets the attestation health status and the root flags, then shows the clear-history prompt.
 */
class TrustConfirmListener implements View.OnClickListener {
    final TrustDeviceClickListener parent;

    TrustConfirmListener(TrustDeviceClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        // The health status and root flags are cleared before any prompt, so they stay reset even
        // if the clear-history prompt is dismissed.
        LocalAttestationMonitor.resetHealthStatus(parent.activity.getApplicationContext());
        RootChecker.clearFlags();
        parent.activity.questionDialog.dismiss();
        parent.activity.showClearHistoryDialog();
    }
}
