/*
 * Applies and then verifies a fixed device security baseline: at most 10 failed passwords before
 * the device is disabled, a 600000 ms (10 minute) maximum screen lock time, and required storage
 * encryption. checkSecurityPolicy calls applySecurityPolicy first, then checks the settings it
 * just made and the actual encryption state. It logs each failed check and returns false if any
 * fails. enableStorageEncryption is a separate call that turns on internal storage encryption.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.receivers.AdminReceiver;

public class KnoxHelper {

    private static final String TAG = KnoxHelper.class.getSimpleName();

    /**
     * Every check runs even after one fails, so a single call logs all mismatches. The checked
     * values must stay in step with applySecurityPolicy: the lock time is compared exactly, and
     * the failed-attempt limit of 10 is hard-coded in both methods.
     */
    public static boolean checkSecurityPolicy(Context context) {

        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        EnterpriseDeviceManager deviceManager = new EnterpriseDeviceManager(context);
        PasswordPolicy passPolicy = deviceManager.getPasswordPolicy();
        SecurityPolicy securityPolicy = deviceManager.getSecurityPolicy();

        applySecurityPolicy(context);
        ComponentName admin = new ComponentName(context, AdminReceiver.class);

        boolean result = true;
        // Must be set and not exceed the limit set in applySecurityPolicy: 0 (no limit) fails,
        // 10 passes, 11 fails.
        int maxFailedAttempts = passPolicy.getMaximumFailedPasswordsForDeviceDisable();
        if (maxFailedAttempts <= 0 || maxFailedAttempts > 10) {
            result = false;
            Log.e(TAG, "incorrect failed attempts");
        }

        // Must equal exactly the 600000 ms set in applySecurityPolicy; any other value, longer or
        // shorter, fails.
        long maxLockTime = manager.getMaximumTimeToLock(admin);
        if (maxLockTime != 600000L) {
            result = false;
            Log.e(TAG, "maximum screen lockout time incorrect");
        }

        if (!securityPolicy.getRequireDeviceEncryption(admin)) {
            result = false;
            Log.e(TAG, "internal storage not requires to be encrypted");
        }

        // Unlike the requirement check above, this reads whether internal storage is actually
        // encrypted.
        boolean storageEnc = securityPolicy.isInternalStorageEncrypted();
        if (!storageEnc) {
            result = false;
            Log.e(TAG, "internal storage not encrypted");
        }

        // Only the active statuses pass (also with the default key or per user), and any status
        // not listed fails as well.
        int status = manager.getStorageEncryptionStatus();
        switch (status) {
            case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
                result = false;
                Log.e(TAG, "encryption status not supported?");
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
                result = false;
                Log.e(TAG, "encryption status inactive");
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
                result = false;
                Log.e(TAG, "encryption status still activating");
                break;
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY:
            case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER:
                // this is just fine
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Both setMaximumTimeToLock and setRequireDeviceEncryption name the AdminReceiver component,
     * which must be an active admin for DevicePolicyManager to accept the call.
     */
    public static void applySecurityPolicy(Context context) {

        // set the security policy for the current enterprise session
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        EnterpriseDeviceManager deviceManager = new EnterpriseDeviceManager(context);

        PasswordPolicy passPolicy = deviceManager.getPasswordPolicy();
        SecurityPolicy securityPolicy = deviceManager.getSecurityPolicy();
        ComponentName admin = new ComponentName(context, AdminReceiver.class);

        // false keeps external storage included in the wipe tied to failed passwords.
        passPolicy.excludeExternalStorageForFailedPasswordsWipe(false);
        passPolicy.setMaximumFailedPasswordsForDeviceDisable(10);
        manager.setMaximumTimeToLock(admin, 600000);

        securityPolicy.setRequireDeviceEncryption(admin, true);
    }

    /**
     * Only requests encryption; checkSecurityPolicy later reports whether it took effect.
     */
    public static void enableStorageEncryption(Context context) {
        EnterpriseDeviceManager deviceManager = new EnterpriseDeviceManager(context);
        SecurityPolicy securityPolicy = deviceManager.getSecurityPolicy();
        securityPolicy.setInternalStorageEncryption(true);
    }
}
