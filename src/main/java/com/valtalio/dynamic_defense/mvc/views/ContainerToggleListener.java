/*
 * Toggle handler that asks, through the admin activity's question dialog, either to remove the
 * existing KNOX container or to install a new one, depending on whether one is present now.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

import com.valtalio.dynamic_defense.security.container.ContainerUtils;

class ContainerToggleListener implements View.OnClickListener{
	final AdminActivity activity;
	ContainerToggleListener(AdminActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		// Presence is checked at click time, so the prompt text and the accept handler wired below
		// match the current state.
		if(ContainerUtils.hasKnoxContainer()) {
			//Confirmation dialog for removal
			activity.questionTitle.setText("Remove Container");
			activity.questionMessage.setText("Are you sure you want to uninstall the KNOX Container?");
			activity.questionDialog.show();
			activity.questionAcceptButton.setOnClickListener(new RemoveContainerListener(this));
		} else {
			activity.questionTitle.setText("Install Container");
			activity.questionMessage.setText("Do you want to install a KNOX Container?");
			activity.questionDialog.show();
			activity.questionAcceptButton.setOnClickListener(new InstallContainerListener(this));
		}
		
		
	}
}
