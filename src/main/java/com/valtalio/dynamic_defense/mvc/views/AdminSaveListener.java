/*
 * Save-button handler that fills the admin activity's single question dialog and points its accept
 * button at a confirmation handler.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class AdminSaveListener implements View.OnClickListener{
	final AdminActivity activity;
	
	AdminSaveListener(AdminActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		//Confirmation dialog for save
		activity.questionTitle.setText("Save Changes");
		activity.questionMessage.setText("Are you sure you want to save the changes?");
		activity.questionDialog.show();
		// The accept listener is replaced on each show, so the dialog acts on whichever question
		// set it last.
		activity.questionAcceptButton.setOnClickListener(new AdminSaveConfirmListener(this));
	}
}
