/*
 * Holds the fixed catalog of device policies: their display names, the short key each name maps
 * to, and a readable on/off summary of the stored policy. getAllPolicyNames and getPolicyKeyMap
 * must cover the same names, because callers pair a display name with its key. getPolicySummary
 * instead reads the stored entries through PolicyXmlHandler.
 */
package com.valtalio.dynamic_defense.policies;

import android.content.Context;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyCatalog {
	/**
	 * Builds one line per stored entry as name, a dash and a label from string resources. For
	 * example, Camera enabled and GPS disabled give "Camera - " plus the on label, then "GPS - "
	 * plus the off label, each followed by a newline. If the handler cannot be created, the fixed
	 * no-policy text is returned.
	 */
	public static String getPolicySummary(Context context) {
		String policyString = "No Device Policy Specified";
		PolicyXmlHandler policyHandler;
		
		try {
			policyHandler = new PolicyXmlHandler(context);
		 } catch (Exception e) {
			 return policyString;
		 }
		
		List<PolicyEntry> policies = policyHandler.getFeatures();
		
		policyString = "";
		
		for (PolicyEntry pe : policies) {
			policyString += pe.getPolicyName() + " - ";
			if (pe.isEnabled()) {
				policyString += context.getString(R.string.policy_label_on) + "\n";
			} else {
				policyString += context.getString(R.string.policy_label_off) + "\n";
			}
		}
		
		// The loop leaves an empty string when there are no entries, so the no-policy text is put
		// back here.
		if (policies.size() < 1) {
			policyString = "No Device Policy Specified";
		}
		
		return policyString;
	}
	
	 /**
	  * Returns a new mutable list on every call, so callers such as applyDefaultPolicies can sort
	  * it in place without changing later results. The order here is not alphabetical.
	  */
	 public static List getAllPolicyNames() {
	    	List<String> retval = new ArrayList();
	    	
	    	retval.add("Audio Recording");
	    	retval.add("Android Beam");
	    	retval.add("Bluetooth");
	    	retval.add("Bluetooth Tethering");
	    	retval.add("Camera");
	    	retval.add("Cell Voice");
	    	retval.add("Google Play");
	    	retval.add("GPS");
	    	retval.add("Install Wallpaper");
	    	retval.add("Microphone");
	    	retval.add("MMS");
	    	retval.add("Mock Locations");
	    	retval.add("Android VPN");
	    	retval.add("NFC");
	    	retval.add("Over the Air Updates");
	    	retval.add("Samsung Beam");
	    	retval.add("SMS");
	    	retval.add("Samsung Voice");
	    	retval.add("Unknown Sources");
	    	retval.add("USB Debugging");
	    	retval.add("USB Host Storage");
	    	retval.add("USB Tethering");
	    	retval.add("Video Recording");
	    	retval.add("WAP Push");
	    	retval.add("WiFi");
	    	retval.add("WiFi Direct");
	    	retval.add("WiFi Tethering");
	    	retval.add("YouTube");
	    	retval.add("Verbose Alerts");
	    	retval.add("Cell Data");
	    	retval.add("Automatic Time");
	    	
	    	return retval;
	    }
	    
	    /**
	     * Maps each display name to its short key, for example Google Play to market and Android
	     * VPN to native_vpn. A name added to getAllPolicyNames needs an entry here as well. Cell
	     * Data and Automatic Time appear in opposite order in the two methods, which does not
	     * matter for a map.
	     */
	    public static Map getPolicyKeyMap() {
	    	Map retval = new HashMap();
	    	
	    	retval.put("Audio Recording", "audio_record");
	    	retval.put("Android Beam", "beam");
	    	retval.put("Bluetooth", "bluetooth");
	    	retval.put("Bluetooth Tethering", "bluetooth_tether");
	    	retval.put("Camera", "camera");
	    	retval.put("Cell Voice", "cell_voice");
	    	retval.put("Google Play", "market");
	    	retval.put("GPS", "gps");
	    	retval.put("Install Wallpaper", "wallpaper");
	    	retval.put("Microphone", "microphone");
	    	retval.put("MMS", "mms");
	    	retval.put("Mock Locations", "mock_location");
	    	retval.put("Android VPN", "native_vpn");
	    	retval.put("NFC", "nfc");
	    	retval.put("Over the Air Updates", "ota");
	    	retval.put("Samsung Beam", "sbeam");
	    	retval.put("SMS", "sms");
	    	retval.put("Samsung Voice", "svoice");
	    	retval.put("Unknown Sources", "unknown_sources");
	    	retval.put("USB Debugging", "usb_debug");
	    	retval.put("USB Host Storage", "usb_host");
	    	retval.put("USB Tethering", "usb_tether");
	    	retval.put("Video Recording", "video_record");
	    	retval.put("WAP Push", "wap_push");
	    	retval.put("WiFi", "wifi");
	    	retval.put("WiFi Direct", "wifi_direct");
	    	retval.put("WiFi Tethering", "wifi_tether");
	    	retval.put("YouTube", "youtube");
	    	retval.put("Verbose Alerts", "verbose");
	    	retval.put("Automatic Time", "auto_time");
	    	retval.put("Cell Data", "cell_data");
	    	
	    	return retval;
	    }
}
