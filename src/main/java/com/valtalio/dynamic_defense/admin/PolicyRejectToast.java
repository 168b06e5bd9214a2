/*
 * As a Runnable, shows a long toast using the manager's context, with the given message placed
 * after "Cannot Apply Policy: ".
 */
package com.valtalio.dynamic_defense.admin;

import android.widget.Toast;

class PolicyRejectToast implements Runnable {
	
	final AdminPolicyManager outer;
	final String message;
	
	PolicyRejectToast(final AdminPolicyManager apm, final String message) {
		outer = apm;
		this.message = message;
	}
	

	@Override
	public void run() {
		Toast.makeText(outer.context, 
				"Cannot Apply Policy: " + message, Toast.LENGTH_LONG).show();

	}

}
