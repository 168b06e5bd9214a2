/*
 * Static wrappers over the enterprise WifiPolicy: one adds SSIDs to its whitelist and the other
 * turns SSID restriction on or off.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.WifiPolicy;
import android.content.Context;

import java.util.List;

public class WifiPolicyManager {

	private static final String TAG = WifiPolicyManager.class.getSimpleName();
	
	private WifiPolicyManager() {}
	
	/**
	 * The raw List is passed straight to the policy with no null or empty check; each call gets a
	 * fresh EnterpriseDeviceManager.
	 */
	public static void addWifiSsidWhitelist(Context context, List ssidWhitelist) {
		
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
		
		WifiPolicy wifiPolicy = edm.getWifiPolicy();
		
		wifiPolicy.addWifiSsidsToWhiteList(ssidWhitelist, true);

	}
	
	public static void setWifiSsidRestriction(Context context, boolean applyWhitelist) {
		
		EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);		
		WifiPolicy wifiPolicy = edm.getWifiPolicy();
		wifiPolicy.activateWifiSsidRestriction(applyWhitelist);
	}

}
