/*
 * Provisioner posts this Runnable to the main looper while it applies Wi-Fi restrictions; it shows
 * a long toast asking the user to wait.
 */
package com.valtalio.dynamic_defense.install;

import android.content.Context;
import android.widget.Toast;

final class WifiRestrictionToast implements Runnable {
    final Context context;

    WifiRestrictionToast(Context context) {
        this.context = context;
    }

    public void run() {
        Toast.makeText(this.context, "Please wait while Acme Secure activates Wi-Fi restrictions.", Toast.LENGTH_LONG).show();
    }
}
