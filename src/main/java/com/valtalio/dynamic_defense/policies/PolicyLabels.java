/*
 * Gives an "Enabled" label for six policies, with a matching name list and key map; the keys agree
 * with those in PolicyCatalog's key map.
 */
package com.valtalio.dynamic_defense.policies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyLabels {
	/**
	 * Matches the name ignoring case and returns null for any policy outside the six, for example
	 * WiFi.
	 */
	public static String getEnabledLabel(String policy) {
		String retval = null;
		if (policy.equalsIgnoreCase("Audio Recording")) {
			retval = "Audio Recording Enabled";
		} else if (policy.equalsIgnoreCase("Camera")) {
			retval = "Camera Enabled";
		} else if (policy.equalsIgnoreCase("GPS")) {
			retval = "GPS Enabled";
		} else if (policy.equalsIgnoreCase("Google Play")) {
			retval = "Google Play Enabled";
		} else if (policy.equalsIgnoreCase("Microphone")) {
			retval = "Microphone Enabled";
		} else if (policy.equalsIgnoreCase("Video Recording")) {
			retval = "Video Recording Enabled";
		}
		return retval;
	}
	
	/**
	 * Lists the same six names in the order getEnabledLabel tests them; each one has a label there
	 * and a key in getLabeledPolicyKeys.
	 */
	public static List getLabeledPolicyNames() {
		List retval = new ArrayList();
		
		retval.add("Audio Recording");
		retval.add("Camera");
		retval.add("GPS");
		retval.add("Google Play");
		retval.add("Microphone");
		retval.add("Video Recording");
		
		return retval;
	}
	
	public static Map getLabeledPolicyKeys() {
		Map retval = new HashMap();
		
		retval.put("Audio Recording", "audio_record");
		retval.put("Camera", "camera");
		retval.put("GPS", "gps");
		retval.put("Google Play", "market");
		retval.put("Microphone", "microphone");
		retval.put("Video Recording", "video_record");
		
		return retval;
	}
}
