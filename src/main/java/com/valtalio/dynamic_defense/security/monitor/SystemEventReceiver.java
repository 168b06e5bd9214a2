/*
 * BroadcastReceiver that turns system broadcasts into named events for MonitorService.report, such
 * as NFC, Bluetooth, GPS, camera, WiFi, WiFi Direct and hotspot changes. Each intent is matched
 * against the actions in turn and reports at most one event; newly added packages are passed to
 * PackageScanner.checkPackage instead. The receiver keeps per-instance state for GPS and WiFi, so
 * what it reports depends on earlier broadcasts received by the same instance.
 */
package com.valtalio.dynamic_defense.security.monitor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.nfc.NfcAdapter;
import android.util.Log;

import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.security.MonitorService;

import java.util.ArrayList;

public class SystemEventReceiver extends BroadcastReceiver {

    private static final String tag = SystemEventReceiver.class.getSimpleName();
    private static final String[] BINARY_PATHS  = {"/system/bin/", "/system/sbin/",
            "/system/xbin/", "/vendor/bin/", "assets/armeabi/", "assets/"};

    private static final String[] SU_BINARY_NAMES = {"su", "supolicy", "libsupol", "daemonsu"};
    private static int bufferSize=1024;
    /**
     * -1 means no WiFi state broadcast has been seen yet; after the first one it is set to 0 and
     * never changes again.
     */
    private int lastWifiState=-1;

    private static ArrayList cachedEntries=null;
    /**
     * True while GPS has been reported and not yet seen off; see the GPS branch.
     */
    private boolean gpsReported=false;

    MonitorService service;

    public SystemEventReceiver(MonitorService service) {
        this.service = service;
    }


    @Override
    public void onReceive(Context context, Intent intent) {


        final String action=intent.getAction();
        // All three NFC discovery actions report the same "NFC Enabled" event.
        if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            service.report("NFC Enabled", null);
        }
        else if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            service.report("NFC Enabled", null);
        }
        else if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            service.report("NFC Enabled", null);
        }
        else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // Any Bluetooth state change that finds the adapter enabled reports, so repeated
            // changes while it is on report each time.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                service.report("Bluetooth Enabled", null);
            }
        }
        else if(action.equals("android.bluetooth.pan.profile.action.CONNECTION_STATE_CHANGED")) {
            service.report("Bluetooth Tethering Connected", null);
        }
        else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
            // Reports GPS once for each stretch of GPS being on. The flag rearms only when a
            // provider change arrives while GPS is off.
            if (PolicyManager.isGpsOn(context)) {
                if (gpsReported==false) {
                    service.report("GPS Enabled", null);
                    gpsReported=true;
                }
            } else {
                gpsReported=false;
            }
        }

        else if (intent.getAction().equals("com.android.camera.NEW_PICTURE")) {
            service.report("Picture Captured", null);

        }
        else if (intent.getAction().equals("android.hardware.action.NEW_VIDEO")) {
            service.report("Video Captured", null);

        }
        else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // The first WiFi state broadcast only arms lastWifiState and reports nothing;
                    // later ones are inspected.
                    if (lastWifiState != -1) {
                        // A missing extra reads as -2, which matches no case and is ignored.
                        switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -2)) {
                            case WifiManager.WIFI_STATE_ENABLED:
                                // When the "WIFI Enabled" policy is not enabled (false if unset),
                                // the receiver tries to switch WiFi off and reports "WIFI Enabled"
                                // only if that call returns false.
                                if (!PolicyManager.isPolicyEnabledByName(service.getApplicationContext(), "WIFI Enabled", false)) {
                                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                                    if (!wifi.setWifiEnabled(false)) {
                                        Log.d (tag, "WIFI ON");
                                        service.report("WIFI Enabled", null);
                                    }
                                }
                                break;

                            default: break;
                        }
                    } else {
                        lastWifiState = 0;
                    }
        }
        else if (action.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")) {
            WifiP2pInfo p2pInfo = intent.getParcelableExtra("wifiP2pInfo");
            // Only a formed WiFi Direct group counts as a connection; other P2P changes are
            // ignored.
            if (p2pInfo.groupFormed) {
                service.report("WiFi Direct Connected", null);
            }
        }
        else if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            switch (intent.getIntExtra("wifi_state", 0)) {
                // 13: access point enabled
                case 13:
                    service.report("WiFi HotSpot Enabled", null);
                    break;
                default:
                    break;
            }
        }
        else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            // The intent data is a package: URI, so the scheme-specific part is the package name,
            // e.g. package:com.example.app gives com.example.app.
            String packageName=intent.getData().getSchemeSpecificPart();
            Log.d(tag, "APK Installed: " + packageName);
            com.valtalio.dynamic_defense.security.policy.PackageScanner.checkPackage(service, packageName);
        }
    }
}
