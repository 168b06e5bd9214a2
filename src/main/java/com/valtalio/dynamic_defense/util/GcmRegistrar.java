package com.valtalio.dynamic_defense.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Keeps the GCM registration id in default shared preferences, tied to the app versionCode, so an
 * app update forces a new registration.
 */
public class GcmRegistrar {

    final String logTag = GcmRegistrar.class.getSimpleName();
    Context context;
    GoogleCloudMessaging gcmClient;
    String registrationId;

    /**
     * Constructor accepting the GCM context.
     * @param context The calling context.
     */
    public GcmRegistrar(Context context) {
        this.context = context;
        this.registrationId = null;
    }

    /**
     * Lookup failure for the app's own package is rethrown unchecked, so callers see no checked
     * exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Failed retrieving package name: " + e);
        }
    }

    /**
     * Stores the registration id and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context Application's context.
     * @param regId   registration id
     */
    final void storeRegistrationId(Context context, String regId) {
        // The id and the version go in one apply, so they are stored together.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcm_registration_id", regId);
        editor.putInt("gcm_app_version", appVersion);
        editor.apply();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // Any status other than SUCCESS returns false. 9000 is the request code passed to the
        // dialog, and an error the user cannot resolve finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, 9000).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration id for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     * complete.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "" stands for no stored id, and callers test for it with isEmpty.
        String registrationId = prefs.getString("gcm_registration_id", "");
        if (registrationId.isEmpty()) {
            Log.v(logTag, "Registration ID not found.");
            return "";
        }

        // Check if app was updated; if so, the stored registration id is not used.
        int registeredVersion = prefs.getInt("gcm_app_version", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // The default of Integer.MIN_VALUE for a missing version fails this comparison, so the
        // stored id is ignored.
        if (registeredVersion != currentVersion) {
            Log.v(logTag, "Application version changed");
            return "";
        }

        Log.d(logTag, "regID found");
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration id and app versionCode in the
     * application's shared preferences.
     */
    private void registerGcm() {
        // The three nulls are ignored by registerInBackground. The task retries until the portal
        // takes the id, so it runs on the pool, not on the serial executor other tasks wait on.
        new GcmRegisterTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    /**
     * Gets registration id for GCM, and registers it with server if necessary.
     *
     */
    public void refreshRegistration() {

        // The client is created here; the task also creates one if it is still null.
        gcmClient = GoogleCloudMessaging.getInstance(context);
        registrationId = getRegistrationId(context);

        // Kick registration if needed
        if(registrationId.isEmpty()) {
            // Registration runs in the background, so registrationId stays "" here until the task
            // sets it.
            registerGcm();
        } else {
            Log.v(logTag, "Loading GCM ID");
        }
    }
}
