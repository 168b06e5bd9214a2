/*
 * Runnable that finishes provisioning. For remote provisioning it first loads the socket factory,
 * then runs the provisioner and checks the result string. On failure it makes the device admin
 * removable and reports the error through the activity. On success it stops the monitor service,
 * records the provisioned state, broadcasts completion and opens the main screen.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.scep.ScepClient;
import com.valtalio.dynamic_defense.security.MonitorService;
import com.valtalio.dynamic_defense.util.AppGlobals;

class ProvisionCompletionTask
        implements Runnable
{
    final ProvisionActivity activity;
    final Context context;

    ProvisionCompletionTask(ProvisionActivity activity,Context context)
    {
        this.activity = activity;
        this.context = context;
    }
    
    @Override
    public void run()
    {
        // The socket factory is loaded only for remote provisioning; a local provision goes
        // straight to Provisioner.provision.
        if ((AppGlobals.isRemoteProvision(this.context)) && (!ScepClient.loadSocketFactory(this.context,true)))
        {
            this.activity.showError("SCEP failed to complete");
            return;
        }
        String result = Provisioner.provision(this.context);
        // Only "Provision-Success", ignoring case, counts as success. Any other string is the
        // error shown to the user.
        if (!result.equalsIgnoreCase("Provision-Success"))
        {
            // The removable flag is set before the error is shown and the progress dialog is
            // cancelled.
            DeviceAdminFacade.setAdminRemovable(this.context,true);
            this.activity.showError(result);
            if (this.activity.progressDialog != null) {
                this.activity.progressDialog.cancel();
            }
            return;
        }
        Log.d(ProvisionActivity.TAG,"Provision Success");
        Intent monitorIntent = new Intent(this.context,MonitorService.class);
        // The monitor service is stopped before the provisioned state is written and the
        // completion broadcast is sent.
        this.context.stopService(monitorIntent);
        Provisioner.setProvisionedState(this.context,Provisioner.PROVISIONED.intValue());
        Intent completeIntent = new Intent("com.valtalio.dynamic_defense.provisioning_complete");
        this.context.sendBroadcast(completeIntent);
        Intent mainIntent = new Intent(this.activity,MainActivity.class);
        this.activity.startActivity(mainIntent);
        this.activity.finish();
    }
}
