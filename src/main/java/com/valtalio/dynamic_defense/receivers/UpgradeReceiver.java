package com.valtalio.dynamic_defense.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Checks to see if the the app has been upgraded.
 * If it has, will launch the app if its not running
 * And attempt to provide it with Admin privilege
 */

public class UpgradeReceiver extends BroadcastReceiver {

    static final String tag = UpgradeReceiver.class.getSimpleName();
    /**
     * Compared with the "isProvisioned" int preference; only 1 counts as provisioned.
     */
    static final Integer provisionedFlag = 1;
    static final Integer unprovisionedFlag = 0;


    /**
     *
     * This checks to see what App was upgraded.
     * If this App was upgraded, it will attempt to start it
     *
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String data = intent.getDataString();
        // Substring match, so any package whose data string contains this name also starts the
        // task.
        if (data.contains("com.valtalio.dynamic_defense")) {

            // Thread to see if app can wake up and grab whatever it needs
            Thread resetThread = new Thread(new UpgradeTask(this, context));
            // Runs on its own thread because the task can loop and sleep.
            resetThread.start();


        }

    }

}
