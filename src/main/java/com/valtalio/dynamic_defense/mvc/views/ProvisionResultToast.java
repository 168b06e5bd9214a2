/*
 * Holds a context and a message so a toast can be shown later on a looper thread. Each run makes
 * and shows a new long toast; nothing is reused between runs.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a provisioning result as a long toast. The provisioning threads post it to the UI thread,
 * since a toast needs a thread whose Looper runs.
 */
class ProvisionResultToast implements Runnable {
    final Context context;
    final String message;

    ProvisionResultToast(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
