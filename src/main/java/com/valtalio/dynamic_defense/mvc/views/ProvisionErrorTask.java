/*
 * Runnable that reports a provisioning error. It sets the status label to the error text, shows
 * the message in a long toast prefixed with "Provisioning Error: " and turns retry back on.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.widget.Toast;

import com.valtalio.dynamic_defense.R;

class ProvisionErrorTask
        implements Runnable
{
    final ProvisionActivity activity;
    final String message;

    ProvisionErrorTask(ProvisionActivity activity, String message)
    {
        this.activity = activity;
        this.message = message;
    }
    
    @Override
    public void run()
    {
        // These calls touch views, so this runnable has to run on the UI thread.
        this.activity.statusText.setText(R.string.provision_label_status_error);
        Toast.makeText(this.activity.getApplicationContext(),"Provisioning Error: " + this.message,Toast.LENGTH_LONG).show();
        this.activity.enableRetry();
    }
}
