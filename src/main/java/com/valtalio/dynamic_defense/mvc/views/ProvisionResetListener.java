/*
 * Click listener that saves provisioning state 0 and recreates the activity.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class ProvisionResetListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;

    ProvisionResetListener(ProvisionActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        // The state is written before recreate(), so it is already stored when the new instance
        // starts.
        this.activity.saveState(0);
        this.activity.recreate();
    }
}
