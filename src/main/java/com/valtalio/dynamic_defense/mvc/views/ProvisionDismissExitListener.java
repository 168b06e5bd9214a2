/*
 * Click listener that dismisses the provisioning progress dialog, flags the app as closing through
 * AppGlobals and finishes the activity, in the same steps as ProvisionAbortListener.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

import com.valtalio.dynamic_defense.util.AppGlobals;

class ProvisionDismissExitListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;

    ProvisionDismissExitListener(ProvisionActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        this.activity.progressDialog.dismiss();
        // The closing flag is set before finish() is called, and progressDialog must be non-null
        // when this is clicked.
        AppGlobals.setAppClosing(this.activity.getApplicationContext(),true);
        this.activity.finish();
    }
}
