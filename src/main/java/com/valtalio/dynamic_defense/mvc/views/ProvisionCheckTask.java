package com.valtalio.dynamic_defense.mvc.views;

import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.security.ActionDispatcher;

class ProvisionCheckTask implements Runnable {
    final MainActivity activity;

    ProvisionCheckTask(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs on a worker thread. Any result other than "Provision-Success" (case ignored) is
        // shown to the user as an error message.
        String provisionResult = Provisioner.provisionLocal(this.activity.getApplicationContext());

        if(provisionResult.equalsIgnoreCase("Provision-Success")) {
            ActionDispatcher.reboot(this.activity.getApplicationContext(), 1000, "Provision Complete");
        }
        //Let user know if error occurred during provisioning
        else {
            this.activity.progressDialog.dismiss();
            // A Toast needs a thread whose Looper runs. This thread has none, so the toast is shown
            // on the UI thread.
            this.activity.runOnUiThread(new ProvisionResultToast(this.activity.getApplicationContext(), provisionResult));
        }
    }
}
