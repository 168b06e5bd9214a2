/*
 * Click handler that closes the admin activity's shared question dialog without acting on its
 * question.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.view.View;

class AdminDismissListener implements View.OnClickListener{
	final AdminActivity activity;
	
	AdminDismissListener(AdminActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.questionDialog.dismiss();
	}
}
