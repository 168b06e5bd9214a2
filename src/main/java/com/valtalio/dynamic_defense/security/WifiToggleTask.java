/*
 * Turns Wi-Fi off and back on with a five-second gap, and only when it is currently on; if Wi-Fi
 * is already off, nothing changes.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

final class WifiToggleTask implements Runnable {

    final Context context;

    WifiToggleTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        WifiManager wlan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        try {
            if (wlan.isWifiEnabled()) {
                wlan.setWifiEnabled(false);
                // If this sleep is interrupted, the re-enable is skipped and Wi-Fi is left off.
                Thread.sleep(5000);
                wlan.setWifiEnabled(true);
            }
        } catch (InterruptedException e) {
            Log.e(ActionDispatcher.TAG, "toogleWifi: " + e);
        }
    }
}
