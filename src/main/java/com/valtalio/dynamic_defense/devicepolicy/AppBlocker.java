/*
 * Applies an app blacklist through the Knox ApplicationPolicy, either inside the Knox container or
 * on the device itself. getPolicy picks the policy object, and each public method returns false
 * when that object is null. blockApps first wipes every existing blacklist through
 * clearBlacklists, then blacklists each entry from the chosen list and disables or uninstalls the
 * app when it is installed. enableInstalledApps turns every installed app back on.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.AppControlInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.Blacklist;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.List;

public class AppBlocker extends Blacklist {
	private static final String TAG = AppBlocker.class.getSimpleName();
	
	/**
	 * Private constructor; every member is static, so the class is used without instances.
	 */
	private AppBlocker() {
	}
	
	/**
	 * inContainer selects both the target (container or device) and the source list (enforced or
	 * default).
	 */
	public static boolean blockApps(Context context, boolean inContainer) {
		// Stays true unless a blacklist add fails or no policy exists; the outcomes of disable and
		// uninstall do not affect it.
		boolean result = true;
		ApplicationPolicy appPolicy = getPolicy(context, inContainer);
		if (appPolicy != null) {		
			// Clearing first makes the new list replace, rather than merge with, whatever was
			// blacklisted before.
			clearBlacklists(context, inContainer);
			List<String> packageNames = null;
			if (inContainer) {
				packageNames = Blacklist.loadEnforced(context).getEntries();
			}
			else {
				packageNames = Blacklist.loadDefault(context).getEntries();
			}
			
			PackageManager pm = context.getPackageManager();			
			
			for (String entry: packageNames) {
				boolean added = appPolicy.addAppPackageNameToBlackList(entry);
				// A failed add is logged and recorded, but the loop still continues with the next
				// entry.
				if (!added) {
					result = false;
					Log.v(TAG, "Failed: " + entry);
				}
				
				ApplicationInfo app = null;
				try {
					app = pm.getApplicationInfo(entry, 0);
				} 
				catch (PackageManager.NameNotFoundException e) {
					// A package that is not installed stays blacklisted; it is only skipped for
					// disable or uninstall.
					Log.v(TAG, "Package not found: " + e.getMessage());
				}
				if (app != null) {
					// System apps are disabled, all others are uninstalled
					boolean isSystemApp = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
					if (isSystemApp) {
						appPolicy.setDisableApplication(entry);
					}
					else {
						appPolicy.uninstallApplication(entry, false);
					}
				}
			}
		}
		else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Re-enables every installed app in one setApplicationStateList call; returns false when no
	 * policy is available or the installed list is null.
	 */
	public static boolean enableInstalledApps(Context context, boolean inContainer) {
		boolean result = false;
		ApplicationPolicy appPolicy = getPolicy(context, inContainer);
		
		if (appPolicy != null) {
			String[] apps = appPolicy.getInstalledApplicationsIDList();
			if ( apps != null ) {
				appPolicy.setApplicationStateList(apps, true);
				result = true;
			}
		}
		return result;		
	}
	
	public static boolean clearBlacklists(Context context, boolean inContainer) {
		boolean result = true;
		ApplicationPolicy appPolicy = getPolicy(context, inContainer);
		if (appPolicy != null) {
			List<AppControlInfo> blacklist = appPolicy.getAppPackageNamesAllBlackLists();
			// Removes entries group by group across all blacklist groups. Failed removals are
			// ignored, so the result only reports whether a policy was found.
			for (AppControlInfo blacklistEntry: blacklist) {
				List<String> entries = blacklistEntry.entries;
				for (String entry: entries) {
					appPolicy.removeAppPackageNameFromBlackList(entry);
				}
			}
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns null when a container is requested but ContainerUtils reports none, or when no
	 * KnoxContainerManager exists for its id. Callers must check for null.
	 */
	private static ApplicationPolicy getPolicy(Context context, boolean inContainer) {
		ApplicationPolicy appPolicy = null;
		if (inContainer) {
			if (ContainerUtils.hasKnoxContainer()) { 
			  
				int status = ContainerUtils.getContainerId();
				KnoxContainerManager knox = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, status);
				
				if (knox != null) 
					appPolicy = knox.getApplicationPolicy();
			}
		}
		else {
			EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
			appPolicy = edm.getApplicationPolicy();
		}
		return appPolicy;
	}
}
