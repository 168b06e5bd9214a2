/*
 * Manages this app's device-administrator status and its Knox license activation, and reports
 * whether Knox enforcement can run. Admin state comes from DevicePolicyManager for the
 * AdminReceiver component. License state comes from two default SharedPreferences flags, premium
 * and container, which this class reads but never writes. checkLicenses follows the order the
 * licenses need: premium is requested first, and the container license is considered only on a
 * call made after the premium flag is set. isKnoxPolicyActive combines the same flags with the XML
 * policy.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.receivers.AdminReceiver;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

public class DeviceAdminHelper {

    private static final String TAG = DeviceAdminHelper.class.getSimpleName();

    /**
     * Opens the system add-admin screen for AdminReceiver, with the secured_by string as the
     * explanation, only while the admin is inactive. The result comes back to the activity's
     * onActivityResult with request code 1.
     */
    public static void showAdminPrompt(Activity activity, Context context) {

        ComponentName componentName = new ComponentName(context, AdminReceiver.class);
        if (!isAdminActive(context)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.secured_by));
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Passing false stops the user from deactivating this app's admin through the enterprise
     * device manager.
     */
    public static void setAdminRemovable(Context context, boolean value) {
        EnterpriseDeviceManager manager = new EnterpriseDeviceManager(context);
        manager.setAdminRemovable(value);
    }

    /**
     * Checks the same AdminReceiver component that showAdminPrompt registers and removeAdmin
     * deactivates.
     */
    public static boolean isAdminActive(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return manager.isAdminActive(new ComponentName(context, AdminReceiver.class));
    }

    public static void enableWorkProfile(Context context) {
        Log.e(TAG, "enableWorkProfile feature not supported in this build type");
    }

    /**
     * With ignorePolicyXml true the result is just the premium flag. Otherwise the XML policy
     * decides whether the container flag is also needed. Example: premium true, container enabled
     * in the policy, container flag false gives false; the same flags with the container disabled
     * in the policy give true. An exception while loading the policy gives false.
     */
    public static boolean isKnoxPolicyActive(Context context, boolean ignorePolicyXml) {

        // always check if Knox is activated
        boolean result = false;
        // Read before the branch because both the ignore path and the policy path use it.
        boolean isPremium = isPremiumActivated(context);

        // if boolean flag is set to ignore policy xml, then just return if premium
        if (ignorePolicyXml) {
            return isPremium;
        }
        // not ignoring the xml policy
        PolicyXmlHandler xmlHandler;
        try {
            xmlHandler = new PolicyXmlHandler(context);
        } catch (Exception e) {
            Log.e(TAG, "Exception reading xml policy");
            return result;
        }
        // check if the container is enabled in the default policy
        if (xmlHandler.isContainerEnabled()) {
            boolean isContainer = isContainerActivated(context);
            if (isPremium && isContainer) {
                result = true;
            }
        } else { // container not enabled in default policy
            // only check if premium
            if (isPremium) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Deactivates the AdminReceiver component that isAdminActive checks.
     */
    public static void removeAdmin(Context context) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName me = new ComponentName(context, AdminReceiver.class);
        manager.removeActiveAdmin(me);
    }

    /**
     * Defaults to false when the key was never written, so a fresh install reports no container.
     */
    public static boolean isContainerActivated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("Knox-Container-Activated", false);
    }

    /**
     * Requests at most one license per call. Premium is requested when its flag is false;
     * otherwise the container license is requested when the XML policy enables a container that is
     * not yet activated. If the policy can't be read, nothing is requested.
     */
    public static void checkLicenses(Context context) {

        if (!isPremiumActivated(context)) {
            requestPremiumLicense(context);
        } else {
            // premium already exists
            // check if xml policy has container set
            PolicyXmlHandler xmlHandler;
            try {
                xmlHandler = new PolicyXmlHandler(context);
            } catch (Exception e) {
                Log.d(TAG, "Exception reading xml policy");
                return;
            }
            // check if the container is enabled
            if (xmlHandler.isContainerEnabled()) {
                // need to make sure container has also been created
                if (!isContainerActivated(context)) {
                    requestContainerLicense(context);
                }
            }
        }
    }

    /**
     * An absent key counts as not activated, so checkLicenses then asks for the premium license.
     */
    private static boolean isPremiumActivated(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("Knox-Premium-Activated", false);
    }

    /**
     * Only submits the key from AppGlobals; nothing here sets the premium flag that
     * isPremiumActivated reads.
     */
    private static void requestPremiumLicense(Context context) {
        // Activate Knox Premium License
        Log.d(TAG, "Request Knox Premium License...");
        String premiumLicense = AppGlobals.getKnoxLicense(context);
        EnterpriseLicenseManager manager = EnterpriseLicenseManager.getInstance(context);
        manager.activateLicense(premiumLicense);
    }

    /**
     * The device serial is both checked by AppGlobals.isLicenseValid and passed as the activation
     * key. An invalid result disables the container through ContainerUtils instead of activating
     * anything.
     */
    private static void requestContainerLicense(Context context) {
        Log.d(TAG, "Request Knox Container License...");
        String serialNumber = AppGlobals.getDeviceSerial(context);
        boolean isValid = AppGlobals.isLicenseValid(serialNumber, true);
        if (!isValid) {
            // no container license so disable it and return
            ContainerUtils.disableContainer(context);
        } else {
            // Activate Knox Container License
            KnoxEnterpriseLicenseManager manager = KnoxEnterpriseLicenseManager.getInstance(context);
            manager.activateLicense(serialNumber);
        }
    }
}
