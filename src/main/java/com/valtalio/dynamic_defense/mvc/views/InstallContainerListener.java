/*
 * Click listener that installs the container from the question dialog reached through a
 * ContainerToggleListener. It makes sure a device admin policy exists and enables the container,
 * then starts the container watchdog. It also updates the button label and menu before closing the
 * dialog and ending administration.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.security.MonitorService;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;

class InstallContainerListener
        implements View.OnClickListener
{
    final ContainerToggleListener toggleListener;

    InstallContainerListener(ContainerToggleListener toggleListener)
    {
        this.toggleListener = toggleListener;
    }
    
    @Override
    public void onClick(View view)
    {
        // resetPolicy runs only when hasPolicy reports none, so an existing policy is left as it
        // is.
        if (!DeviceAdminFacade.hasPolicy(this.toggleListener.activity.getApplicationContext())) {
            DeviceAdminFacade.resetPolicy(this.toggleListener.activity.getApplicationContext());
        }
        ContainerUtils.enableContainer(this.toggleListener.activity.getApplicationContext());
        this.toggleListener.activity.containerButton.setText("Remove Container");
        MonitorService.startContainerWatchdog(this.toggleListener.activity.getApplicationContext());
        // The menu field must already be set, because findItem is called on it directly.
        this.toggleListener.activity.menu.findItem(R.id.action_container_policy).setVisible(true);
        this.toggleListener.activity.questionDialog.dismiss();
        this.toggleListener.activity.finishAdministration();
    }
}
