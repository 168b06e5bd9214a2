/*
 * Click listener that closes the provisioning progress dialog, marks the app as closing in
 * AppGlobals and finishes the provisioning activity.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

import com.valtalio.dynamic_defense.util.AppGlobals;

class ProvisionAbortListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;

    ProvisionAbortListener(ProvisionActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        // progressDialog is dismissed without a null check, so it must exist when this is clicked.
        this.activity.progressDialog.dismiss();
        AppGlobals.setAppClosing(this.activity.getApplicationContext(),true);
        this.activity.finish();
    }
}
