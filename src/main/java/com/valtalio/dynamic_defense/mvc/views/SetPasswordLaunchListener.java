/*
 * Click listener that opens the system screen for setting a new password and records provisioning
 * state 3.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Intent;
import android.view.View;

class SetPasswordLaunchListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;

    SetPasswordLaunchListener(ProvisionActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
        this.activity.startActivity(intent);
        // The state is saved after the password screen is launched, and this activity is not
        // finished.
        this.activity.saveState(3);
    }
}
