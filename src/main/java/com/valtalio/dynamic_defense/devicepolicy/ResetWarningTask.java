/*
 * Runnable that DeviceControl.factoryReset posts first, showing a long toast that warns of the
 * coming reset.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.content.Context;
import android.widget.Toast;

final class ResetWarningTask implements Runnable {
	
	final Context context;
	
	ResetWarningTask(Context c) {
		context = c;
	}

	@Override
	public void run() {
		Toast.makeText(context, "This device will reset to factory defaults in 30 seconds.", Toast.LENGTH_LONG).show();
	}
}
