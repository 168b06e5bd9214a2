/*
 * Turns event names reported by the monitor classes, such as "SMS Sent" from SmsObserver or
 * "Picture Captured" from SystemEventReceiver, into feature names, comparing case-insensitively.
 * Several events share one feature, and events with no feature give null.
 */
package com.valtalio.dynamic_defense.security.device;

// Translate From Device Monitor List to Feature List
public class DeviceEventNameMapper {

    /**
     * eventName must be non-null, since equalsIgnoreCase is called on it; a name matching no
     * branch returns null.
     */
    public static String toFeatureName(String eventName) {
        String returnName = null;

        if (eventName.equalsIgnoreCase("Bluetooth Enabled")) {
            returnName = "Bluetooth";
        } else if (eventName.equalsIgnoreCase("Bluetooth Tethering Connected")) {
            returnName = "Bluetooth Tethering";
        } else if (eventName.equalsIgnoreCase("Picture Captured")) {
            returnName = "Camera";
        } else if (eventName.equalsIgnoreCase("GPS Enabled")) {
            returnName = "GPS";
        } else if (eventName.equalsIgnoreCase("MMS Received")) {
            returnName = "MMS";
        } else if (eventName.equalsIgnoreCase("MMS Sent")) {
            returnName = "MMS";
        } else if (eventName.equalsIgnoreCase("NFC Enabled")) {
            returnName = "NFC";
        } else if (eventName.equalsIgnoreCase("SMS Received")) {
            returnName = "SMS";
        } else if (eventName.equalsIgnoreCase("SMS Sent")) {
            returnName = "SMS";
        } else if (eventName.equalsIgnoreCase("Unknown Sources Enabled")) {
            returnName = "Unknown Sources";
        } else if (eventName.equalsIgnoreCase("USB Debugging Enabled")) {
            returnName = "USB Debugging";
        } else if (eventName.equalsIgnoreCase("USB Host Storage Enabled")) {
            returnName = "USB Host Storage";
        } else if (eventName.equalsIgnoreCase("USB Tethering Connected")) {
            returnName = "USB Tethering";
        } else if (eventName.equalsIgnoreCase("Video Captured")) {
            returnName = "Video Recording";
        } else if (eventName.equalsIgnoreCase("WIFI Enabled")) {
            returnName = "WiFi";
        } else if (eventName.equalsIgnoreCase("WiFi Direct Connected")) {
            returnName = "WiFi Direct";
        } else if (eventName.equalsIgnoreCase("WiFi HotSpot Enabled")) {
            returnName = "WiFi Tethering";
        } else if (eventName.equalsIgnoreCase("Device Blacklist Violation")) {

        } else if (eventName.equalsIgnoreCase("Device Whitelist Violation")) {

        } else if (eventName.equalsIgnoreCase("Remote Policy Signature Invalid")) {

        } else if (eventName.equalsIgnoreCase("Local Policy Signature Invalid")) {

        } else if (eventName.equalsIgnoreCase("Root Detected")) {

        } else if (eventName.equalsIgnoreCase("Root Caution")) {

        } else {

        }
        return returnName;
    }

}
