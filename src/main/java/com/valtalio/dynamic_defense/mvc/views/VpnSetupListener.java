/*
 * Click handler on an AsyncAlertDialogActivity alert that opens ContainerActivity with the
 * VPN_REAUTH extra set to true. The intent is built from the activity before it finishes.
 * startActivity is still called on that activity after finish, which works because finish only
 * schedules destruction.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

class VpnSetupListener implements View.OnClickListener {
    final AsyncAlertDialogActivity activity;
    final Dialog dialog;

    VpnSetupListener(AsyncAlertDialogActivity activity, Dialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Same as VpnReauthListener: closes the alert, then opens ContainerActivity with
        // VPN_REAUTH set.
        Intent startIntent = new Intent(this.activity, ContainerActivity.class);
        startIntent.putExtra("VPN_REAUTH", true);
        this.dialog.dismiss();
        this.activity.finish();
        this.activity.startActivity(startIntent);
    }
}
