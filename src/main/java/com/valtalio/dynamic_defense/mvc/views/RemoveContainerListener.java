/*
 * Click listener that removes the container and sets the toggle button back to "Install
 * Container". It then closes the question dialog and ends administration, all through the activity
 * held by the ContainerToggleListener.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

import com.valtalio.dynamic_defense.security.container.ContainerUtils;

class RemoveContainerListener
        implements View.OnClickListener
{
    final ContainerToggleListener toggleListener;

    RemoveContainerListener(ContainerToggleListener toggleListener)
    {
        this.toggleListener = toggleListener;
    }
    
    @Override
    public void onClick(View view)
    {
        ContainerUtils.removeContainer(this.toggleListener.activity.getApplicationContext());
        this.toggleListener.activity.containerButton.setText("Install Container");
        this.toggleListener.activity.questionDialog.dismiss();
        this.toggleListener.activity.finishAdministration();
    }
}
