package com.valtalio.dynamic_defense.security.policy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.AppPolicyHelper;
import com.valtalio.dynamic_defense.install.ApkInstaller;
import com.valtalio.dynamic_defense.security.MonitorService;

import java.util.List;

/**
 * Static helpers that check single packages or all installed packages against the device
 * blacklist, whitelist and install-source rules, and report violations through MonitorService.
 */
public class PackageScanner {
	private static final String logTag = PackageScanner.class.getSimpleName();

	/**
	 * The result of each check is ignored here. The scan relies on isFromUnknownSource calling
	 * ApkInstaller.uninstallApp for every package it flags.
	 */
	public static void scanInstalledPackages(Context context) {
		List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);

		for (PackageInfo packageInfo : packages) {
			isFromUnknownSource(context, packageInfo.packageName);
		}
	}

	public static void setProtection(Context context, boolean inContainer) {
		AppPolicyHelper.protectInstalledApps(context, inContainer);
	}

	/**
	 * inContainer is false, so only the device rule sets are used here, never the container ones. A
	 * package can get both a blacklist and a whitelist report in one call. Protection is applied
	 * after the checks have reported.
	 */
	public static void checkPackage(MonitorService service, String packageName) {
		Context context = service.getApplicationContext();
		boolean inContainer = false;

		if (Blacklist.isBlacklisted(context, packageName, inContainer)) {
			service.report("Device Blacklist Violation", packageName);
		}
		
		if (Whitelist.isWhitelistViolation(context, packageName, inContainer)) {
			service.report("Device Whitelist Violation", packageName);
		}
		
		checkUnknownSource(service, packageName);
		AppPolicyHelper.protectPackage(context, packageName, inContainer);
	}

	/**
	 * The flag starts from the installer name, and the later steps can only set it back to false.
	 * So a system app, an app installed by this app, or this app itself is never flagged, whatever
	 * its installer.
	 */
	public static boolean isFromUnknownSource(Context context, String packageName) {
		// check if unknown sources is enabled on policy
		if (com.valtalio.dynamic_defense.policies.PolicyManager.isPolicyEnabled(
				context, "Unknown Sources", false)) {
			// When the policy allows unknown sources, nothing is flagged or passed to
			// ApkInstaller.
			return false;
		}
		
		boolean unknownSource = false;
		PackageManager packageManager = context.getPackageManager();
		String installerPackageName = packageManager
				.getInstallerPackageName(packageName);

		// if no installer
		if (installerPackageName == null) {
			// No recorded installer, for example an app sideloaded over adb, counts as an unknown
			// source.
			unknownSource = true;
		} else if (installerPackageName.equals("com.android.vending"))
			unknownSource = false;
		else
			unknownSource = true;

		if (installerPackageName != null) {
			if (installerPackageName.equals("com.valtalio.dynamic_defense")) {
				Log.d(logTag, "EDD installed: " + packageName);
				unknownSource = false;
			}
		}

		try {
			// flag of 0 means no required flags
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(packageName, 0);

			// FLAG_SYSTEM is bit 0, so the masked value is either 0 or 1.
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
				unknownSource = false;
			}

		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, the flag from the installer check is kept.
			Log.e(logTag, "Unknown Sources Check: ", e);
		}
		
		if (packageName.equalsIgnoreCase(context.getPackageName())) {
			unknownSource = false;
		}
		
		if (unknownSource) {
			// This runs only for flagged packages, on every call, including from
			// scanInstalledPackages.
			ApkInstaller.uninstallApp(context, packageName, false);
		}
		return unknownSource;

	}

	public static void startInstalledApps(Context context) {
		AppPolicyHelper.startInstalledApps(context);
	}

	public static void removeProtection(Context context, boolean inContainer) {
		AppPolicyHelper.unprotectInstalledApps(context, inContainer);
		AppPolicyHelper.unprotectInstalledApps(context, inContainer);
	}
	
	public static void checkUnknownSource(MonitorService service, String packageName) {
		if (isFromUnknownSource(service.getApplicationContext(), packageName)) {
			service.report("Unknown Sources Enabled", packageName);
		}
	}	
}
