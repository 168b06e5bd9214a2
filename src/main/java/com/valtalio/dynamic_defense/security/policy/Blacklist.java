/*
 * Loads the device or container blacklist from the policy XML and offers static helpers that check
 * a package against it and push the enabled state to AppBlocker. Every static helper creates a new
 * PolicyXmlHandler. isBlacklisted creates two: one for the enabled check and one in the
 * constructor for the entries. The set methods record the policy flag in default shared
 * preferences and then either block apps or clear the blacklists.
 */
package com.valtalio.dynamic_defense.security.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.AppBlocker;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

/**
 * A package rule list read from the policy XML. inContainer set to true selects the
 * container rules, and false selects the device rules.
 */
public class Blacklist extends PolicyList {
	private static final String logTag = Blacklist.class.getSimpleName();


	protected Blacklist(){	}
	
	/**
	 * If the handler cannot be built, the error is logged and the object keeps what the PolicyList
	 * constructor set: an empty ArrayList and enabled false.
	 */
	private Blacklist(Context context, boolean inContainer){
		PolicyXmlHandler xmlHandler;
		
		try{
			xmlHandler = new PolicyXmlHandler(context);
		}catch(Exception e){
			Log.e(logTag, "Blacklist: " + e);
			return;
		}
	
		if(inContainer){
			this.entries = xmlHandler.getContainerBlacklistRules().getEntries();
			this.enabled = xmlHandler.getContainerBlacklistRules().isEnabled();
		}
		else{
			this.entries = xmlHandler.getBlacklistRules().getEntries();
			this.enabled = xmlHandler.getBlacklistRules().isEnabled();
		}
	}
	
	/**
	 * Device scope, because inContainer is false.
	 */
	public static Blacklist loadDefault(Context context) {
		return new Blacklist(context, false);
	}
	
	/**
	 * Returns false without loading entries when the list is disabled or the policy cannot be
	 * read. Otherwise the match ignores case, so "Com.Example" matches an entry "com.example".
	 */
	public static boolean isBlacklisted(Context context, String packageName, boolean inContainer){
		if (!isBlacklistEnabled(context, inContainer))
			return false;
		
		Blacklist blacklist = new Blacklist(context,inContainer);

		return blacklist.containsEntry(packageName);
	}

	/**
	 * A failure to read the policy counts as disabled.
	 */
	public static boolean isBlacklistEnabled(Context context, boolean inContainer){
		PolicyXmlHandler policyReader;
		
		try {
			policyReader = new PolicyXmlHandler(context);
		} catch (Exception e) {
			Log.e(logTag, "Exception Reading Policy");
			return false;
		}
		
		if (inContainer){
			return policyReader.getContainerBlacklistRules().isEnabled();
		}else {
			return policyReader.getBlacklistRules().isEnabled();
		}
	}

	/**
	 * Container scope, because inContainer is true.
	 */
	public static Blacklist loadEnforced(Context context) {
		return new Blacklist(context, true);
	}

	public static boolean enableInstalledApps(Context context, boolean inContainer) {
		return AppBlocker.enableInstalledApps(context, inContainer);
	}

	/**
	 * The preference is written in both branches, so it mirrors the current policy flag. apply()
	 * saves it asynchronously. The result is blockApps when enabled and clearBlacklists for device
	 * scope when disabled.
	 */
	public static boolean setDeviceBlacklistEnabled(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		if(isBlacklistEnabled(context, false)){
			sharedPreferences.edit()
				.putBoolean("device-blacklist-enabled?", true)
				.apply();
			
			return AppBlocker.blockApps(context, false);
		}
		else {
			sharedPreferences.edit()
			.putBoolean("device-blacklist-enabled?", false)
			.apply();	
		}
		
		return AppBlocker.clearBlacklists(context, false);
	}

	/**
	 * Unlike the device variant, the preference is written only when the list is enabled. When it
	 * is disabled, the stored value is left as it was and only the container blacklists are
	 * cleared.
	 */
	public static boolean setContainerBlacklistEnabled(Context context) {
		if (isBlacklistEnabled(context, true)){
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			sharedPreferences.edit()
				.putBoolean("container-blacklist-enabled?", true)
				.apply();
			
			return AppBlocker.blockApps(context, true);
		}
		
		return AppBlocker.clearBlacklists(context, true);
	}
}
