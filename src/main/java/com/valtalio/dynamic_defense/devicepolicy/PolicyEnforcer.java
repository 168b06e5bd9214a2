/*
 * Turns a list of named policy entries into Knox restriction calls, and reads the current state
 * back under the same names. applyPolicyEntries first guards this app against admin removal, force
 * stop and uninstall. It then matches each entry's name case-insensitively against a fixed set of
 * titles and applies the entry's enabled flag; unrecognised names are ignored. getPolicyState maps
 * the same titles to the matching getter, for the device or the Knox container, and returns false
 * for an unknown title. Two titles live in default SharedPreferences keys rather than device
 * policy, so both methods must use the same keys.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.DateTimePolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.MiscPolicy;
import android.app.enterprise.PhoneRestrictionPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.policies.PolicyEntry;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.PackageScanner;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.List;

public class PolicyEnforcer {

    private static final String TAG = PolicyEnforcer.class.getSimpleName();
    /**
     * Created on the first getPolicyState call and reused by every later call; applyPolicyEntries
     * builds its own manager instead.
     */
    private static EnterpriseDeviceManager deviceManager = null;

    /**
     * Entries are applied in list order, so for a repeated title the later entry's calls run last.
     * The enabled flag means allowed: true lifts a restriction and false applies it.
     */
    public static void applyPolicyEntries(Context context, List<PolicyEntry> policies) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);

        MiscPolicy miscPolicy = edm.getMiscPolicy();
        RestrictionPolicy restrictionPolicy = edm.getRestrictionPolicy();
        LocationPolicy locationPolicy = edm.getLocationPolicy();
        PhoneRestrictionPolicy phoneRestrictionPolicy = edm.getPhoneRestrictionPolicy();
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();

        // always turn off admin first
        DeviceAdminFacade.setAdminRemovable(context, false);

        // prevent this app from being force stopped or uninstalled
        List<String> packages = new ArrayList<>();
        // The force-stop blacklist gets only this app's own package.
        packages.add(context.getPackageName());
        applicationPolicy.addPackagesToForceStopBlackList(packages);
        applicationPolicy.setApplicationUninstallationDisabled(context.getPackageName());

        // iterate through the policies and apply each one
        for (PolicyEntry entry : policies) {
            String title = entry.getPolicyName();
            boolean enable = entry.isEnabled();

            // Titles must match these strings apart from letter case. getPolicyState uses the same
            // strings, so renaming a title means changing both methods.
            if (title.equalsIgnoreCase("Audio Recording")) {
                restrictionPolicy.allowAudioRecord(enable);
            } else if (title.equalsIgnoreCase("Android Beam")) {
                restrictionPolicy.allowAndroidBeam(enable);
            } else if (title.equalsIgnoreCase("Bluetooth")) {
                restrictionPolicy.allowBluetooth(enable);
            } else if (title.equalsIgnoreCase("Bluetooth Tethering")) {
                restrictionPolicy.setBluetoothTethering(enable);
            } else if (title.equalsIgnoreCase("Camera")) {
                miscPolicy.setCameraState(enable);
            } else if (title.equalsIgnoreCase("Install Wallpaper")) {
                // Stored only as a preference, with no device policy change; getPolicyState reads
                // it back with a default of true.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("INSTALL_WALLPAPER_KEY", enable);
                editor.apply();
            } else if (title.equalsIgnoreCase("Cell Voice")) {
                // Inverted: disabling voice switches the phone to emergency calls only, and
                // getPolicyState negates the same value.
                edm.getPhoneRestrictionPolicy().setEmergencyCallOnly(!enable);
            } else if (title.equalsIgnoreCase("Cell Data")) {
                restrictionPolicy.setCellularData(enable);
            } else if (title.equalsIgnoreCase("Automatic Time")) {
                // When disabled, automatic time is turned off and manual change is blocked. When
                // enabled, only manual change is re-enabled and the automatic time setting is left
                // as it was.
                DateTimePolicy dateTimePolicy = edm.getDateTimePolicy();
                if (!enable) {
                    dateTimePolicy.setAutomaticTime(enable);
                }
                dateTimePolicy.setDateTimeChangeEnabled(enable);
            } else if (title.equalsIgnoreCase("GPS")) {
                // disable state first
                if (!enable) {
                    List<String> pList = locationPolicy.getAllLocationProviders();
                    for (String provider : pList) {
                        locationPolicy.setLocationProviderState(provider, false);
                    }
                }
                locationPolicy.setGPSStateChangeAllowed(enable);

                // then enable state
                if (enable) {
                    List<String> pList = locationPolicy.getAllLocationProviders();
                    for (String provider : pList) {
                        locationPolicy.setLocationProviderState(provider, enable);
                    }
                }
            } else if (title.equalsIgnoreCase("Google Play")) {
                // getPolicyState reports this title from the enabled state of the
                // com.android.vending package.
                if (enable) {
                    applicationPolicy.enableAndroidMarket();
                } else {
                    applicationPolicy.disableAndroidMarket();
                }
            } else if (title.equalsIgnoreCase("Microphone")) {
                restrictionPolicy.setMicrophoneState(enable);
            } else if (title.equalsIgnoreCase("MMS")) {
                // Both directions are set together; getPolicyState reports true if either one is
                // allowed.
                phoneRestrictionPolicy.allowIncomingMms(enable);
                phoneRestrictionPolicy.allowOutgoingMms(enable);
            } else if (title.equalsIgnoreCase("Mock Locations")) {
                restrictionPolicy.setMockLocation(enable);
            } else if (title.equalsIgnoreCase("Android VPN")) {
                restrictionPolicy.allowVpn(enable);
            } else if (title.equalsIgnoreCase("NFC")) {
                restrictionPolicy.setEnableNFC(enable);
            } else if (title.equalsIgnoreCase("Over the Air Updates")) {
                restrictionPolicy.allowOTAUpgrade(enable);
            } else if (title.equalsIgnoreCase("Samsung Beam")) {
                restrictionPolicy.allowSBeam(enable);
            } else if (title.equalsIgnoreCase("SMS")) {
                phoneRestrictionPolicy.allowIncomingSms(enable);
                phoneRestrictionPolicy.allowOutgoingSms(enable);
            } else if (title.equalsIgnoreCase("Samsung Voice")) {
                restrictionPolicy.allowSVoice(enable);
            } else if (title.equalsIgnoreCase("Unknown Sources")) {
                // PackageScanner.scanInstalledPackages runs only when unknown sources are
                // disabled, not when they are enabled.
                restrictionPolicy.setAllowNonMarketApps(enable);
                if (!enable) {
                    PackageScanner.scanInstalledPackages(context);
                }
            } else if (title.equalsIgnoreCase("USB Debugging")) {
                restrictionPolicy.setUsbDebuggingEnabled(enable);
            } else if (title.equalsIgnoreCase("USB Host Storage")) {
                restrictionPolicy.allowUsbHostStorage(enable);
            } else if (title.equalsIgnoreCase("USB Tethering")) {
                restrictionPolicy.setUsbTethering(enable);
            } else if (title.equalsIgnoreCase("Video Recording")) {
                restrictionPolicy.allowVideoRecord(enable);
            } else if (title.equalsIgnoreCase("WAP Push")) {
                phoneRestrictionPolicy.allowWapPush(enable);
            } else if (title.equalsIgnoreCase("WiFi")) {
                restrictionPolicy.allowWiFi(enable);
            } else if (title.equalsIgnoreCase("WiFi Direct")) {
                restrictionPolicy.allowWifiDirect(enable);
            } else if (title.equalsIgnoreCase("WiFi Tethering")) {
                restrictionPolicy.setWifiTethering(enable);
            } else if (title.equalsIgnoreCase("YouTube")) {
                // Sets both the package's application state and the dedicated enable or disable
                // call to the same flag.
                String youTube = "com.google.android.youtube";
                String[] array = new String[]{youTube};
                applicationPolicy.setApplicationStateList(array, enable);
                if (enable) {
                    applicationPolicy.enableYouTube();
                } else {
                    applicationPolicy.disableYouTube();
                }
            } else if (title.equalsIgnoreCase("Verbose Alerts")) {
                // Like Install Wallpaper, this is only a preference; it is read back with a
                // default of false.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("VERBOSE_LOG", enable);
                editor.apply();
            }
        }
    }

    /**
     * Reads the device location policy, never the container's.
     */
    public static boolean isGpsOn(Context context) {
        EnterpriseDeviceManager manager = new EnterpriseDeviceManager(context);
        LocationPolicy locationPolicy = manager.getLocationPolicy();
        return locationPolicy.isGPSOn();
    }

    /**
     * Returns true for allowed or enabled, using the same titles as applyPolicyEntries. With
     * isContainer true, the misc, restriction, location and application policies come from the
     * container whose id ContainerUtils gives. Phone and date-time state still come from the
     * device manager, and the two preference titles from preferences.
     */
    public static boolean getPolicyState(Context context, String title, boolean isContainer) {

        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (deviceManager == null) {
            deviceManager = new EnterpriseDeviceManager(context);
        }
        PhoneRestrictionPolicy phonePolicy = deviceManager.getPhoneRestrictionPolicy();

        MiscPolicy miscPolicy;
        RestrictionPolicy restrictionPolicy;
        LocationPolicy locationPolicy;
        ApplicationPolicy applicationPolicy;

        if (isContainer) {
            int containerId = ContainerUtils.getContainerId();
            EnterpriseKnoxManager manager = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kManager = manager.getKnoxContainerManager(context, containerId);
            miscPolicy = kManager.getMiscPolicy();
            restrictionPolicy = kManager.getRestrictionPolicy();
            locationPolicy = kManager.getLocationPolicy();
            applicationPolicy = kManager.getApplicationPolicy();
        } else {
            miscPolicy = deviceManager.getMiscPolicy();
            restrictionPolicy = deviceManager.getRestrictionPolicy();
            locationPolicy = deviceManager.getLocationPolicy();
            applicationPolicy = deviceManager.getApplicationPolicy();
        }

        if (title.equalsIgnoreCase("Audio Recording")) {
            result = restrictionPolicy.isAudioRecordAllowed();
        } else if (title.equalsIgnoreCase("Android Beam")) {
            result = restrictionPolicy.isAndroidBeamAllowed();
        } else if (title.equalsIgnoreCase("Bluetooth")) {
            result = restrictionPolicy.isBluetoothEnabled(false);
        } else if (title.equalsIgnoreCase("Bluetooth Tethering")) {
            result = restrictionPolicy.isBluetoothTetheringEnabled();
        } else if (title.equalsIgnoreCase("Camera")) {
            result = miscPolicy.isCameraEnabled(false);
        } else if (title.equalsIgnoreCase("Install Wallpaper")) {
            result = prefs.getBoolean("INSTALL_WALLPAPER_KEY", true);
        } else if (title.equalsIgnoreCase("Cell Voice")) {
            // Negated because applyPolicyEntries stores the inverse of the voice flag as
            // emergency-only.
            result = !deviceManager.getPhoneRestrictionPolicy().getEmergencyCallOnly(true);
        } else if (title.equalsIgnoreCase("Cell Data")) {
            result = restrictionPolicy.isCellularDataAllowed();
        } else if (title.equalsIgnoreCase("Automatic Time")) {
            DateTimePolicy dateTimePolicy = deviceManager.getDateTimePolicy();
            // True if either manual change or automatic time is on, so only the disabled state
            // that applyPolicyEntries writes, with both off, reads false.
            result = dateTimePolicy.isDateTimeChangeEnabled() || dateTimePolicy.getAutomaticTime();
        } else if (title.equalsIgnoreCase("GPS")) {
            result = locationPolicy.isGPSStateChangeAllowed();
        } else if (title.equalsIgnoreCase("Google Play")) {
            result = applicationPolicy.getApplicationStateEnabled("com.android.vending");
        } else if (title.equalsIgnoreCase("Microphone")) {
            result = restrictionPolicy.isMicrophoneEnabled(false);
        } else if (title.equalsIgnoreCase("MMS")) {
            // Either direction being allowed counts as enabled, matching the paired setters in
            // applyPolicyEntries.
            result = phonePolicy.isIncomingMmsAllowed() || phonePolicy.isOutgoingMmsAllowed();
        } else if (title.equalsIgnoreCase("Mock Locations")) {
            result = restrictionPolicy.isMockLocationEnabled();
        } else if (title.equalsIgnoreCase("Android VPN")) {
            result = restrictionPolicy.isVpnAllowed();
        } else if (title.equalsIgnoreCase("NFC")) {
            result = restrictionPolicy.isNFCEnabled();
        } else if (title.equalsIgnoreCase("Over the Air Updates")) {
            result = restrictionPolicy.isOTAUpgradeAllowed();
        } else if (title.equalsIgnoreCase("Samsung Beam")) {
            result = restrictionPolicy.isSBeamAllowed();
        } else if (title.equalsIgnoreCase("SMS")) {
            result = phonePolicy.isIncomingSmsAllowed() || phonePolicy.isOutgoingSmsAllowed();
        } else if (title.equalsIgnoreCase("Samsung Voice")) {
            result = restrictionPolicy.isSVoiceAllowed();
        } else if (title.equalsIgnoreCase("Unknown Sources")) {
            result = restrictionPolicy.isNonMarketAppAllowed();
        } else if (title.equalsIgnoreCase("USB Debugging")) {
            result = restrictionPolicy.isUsbDebuggingEnabled();
        } else if (title.equalsIgnoreCase("USB Host Storage")) {
            result = restrictionPolicy.isUsbHostStorageAllowed();
        } else if (title.equalsIgnoreCase("USB Tethering")) {
            result = restrictionPolicy.isUsbTetheringEnabled();
        } else if (title.equalsIgnoreCase("Video Recording")) {
            result = restrictionPolicy.isVideoRecordAllowed();
        } else if (title.equalsIgnoreCase("WAP Push")) {
            result = phonePolicy.isWapPushAllowed();
        } else if (title.equalsIgnoreCase("WiFi")) {
            result = restrictionPolicy.isWiFiEnabled(false);
        } else if (title.equalsIgnoreCase("WiFi Direct")) {
            result = restrictionPolicy.isWifiDirectAllowed();
        } else if (title.equalsIgnoreCase("WiFi Tethering")) {
            result = restrictionPolicy.isWifiTetheringEnabled();
        } else if (title.equalsIgnoreCase("YouTube")) {
            String youTube = "com.google.android.youtube";
            if (applicationPolicy.isApplicationInstalled(youTube)) {
                result = applicationPolicy.getApplicationStateEnabled(youTube);
            } else {
                // if not installed just report enabled
                result = true;
            }
        } else if (title.equalsIgnoreCase("Verbose Alerts")) {
            result = prefs.getBoolean("VERBOSE_LOG", false);
        } else {
            // Unknown titles are only logged and return the initial false.
            Log.d(TAG, "unknown policy" + title);
        }
        return result;
    }
}
