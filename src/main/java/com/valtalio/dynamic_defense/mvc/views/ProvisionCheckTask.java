package com.valtalio.dynamic_defense.mvc.views;

import android.os.Looper;
import android.widget.Toast;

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
            ActionDispatcher.showNotification(this.activity.getApplicationContext(), 1000, "Provision Complete");
        }
        //Let user know if error occurred during provisioning
        else {
            this.activity.progressDialog.dismiss();
            // A Toast needs a Looper on the calling thread. This thread has none, so one is
            // prepared here.
            Looper.prepare();
            Toast.makeText(this.activity.getApplicationContext(), provisionResult, Toast.LENGTH_LONG).show();
        }
    }
}
