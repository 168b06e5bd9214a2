/*
 * Installs, uninstalls, updates and checks apps through the Knox ApplicationPolicy of either the
 * container or the device. Each method resolves the policy the same way. With inContainer set, it
 * uses the container id from ContainerUtils and returns false at once when no container exists;
 * otherwise it uses the device-wide EnterpriseDeviceManager. The three changing methods log a
 * SecurityException from the policy call and return false.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

public class AppInstaller {
	private static final String TAG = AppInstaller.class.getSimpleName();
	
	/**
	 * apkPath is passed straight to installApplication; the result is true only if that call
	 * succeeded.
	 */
	public static boolean installApp(Context context, String apkPath, boolean inContainer) {
		ApplicationPolicy appPolicy = null;
		boolean result = false;
		
		// With no container, the method returns false without touching the device-wide policy.
		if (inContainer) {
			if (ContainerUtils.hasKnoxContainer()) {
				KnoxContainerManager knox = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, 
						ContainerUtils.getContainerId());
				
				appPolicy = knox.getApplicationPolicy();
			}
			else
				return result;
		}
		else {
			EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
			appPolicy = edm.getApplicationPolicy();
		}
		try {
			result = appPolicy.installApplication(apkPath, false);
		}
		catch (SecurityException e) {
			Log.e(TAG, "SecurityException: " + e);
		}
		return result;
	}
	
	public static boolean uninstallApp(Context context, String packageName, boolean inContainer) {
		ApplicationPolicy appPolicy = null;
		boolean result = false;
		
		if (inContainer) {
			if (ContainerUtils.hasKnoxContainer()) {
				KnoxContainerManager knox = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, 
						ContainerUtils.getContainerId());
				
				appPolicy = knox.getApplicationPolicy();
			}
			else
				return result;
		}
		else {
			EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
			appPolicy = edm.getApplicationPolicy();
		}
		try {
			// A false result here also covers the case where a SecurityException was caught.
			result = appPolicy.uninstallApplication(packageName, false);
		}
		catch (SecurityException e) {
			Log.e(TAG, "SecurityException: " + e);
		}
		return result;
	}	
	public static boolean updateApp(Context context, String apkPath, boolean inContainer) {
		ApplicationPolicy appPolicy = null;
		boolean result = false;
		
		if (inContainer) {
			if (ContainerUtils.hasKnoxContainer()) {
				KnoxContainerManager knox = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, 
						ContainerUtils.getContainerId());
				
				appPolicy = knox.getApplicationPolicy();
			}
			else
				return result;
		}
		else {
			EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
			appPolicy = edm.getApplicationPolicy();
		}
		try {
			// updateApplication takes only the APK path, with no second flag as installApplication
			// has.
			result = appPolicy.updateApplication(apkPath);
		}
		catch (SecurityException e) {
			Log.e(TAG, "SecurityException: " + e);
		}
		return result;
	}
	
	public static boolean isAppInstalled(Context context, String packageName, boolean inContainer) {
		ApplicationPolicy appPolicy = null;
		boolean result = false;
		
		if (inContainer) {
			if (ContainerUtils.hasKnoxContainer()) {
				KnoxContainerManager knox = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, 
						ContainerUtils.getContainerId());
				
				appPolicy = knox.getApplicationPolicy();
			}
			else
				return result;
		}
		else {
			EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
			appPolicy = edm.getApplicationPolicy();
		}

		// No SecurityException is caught here, so one thrown by the policy call propagates to the
		// caller.
		result = appPolicy.isApplicationInstalled(packageName);
		return result;
	}
}
