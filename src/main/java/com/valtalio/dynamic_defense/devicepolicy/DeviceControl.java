/*
 * Static helpers that carry out device-level actions. They lock the screen and schedule a delayed
 * factory wipe through DevicePolicyManager, reboot after a delay through EnterpriseDeviceManager,
 * and lock, unlock or remove the Knox container through ContainerUtils. The wipe is split into two
 * Runnables posted to the main looper: a warning toast right away and the wipe after the delay.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.valtalio.dynamic_defense.receivers.AdminReceiver;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

public class DeviceControl {

	/**
	 * Package-private so FactoryResetTask logs under the same tag.
	 */
	static final String TAG = DeviceControl.class.getSimpleName();
	
	public static void lockDevice(Context context) {

		DevicePolicyManager devicePolicy = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		devicePolicy.lockNow();

	}

	public static void factoryReset(Context context, int delay) {
		
		DevicePolicyManager devicePolicy = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		ComponentName componentName = new ComponentName(context, AdminReceiver.class);

		// Wiping requires the AdminReceiver component to be an active device admin; otherwise only
		// a toast appears and nothing is scheduled.
		if (devicePolicy.isAdminActive(componentName)) {

			Handler delayHandler = new Handler(context.getMainLooper());
			delayHandler.post(new ResetWarningTask(context));
			// delay is in milliseconds, as postDelayed expects, and the wipe runs on the main
			// thread once it elapses.
			delayHandler.postDelayed(new FactoryResetTask(devicePolicy), delay);

		} else {

			Toast.makeText(context, "Not active device admin?!", Toast.LENGTH_SHORT).show();

		}

	}
	
	
	public static void reboot(Context context, int delay, String reason) {
		
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
		
	    try {
	    	// Blocks the calling thread for delay milliseconds; if interrupted, the error is
	    	// logged and the reboot goes ahead at once.
	    	Thread.sleep(delay);
	    } catch(InterruptedException e) {
	        Log.e(TAG,"Reboot - interrupted: "+e);
	    }
	    	    
	    edm.reboot(reason);
		
	}
	
	public static void lockKnoxContainer(Context context) {
		// Does nothing when Knox is unavailable. The getContainerId value is used as the container
		// id.
		if (com.valtalio.dynamic_defense.security.container.ContainerUtils.hasKnoxContainer()) {
			int id = com.valtalio.dynamic_defense.security.container.ContainerUtils.getContainerId();
			KnoxContainerManager knoxContainerManager = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, id);
			knoxContainerManager.lock();
		}
	}
	
	public static void unlockKnoxContainer(Context context) {
		if (com.valtalio.dynamic_defense.security.container.ContainerUtils.hasKnoxContainer()) {
			int id = com.valtalio.dynamic_defense.security.container.ContainerUtils.getContainerId();
			KnoxContainerManager knoxContainerManager = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, id);
			knoxContainerManager.unlock();
		}
	}
	
	public static void resetKnoxContainer(Context context) {
		
		com.valtalio.dynamic_defense.security.container.ContainerUtils.removeContainer(context);
		
	}


}
