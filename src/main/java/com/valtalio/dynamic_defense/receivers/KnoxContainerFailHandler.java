/*
 * Runs on a background thread after a failed container license activation. It marks the license as
 * not registered, then reports FAIL through a LicenseClient.
 */
package com.valtalio.dynamic_defense.receivers;

import android.content.Context;

import com.valtalio.dynamic_defense.license.LicenseClient;

/**
 * Handles KnoxContainerBroadcastReceiver failure case - clean up
 */

class KnoxContainerFailHandler implements Runnable {

    final KnoxContainerBroadcastReceiver receiver;

    final android.content.Context context;

    KnoxContainerFailHandler(KnoxContainerBroadcastReceiver receiver, android.content.Context
            context) {

        this.receiver = receiver;
        this.context = context;
    }

    public void run() {

        LicenseClient licenseClient = new LicenseClient(context);

        // mark the license as not registered
        LicenseClient.setLicenseRegistered(context, false);

        // The status is sent after the local flag is cleared, so the flag is already false if
        // sending fails or throws.
        licenseClient.sendStatus("FAIL");
    }

}
