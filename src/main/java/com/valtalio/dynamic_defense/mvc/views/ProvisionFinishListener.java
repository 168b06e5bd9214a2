/*
 * Click listener that dismisses the progress dialog, sets the app-closing flag through AppGlobals
 * and finishes the provisioning activity.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

import com.valtalio.dynamic_defense.util.AppGlobals;

class ProvisionFinishListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;

    ProvisionFinishListener(final ProvisionActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(final View view)
    {
        // progressDialog is used without a null check, so it must be showing when this listener
        // fires.
        this.activity.progressDialog.dismiss();
        AppGlobals.setAppClosing(this.activity.getApplicationContext(),true);
        this.activity.finish();
    }
}
