/*
 * Maps container event names, compared case-insensitively, to feature names; for example "camera
 * enabled" gives "Camera".
 */
package com.valtalio.dynamic_defense.security.container;

public class EventFeatureMapper {

    /**
     * eventName must be non-null, because equalsIgnoreCase is called on it. The five violation
     * names and any unmatched name leave returnName unset, so the result is null for them.
     */
    public static String toFeatureName(String eventName) {
        String returnName = null;

        // Matching is exact apart from case: extra spaces or other wording fall through to the
        // final branch.
        if (eventName.equalsIgnoreCase("Audio Recording Enabled")) {
            returnName = "Audio Recording";
        } else if (eventName.equalsIgnoreCase("Camera Enabled")) {
            returnName = "Camera";
        } else if (eventName.equalsIgnoreCase("GPS Enabled")) {
            returnName = "GPS";
        } else if (eventName.equalsIgnoreCase("Google Play Enabled")) {
            returnName = "Google Play";
        } else if (eventName.equalsIgnoreCase("Microphone Enabled")) {
            returnName = "Microphone";
        } else if (eventName.equalsIgnoreCase("Video Recording Enabled")) {
            returnName = "Video Recording";
        } else if (eventName.equalsIgnoreCase("Container Firewall Violation")) {

        } else if (eventName.equalsIgnoreCase("Container Whitelist Violation")) {

        } else if (eventName.equalsIgnoreCase("Container Blacklist Violation")) {

        } else if (eventName.equalsIgnoreCase("VPN Attribute Violation")) {

        } else if (eventName.equalsIgnoreCase("VPN State Violation")) {

        } else {

        }
        return returnName;
    }

}
