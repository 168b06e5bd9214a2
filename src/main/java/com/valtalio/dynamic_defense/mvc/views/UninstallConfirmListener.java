package com.valtalio.dynamic_defense.mvc.views;

import android.util.Log;
import android.view.View;

import com.valtalio.dynamic_defense.security.ActionDispatcher;

/**
 * Called after the Uninstall confirmation dialog on the {@link AdminActivity} is accepted.  Starts the uninstall
 * and then a {@link UninstallFinishTask}.
 */
class UninstallConfirmListener implements View.OnClickListener {
    final UninstallClickListener parent;

    UninstallConfirmListener(UninstallClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        try {
            // Disabling the button blocks a repeated uninstall request while the finish task
            // waits. It is re-enabled only when the uninstall throws a SecurityException.
            v.setEnabled(false);
            // This passes false, while the reset path passes true.
            ActionDispatcher.uninstallApp(parent.activity.getApplicationContext(), false);
            Runnable uninstallFinish = new UninstallFinishTask(this);
            new Thread(uninstallFinish).start();
        } catch (SecurityException se) {
            Log.e(AdminActivity.logTag, "registerButtons: " + se);
            v.setEnabled(true);
        }
    }
}
