/*
 * Shows a long toast telling the user that uninstall cleanup is under way; ActionDispatcher posts
 * it to the main looper, since a toast needs a looper thread.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.widget.Toast;

final class UninstallToastTask implements Runnable {
    final Context context;

    UninstallToastTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        String message = "Valtalio Dynamic Defense uninstall in progress. Please be patient during cleanup, this can take several minutes.";
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }
}
