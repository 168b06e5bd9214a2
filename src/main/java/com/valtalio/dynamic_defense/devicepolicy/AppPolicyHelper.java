/*
 * Protects apps listed by PolicyLoader from uninstallation and force stop, in the container or on
 * the device. loadPolicyList with false supplies the uninstall-block list, and with true the
 * force-stop list; applyProtection checks a package name against both. protectPackage handles one
 * package and protectInstalledApps every installed one. unprotectInstalledApps reverses both
 * protections, and startInstalledApps launches listed apps that are not running.
 * getApplicationPolicy returns null when a container is requested but none exists.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.PolicyLoader;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.List;

public class AppPolicyHelper {
	private static final String TAG = AppPolicyHelper.class.getSimpleName();
	
	public static void startInstalledApps(Context context) {
		// Runs for the container first, then the device; each call checks its own policy flag, so
		// either may do nothing.
		startProtectedApps(context, true);
		startProtectedApps(context, false);		
	}
	
	public static void protectPackage(Context context, String packageName, boolean inContainer) {
		// Nothing happens when the policy is disabled for the chosen target; a null policy object
		// is tolerated later by applyProtection.
		if ( PolicyLoader.isPolicyEnabled(context, inContainer) ) {
			List<String> uninstallBlockList = PolicyLoader.loadPolicyList(context, false, inContainer);
			List<String> forceStopList = PolicyLoader.loadPolicyList(context, true, inContainer);
			ApplicationPolicy appPolicy = getApplicationPolicy(context, inContainer);
			applyProtection(packageName, appPolicy, uninstallBlockList, forceStopList);
		}
	}
	
	public static void protectInstalledApps(Context context, boolean inContainer) {
		ApplicationPolicy appPolicy = getApplicationPolicy(context, inContainer);
		// A missing policy object and a disabled policy both mean no change.
		if ( (appPolicy == null) || (!PolicyLoader.isPolicyEnabled(context, inContainer)) ) {			
			return;
		}
		List<String> uninstallBlockList = PolicyLoader.loadPolicyList(context, false, inContainer);
		List<String> forceStopList = PolicyLoader.loadPolicyList(context, true, inContainer);		
		String[] pkgNames = appPolicy.getInstalledApplicationsIDList();
		
		for (String pkgName : pkgNames) {
			applyProtection(pkgName, appPolicy, uninstallBlockList, forceStopList);
		}		
	}	
	
	private static void applyProtection(String packageName, ApplicationPolicy appPolicy,
										List<String> uninstallBlockList, List<String> forceStopList) {
		if ( appPolicy == null ) {
			return;
		}
		
		if ( uninstallBlockList.contains(packageName) ) {
			appPolicy.setApplicationUninstallationDisabled(packageName);
		}
		if ( forceStopList.contains(packageName) ) {
			// Force-stop protection also blocks uninstall, so a package listed only here still
			// gets both protections.
			appPolicy.setApplicationUninstallationDisabled(packageName);
			// Packages are added one call at a time, each as a single-element list.
			List<String> forceStopEntry = new ArrayList<String> ();		
			forceStopEntry.add(packageName);
			appPolicy.addPackagesToForceStopBlackList(forceStopEntry);	
		}
	}
	
	public static void unprotectInstalledApps(Context context, boolean inContainer) {
		ApplicationPolicy appPolicy = getApplicationPolicy(context, inContainer);
		if ( appPolicy == null ) {
			return;
		}
		// Runs whether or not the policy is enabled. It clears the whole force-stop list, then
		// re-enables uninstall for every installed app, not only the listed ones.
		appPolicy.clearPackagesFromForceStopList();
		String[] pkgNames = appPolicy.getInstalledApplicationsIDList();
		
		for (String pkgName : pkgNames) {
			appPolicy.setApplicationUninstallationEnabled(pkgName);
		}
	}	
	
	private static ApplicationPolicy getApplicationPolicy(Context context, boolean fromContainer) {
		if (fromContainer) {
			if (ContainerUtils.hasKnoxContainer()) {
				KnoxContainerManager knox = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, 
						ContainerUtils.getContainerId());
				
				return knox.getApplicationPolicy();
			}
			return null;
		}
		else
			return (new EnterpriseDeviceManager(context)).getApplicationPolicy();
	}
	private static void startProtectedApps(Context context, boolean inContainer) {
		if ( !PolicyLoader.isPolicyEnabled(context, inContainer) ) 
			return;
		
		ApplicationPolicy appPolicy = getApplicationPolicy(context, inContainer);
		
		if ( appPolicy == null ) {
			return;
		}		
		List<String> forceStopList = PolicyLoader.loadPolicyList(context, true, inContainer);
		
		for (String pkg : forceStopList) {
			// Apps that are not installed are skipped, and running ones are left alone. For
			// example, with list [a, b], a running and b stopped, only b is started.
			if (appPolicy.isApplicationInstalled(pkg) && !appPolicy.isApplicationRunning(pkg)) {
				appPolicy.startApp(pkg, null);
			}
		}		
	}
}
