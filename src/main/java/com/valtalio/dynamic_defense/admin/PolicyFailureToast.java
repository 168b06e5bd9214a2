package com.valtalio.dynamic_defense.admin;

import android.widget.Toast;

/**
 * Shows a toast telling the user that a policy could not be applied.
 */
class PolicyFailureToast implements Runnable {
	
	final AdminPolicyManager outer;
	final String message;
	
	/**
	 * message is appended after the fixed "Cannot Apply Policy: " prefix.
	 */
	PolicyFailureToast(final AdminPolicyManager apm, final String message) {
		outer = apm;
		this.message = message;
	}
	

	@Override
	public void run() {
		Toast.makeText(outer.context, 
				"Cannot Apply Policy: " + message, Toast.LENGTH_LONG).show();

	}

}
