package com.valtalio.dynamic_defense.mvc.views;

import android.util.Log;

/**
 * Runnable code run during the uninstall.  Waits, then finishes the activity's task.
 */
class UninstallFinishTask implements Runnable {
    final UninstallConfirmListener parent;

    UninstallFinishTask(UninstallConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            // Wait for the uninstall to take effect.
            Thread.sleep(22000);
            // If the wait is interrupted, the error is logged and the activity stays open.
            parent.parent.activity.finishAffinity();
        }
        catch (InterruptedException ie) {
            Log.e(AdminActivity.logTag, "registerButtons: " + ie);
        }
    }
}
