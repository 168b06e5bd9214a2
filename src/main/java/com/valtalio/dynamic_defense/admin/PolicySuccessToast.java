package com.valtalio.dynamic_defense.admin;

import android.widget.Toast;

/**
 * Shows a toast telling the user that a new policy was applied to the device.
 */
class PolicySuccessToast implements Runnable {
	
	/**
	 * The context is read when run() executes, not when the toast object is built.
	 */
	final AdminPolicyManager outer;
	
	PolicySuccessToast(final AdminPolicyManager apm) {
		outer = apm;
	}
	

	/**
	 * Toast needs a Looper thread, so this must run on the main thread.
	 */
	@Override
	public void run() {
		Toast.makeText(outer.context, 
				"A new policy has successfully been applied.", Toast.LENGTH_LONG).show();

	}

}
