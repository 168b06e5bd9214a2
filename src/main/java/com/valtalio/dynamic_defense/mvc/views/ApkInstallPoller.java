/*
 * Background loop that watches APK installation for the provisioning screen. Each pass posts a
 * progress refresh to the handler. It then stops on a provisioning error, showing that error, or
 * when the installer reports every app installed, and sleeps 200 ms between passes. When polling
 * ends without an error, certificate installation is posted to the handler.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.valtalio.dynamic_defense.install.ApkInstaller;

class ApkInstallPoller implements Runnable {
    final ProvisionActivity activity;
    final Handler handler;
    final SharedPreferences preferences;

    ApkInstallPoller(ProvisionActivity activity, Handler handler, SharedPreferences preferences){
        this.activity = activity;
        this.handler = handler;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        boolean done = false;

        while(!done) {
            handler.post(new ApkProgressUpdater(this));

            if(this.activity.hasProvisionError()){
                done = true;
                activity.showError("APK installation failed");
            }
            else {
                done = ApkInstaller.areAppsInstalled(activity.getApplicationContext());
            }

            try {
                //Be nice to the main thread
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop goes on polling.
                Log.e(ProvisionActivity.TAG, "Error during APK install sleep");
            }
        }

        // Certificate install starts only when no error ended the polling.
        if (!this.activity.hasProvisionError()) {
            handler.post(new ApkInstallFinisher(this));
        }
    }
}
