/*
 * Runnable that DeviceControl.factoryReset posts with a delay; when run it logs and wipes device
 * data with no extra flags.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.util.Log;

final class FactoryResetTask implements Runnable {
	
	final DevicePolicyManager devicePolicy;
	
	FactoryResetTask(DevicePolicyManager dpm) {
		devicePolicy = dpm;
	}

	@Override
	public void run() {
		Log.v(DeviceControl.TAG, "Phone is factory resetting.");
		devicePolicy.wipeData(0);
	}
}
