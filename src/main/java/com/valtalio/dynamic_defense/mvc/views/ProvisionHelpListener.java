/*
 * Help-button handler that closes the alert dialog and its activity, then opens the provisioning
 * screen with the helpUser extra set to true.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class ProvisionHelpListener implements View.OnClickListener {
    final AsyncAlertDialogActivity activity;
    final Dialog dialog;

    ProvisionHelpListener(AsyncAlertDialogActivity activity, Dialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Intent startIntent = new Intent(this.activity, ProvisionActivity.class);
        startIntent.putExtra("helpUser", true);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.dialog.dismiss();
        // startActivity still works after finish(), because finishing only schedules the
        // activity's teardown.
        this.activity.finish();
        this.activity.startActivity(startIntent);
    }
}
