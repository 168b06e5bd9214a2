/*
 * Loads the device or container whitelist from the policy XML and offers static helpers that
 * decide whether a package breaks it and push the enabled state to AppPolicyManager. Every static
 * helper creates its own PolicyXmlHandler, and isWhitelistViolation creates two of them. The set
 * methods record the policy flag in default shared preferences and then either apply the app
 * policy or clear the whitelist.
 */
package com.valtalio.dynamic_defense.security.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.AppPolicyManager;
import com.valtalio.dynamic_defense.install.ApkInstaller;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

import java.util.List;

/**
 * The whitelist rule list. inContainer set to true selects the container rules, and
 * false selects the device rules.
 */
public class Whitelist extends PolicyList{
	private static final String logTag = Whitelist.class.getSimpleName();
	
	protected Whitelist(){}
	
	/**
	 * If the handler cannot be built, the error is logged and the object keeps an empty list with
	 * enabled set to false.
	 */
	private Whitelist(Context context, boolean inContainer){
		PolicyXmlHandler xmlHandler;
		
		try{
			xmlHandler = new PolicyXmlHandler(context);
		}catch(Exception e){
			Log.e(logTag, "Whitelist: " + e);
			return;
		}
	
		if(inContainer){
			this.entries = xmlHandler.getContainerWhitelistRules().getEntries();
			this.enabled = xmlHandler.getContainerWhitelistRules().isEnabled();
		}
		else{
			this.entries = xmlHandler.getWhitelistRules().getEntries();
			this.enabled = xmlHandler.getWhitelistRules().isEnabled();
		}
	}
	
	public static Whitelist loadDefault(Context context){
		return new Whitelist(context, false);
	}
	
	/**
	 * Adds every name from listInstalledApkNames for the same scope to the loaded whitelist, so a
	 * package is a violation only if it is in neither list. For example, with whitelist {a} and
	 * installed list {b}, package c gives true and package b gives false. A disabled list or an
	 * unreadable policy gives false.
	 */
	public static boolean isWhitelistViolation(Context context, String packageName, boolean inContainer){
		if(isWhitelistEnabled(context,inContainer)){
			Whitelist whitelist = new Whitelist(context, inContainer);
			List installedPackages = ApkInstaller.listInstalledApkNames(context, inContainer);

			for(Object o : installedPackages){
				whitelist.addEntry((String) o);
			}
			
			return !whitelist.containsEntry(packageName);
		}
		return false;
	}

	/**
	 * A failure to read the policy counts as disabled.
	 */
	public static boolean isWhitelistEnabled(Context context, boolean inContainer) {
		PolicyXmlHandler policyReader;
		
		try {
			policyReader = new PolicyXmlHandler(context);
		} catch (Exception e) {
			Log.e(logTag, "Exception Reading Policy");
			return false;
		}
		
		if (inContainer){
			return policyReader.getContainerWhitelistRules().isEnabled();
		}else {
			return policyReader.getWhitelistRules().isEnabled();
		}
	}

	public static Whitelist loadEnforced(Context context) {
		return new Whitelist(context, true);		
	}
	
	/**
	 * The preference mirrors the policy flag in both branches. The result is applyAppPolicy for
	 * device scope when enabled and clearAppWhitelist when disabled.
	 */
	public static boolean setDeviceWhitelistEnabled(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (isWhitelistEnabled(context, false)){
			sharedPreferences.edit()
				.putBoolean("device-whitelist-enabled?", true)
				.apply();
			
			return AppPolicyManager.applyAppPolicy(context, false);
		}
		else {
			sharedPreferences.edit()
			.putBoolean("device-whitelist-enabled?", false)
			.apply();	
		}
		
		return AppPolicyManager.clearAppWhitelist(context, false);
	}

	/**
	 * The container preference is written only when the list is enabled. When it is disabled, the
	 * stored value stays as it was and only the container whitelist is cleared.
	 */
	public static boolean setContainerWhitelistEnabled(Context context) {
		if (isWhitelistEnabled(context, true)){
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			sharedPreferences.edit()
				.putBoolean("container-whitelist-enabled?", true)
				.apply();
			
			return AppPolicyManager.applyAppPolicy(context, true);
		}
		
		return AppPolicyManager.clearAppWhitelist(context, true);
	}

}
