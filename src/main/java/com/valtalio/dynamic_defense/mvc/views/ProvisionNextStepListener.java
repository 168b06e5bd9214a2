/*
 * Click listener that closes the progress dialog, saves provisioning state 3 and then runs the
 * activity's password change check.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class ProvisionNextStepListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;

    ProvisionNextStepListener(ProvisionActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        this.activity.progressDialog.dismiss();
        // The state is stored before checkPasswordChange runs.
        this.activity.saveState(3);
        this.activity.checkPasswordChange();
    }
}
