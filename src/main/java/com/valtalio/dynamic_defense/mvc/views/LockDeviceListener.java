/*
 * Click handler on ProvisionActivity that stops the clicked view's animation, closes the progress
 * dialog and calls lockDevice with false.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class LockDeviceListener
        implements View.OnClickListener
{
    final ProvisionActivity activity;

    LockDeviceListener(ProvisionActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view)
    {
        view.clearAnimation();
        // progressDialog must be non-null here, or the click throws before lockDevice runs.
        this.activity.progressDialog.dismiss();
        this.activity.lockDevice(false);
    }
}
