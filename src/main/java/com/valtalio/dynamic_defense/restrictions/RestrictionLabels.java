/*
 * Builds a map, with no type parameters, from restriction identifiers to display labels.
 */
package com.valtalio.dynamic_defense.restrictions;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates restriction names into human-readable text.
 */
public class RestrictionLabels {

    /**
     * Each call creates a new HashMap of 31 entries with distinct keys, so a caller can change its
     * copy without affecting others. An unlisted identifier returns null: get("usb_host") gives
     * "USB Host Storage", but get("roaming") gives null. The letter comments follow the label, not
     * the key, which is why market sits under G and wallpaper under I.
     */
    public static Map buildLabels() {
        Map map = new HashMap();
        //A
        map.put("audio_record", "Audio Recording");
        //B
        map.put("beam", "Android Beam");
        map.put("bluetooth", "Bluetooth");
        map.put("bluetooth_tether", "Bluetooth Tethering");
        //C
        map.put("camera", "Camera");
        map.put("cell_voice", "Cell Voice");
        //G
        map.put("market", "Google Play");
        map.put("gps", "GPS");
        //I
        map.put("wallpaper", "Install Wallpaper");
        //M
        map.put("microphone", "Microphone");
        map.put("mms", "MMS");
        map.put("mock_location", "Mock Locations");
        //N
        map.put("native_vpn", "Android VPN");
        map.put("nfc", "NFC");
        //O
        map.put("ota", "Over the Air Updates");
        //S
        map.put("sbeam", "Samsung Beam");
        map.put("sms", "SMS");
        map.put("svoice", "Samsung Voice");
        //U
        map.put("unknown_sources", "Unknown Sources");
        map.put("usb_debug", "USB Debugging");
        map.put("usb_host", "USB Host Storage");
        map.put("usb_tether", "USB Tethering");
        //V
        map.put("video_record", "Video Recording");
        //W
        map.put("wap_push", "WAP Push");
        map.put("wifi", "WiFi");
        map.put("wifi_direct", "WiFi Direct");
        map.put("wifi_tether", "WiFi Tethering");
        //Y
        map.put("youtube", "YouTube");
        // These last three entries sit outside the letter groups; their order doesn't matter,
        // since HashMap keeps no insertion order.
        map.put("verbose", "Verbose Alerts");
        map.put("auto_time", "Automatic Time");
        map.put("cell_data", "Cell Data");
        return map;
    }
}
