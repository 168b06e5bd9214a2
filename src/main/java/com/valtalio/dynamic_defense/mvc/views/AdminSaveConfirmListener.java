/*
 * Accept-button handler for the save confirmation: it provisions only when the admin activity is
 * in admin mode, and otherwise warns with a toast.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;
import android.widget.Toast;

class AdminSaveConfirmListener implements View.OnClickListener{
	final AdminSaveListener saveListener;
	
	AdminSaveConfirmListener(AdminSaveListener saveListener){
		this.saveListener = saveListener;
	}
	
	@Override
	public void onClick(View v) {
		if(saveListener.activity.adminEnabled){
			saveListener.activity.provision();
		}
		else{
			Toast.makeText(saveListener.activity.getApplicationContext(), "Changes may only be saved in admin mode.", Toast.LENGTH_LONG).show();
		}
		// Runs in both branches, so the dialog closes whether or not the save ran.
		saveListener.activity.questionDialog.dismiss();
	}
}
