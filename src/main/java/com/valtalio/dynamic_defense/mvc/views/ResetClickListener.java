package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.valtalio.dynamic_defense.security.ActionDispatcher;
import com.valtalio.dynamic_defense.util.AppGlobals;

/**
 * Listens for OnClick events on the Reset button.  Uninstalls the app and restores the Knox license afterwards.
 */
class ResetClickListener implements View.OnClickListener {
    final AdminActivity activity;

    ResetClickListener(AdminActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Dialog progressDialog = null;
        try {
            // The button is disabled first so a second tap cannot start another reset. It is
            // re-enabled, and the progress dialog closed, only if the uninstall throws a
            // SecurityException.
            v.setEnabled(false);
            progressDialog = activity.showProgressDialog("Resetting the device.");
            // The application context outlives this activity, so the background task can still use
            // it after finishAffinity.
            Context storedContext = activity.getApplicationContext();
            // Keep the Knox license so it can be restored after the uninstall.
            String storedToken = AppGlobals.getKnoxLicense(storedContext);
            ActionDispatcher.uninstallApp(activity.getApplicationContext(), true);
            new Thread(new ResetTask(this, storedContext, storedToken, progressDialog)).start();
        } catch (SecurityException se) {
            Log.e(AdminActivity.logTag, "registerButtons: " + se);
            progressDialog.dismiss();
            v.setEnabled(true);
        }
    }
}
