/*
 * A Runnable for the main thread that shows a long toast about failed certificate installation,
 * then marks provisioning as failed through ProvisionActivity.
 */
package com.valtalio.dynamic_defense.install;

import android.content.Context;
import android.widget.Toast;

import com.valtalio.dynamic_defense.mvc.views.ProvisionActivity;

final class InstallFailureToast implements Runnable {
    final Context context;

    InstallFailureToast(Context context) {
        this.context = context;
    }

    public void run() {
        Toast.makeText(this.context, "Failed installing certificates.", Toast.LENGTH_LONG).show();
        ProvisionActivity.markProvisionError(this.context);
    }
}
