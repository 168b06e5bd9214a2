package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.content.Intent;

import com.valtalio.dynamic_defense.admin.AdminPolicyManager;

/**
 * Code to call the {@link AdminPolicyManager} from a background thread.  Opens the {@link MonitorActivity} on
 * success, otherwise shows the result as a toast.
 */
class ProvisionTask implements Runnable {
    final AdminActivity activity;
    final Dialog dialog;

    ProvisionTask(AdminActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        AdminPolicyManager manager = new AdminPolicyManager(activity.getApplicationContext());
        String result = manager.applyPolicy(false);
        // Any result other than the exact success string counts as a failure and is shown
        // verbatim. On success the dialog is left open.
        if (!result.equals("Provision-Success")) {
            // A worker thread has no Looper, and the toast needs one, so it is shown on the UI
            // thread.
            dialog.dismiss();
            activity.runOnUiThread(new ProvisionResultToast(activity.getApplicationContext(), result));
        }
        else {
            activity.startActivity(new Intent(activity.getApplicationContext(), MonitorActivity.class));
        }
    }
}
