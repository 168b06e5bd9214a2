/*
 * Enforces an app whitelist through the enterprise ApplicationPolicy, either inside the Knox
 * container or device-wide. applyAppPolicy gets the policy from getApplicationPolicy and clears
 * old whitelist entries through clearAppWhitelist. It then rebuilds the whitelist from a loaded
 * Whitelist, the installer's APK names and SystemPackages, blacklists everything else, and
 * uninstalls installed packages on neither list. Both public methods return false only when no
 * policy object could be obtained.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.AppControlInfo;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.security.policy.SystemPackages;
import com.valtalio.dynamic_defense.security.policy.Whitelist;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AppPolicyManager extends Whitelist {

	private static final String TAG = AppPolicyManager.class.getSimpleName();
	
	/**
	 * The private constructor blocks instances; every entry point is static.
	 */
	private AppPolicyManager() {
		
	}
	
	public static boolean applyAppPolicy(Context context, boolean isKnoxEnv) {
		
		boolean result;
		
		ApplicationPolicy appPolicy = getApplicationPolicy(context, isKnoxEnv);
		
		if (appPolicy == null) {
			
			result = false;
			
		} else {
			
			//	Clear the existing whitelist:
			clearAppWhitelist(context, isKnoxEnv);
			
			String[] appPkgArray = appPolicy.getInstalledApplicationsIDList();
			// The array is copied into an ArrayList because Arrays.asList gives a fixed-size list
			// and entries are removed below; whatever is left after both loops gets uninstalled.
			List<String> installedApps = new ArrayList<String>(Arrays.asList(appPkgArray));

    		Whitelist whitelist;
			
			if (isKnoxEnv) {
				// Knox mode starts from the enforced list and device mode from the default list.
				whitelist = Whitelist.loadEnforced(context);
			} else {
				whitelist = Whitelist.loadDefault(context);

			}
    		
    		// APK names reported by the installer are added so packages it installed stay
    		// whitelisted and are not uninstalled.
    		List<String> apkNames = com.valtalio.dynamic_defense.install.ApkInstaller.listInstalledApkNames(context, false);
    		
    		for(String pkgName : apkNames) {
    			
    			whitelist.addEntry(pkgName);
    			
    		}
    		
    		String[] whitelistApps = whitelist.toArray();

    		//	Add approved applications to the whitelist:
    		for(String app : whitelistApps) {			
    			
    			appPolicy.addAppPackageNameToWhiteList(app);
    			
    			//	This app will be allowed to remain.
    			if(installedApps.contains(app)) {
    				// The contains check guards the removal, which drops one matching entry from
    				// the uninstall candidates.
    				installedApps.remove(app);
    			}
    		}
    		
    		//	Add system packages:
    		for (String app : SystemPackages.packageNames) {

    			appPolicy.addAppPackageNameToWhiteList(app);
    				
    			if (installedApps.contains(app)) {
    				installedApps.remove(app);
    			}
    			
    		}
    		
			//	NOTE: this will effectively block all user-added apps
			appPolicy.addAppPackageNameToBlackList(".*");

    		//	Uninstall anything that remains in the installedApps list:
    		if (installedApps.size() > 0) {
    			
    	        // Only packages absent from both the whitelist and SystemPackages reach this call;
    	        // for example, installed {a, b, c} with whitelist {a} and system packages {b}
    	        // uninstalls only c.
    	        List<String> failedAppsList = appPolicy.uninstallApplications(installedApps);
    	        
    	        if (failedAppsList == null) {
    	        	Log.d(TAG, "Unable to uninstall some applications");
    	        }
    			
    		}
    			
			// True is returned whatever the uninstall outcome, so the result only shows whether a
			// policy was available.
			result = true;
		}
		
		return result;
	}
	
	public static boolean clearAppWhitelist(Context context, boolean isKnoxEnv) {
		
		boolean result;
		
		ApplicationPolicy appPolicy = getApplicationPolicy(context, isKnoxEnv);
		
		if (appPolicy == null) {
			
			result = false;
			
		} else {
		
			// Each AppControlInfo holds a group of whitelist entries, and every entry in every
			// group is removed one at a time.
			List<AppControlInfo> listOfWhiteLists = appPolicy.getAppPackageNamesAllWhiteLists();
			
			Iterator<AppControlInfo> whiteListIterator = listOfWhiteLists.iterator();
			
			while (whiteListIterator.hasNext()) {
				AppControlInfo whitelist = whiteListIterator.next();
				for(String app : whitelist.entries) {
					appPolicy.removeAppPackageNameFromWhiteList(app);
				}
			}
			
			result = true;
		}
		
		return result;
	}
	
	private static ApplicationPolicy getApplicationPolicy(Context context, boolean isKnoxEnv) {
		// This stays null in Knox mode when there is no container or no container manager, which
		// makes both callers return false.
		ApplicationPolicy appPolicy = null;
		
		if (isKnoxEnv) {
			
			if (com.valtalio.dynamic_defense.security.container.ContainerUtils.hasKnoxContainer()) {
				int id = com.valtalio.dynamic_defense.security.container.ContainerUtils.getContainerId();
				KnoxContainerManager knoxContainerManager = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(context, id);
				if (knoxContainerManager != null) {
					appPolicy = knoxContainerManager.getApplicationPolicy();
				}			
			}
			
		} else {
			
			EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
			appPolicy = edm.getApplicationPolicy();
			
		}
		
		return appPolicy;
	}
	

}
