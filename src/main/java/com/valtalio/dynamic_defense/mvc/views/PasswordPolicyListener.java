/*
 * Click listener that closes its dialog and requires alphanumeric password quality for the given
 * admin component. It then opens the system screen for setting a new password and finishes the
 * provisioning activity.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

class PasswordPolicyListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;
    final Dialog dialog;
    final DevicePolicyManager policyManager;
    final ComponentName adminComponent;

    PasswordPolicyListener(ProvisionActivity activity, Dialog dialog, DevicePolicyManager policyManager, ComponentName adminComponent)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.policyManager = policyManager;
        this.adminComponent = adminComponent;
    }
    
    @Override
    public void onClick(View view)
    {
        this.dialog.dismiss();
        // The quality is set before the password screen opens, so the new password entered there
        // must meet it; adminComponent has to be an active device admin for this call.
        this.policyManager.setPasswordQuality(this.adminComponent,DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
        this.activity.startActivity(intent);
        this.activity.finish();
    }
}
