package com.valtalio.dynamic_defense.mvc.views;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.valtalio.dynamic_defense.install.CertInstaller;

class CertInstallPoller implements Runnable {
    final ProvisionActivity activity;
    final Handler handler;
    final SharedPreferences preferences;
    final int initialCount;
    final int limit;

    CertInstallPoller(ProvisionActivity activity, Handler handler, SharedPreferences preferences, int initialCount, int limit){
        this.activity = activity;
        this.handler = handler;
        this.preferences = preferences;
        this.initialCount = initialCount;
        this.limit = limit;
    }

    @Override
    public void run() {
        boolean done = false;
        boolean certsInstalled = false;

        // There are two phases. The first waits for cert sorting and then posts
        // PendingCertInstallRunnable once. The second polls until the install is done.
        while(!done) {
            handler.post(new CertCountRefresher(this));

            // A provision error ends polling immediately and shows the error.
            if(this.activity.hasProvisionError()){
                done = true;
                this.activity.showError("Certificate installation failed");
            }
            else {
                if (CertInstaller.isCertSortingDone((this.activity.getApplicationContext()))) {
                    if (!certsInstalled) {
                        certsInstalled = true;
                        handler.post(new PendingCertInstallRunnable(this));
                    } else {
                        done = CertInstaller.isCertInstallDone(this.activity.getApplicationContext());
                    }
                }
            }

            try {
                //Be nice to the main thread
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(ProvisionActivity.TAG, "Error during Cert install sleep");
            }
        }

        // The locking step follows only when no error ended the polling.
        if (!this.activity.hasProvisionError()) {
            handler.post(new LockPromptRunnable(this));
        }
    }
}
