package com.valtalio.dynamic_defense.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtalio.dynamic_defense.devicepolicy.DeviceAdminHelper;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;

/**
 * Device-admin receiver; the component name built from this class is the one the fail handler and
 * upgrade task check and remove.
 */
public class AdminReceiver extends DeviceAdminReceiver {

    private static final String tag = AdminReceiver.class.getSimpleName();

    // prompt user on admin deactivation attempt
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows this text in its confirmation dialog before admin is actually
        // deactivated.
        return("Please confirm to disable Valtalio Dynamic Defense Client");        // prompt user on admin deactivation attempt
    }

    // admin_switch was deactivated
    @Override
    public void onDisabled(Context context, Intent intent) {

        // "uninstall_started" tells a deliberate uninstall apart from the user turning admin off;
        // an absent flag counts as false.
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        String uninstall_started = "uninstall_started";
        boolean started =
                preferences.getBoolean(uninstall_started, false);

        // Executes if this was not called as part of app uninstallation
        if (!started) {
            Toast.makeText(context, "Please enable Administrator mode for Valtalio Dynamic Defense",
                    Toast.LENGTH_LONG).show();

            // NEW_TASK is required because this activity is started from a receiver context, not
            // from an activity.
            Intent intent_valtalio = new Intent(context, MainActivity.class);
            intent_valtalio.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent_valtalio);

        } else {

            Toast.makeText(context, "Administrator mode disabled",
                    Toast.LENGTH_LONG).show();
        }
    }

    // admin_switch was activated
    @Override
    public void onEnabled(Context context, Intent intent) {
    }

    // password changed
    @Override
    public void onPasswordChanged(Context context, Intent intent) {
    }

    // failed password attempt
    @Override
    public void onPasswordFailed(Context context, Intent intent) {
    }


    // password attempt succeeded
    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
    }

    // warning that password will expire
    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
    }

    /**
     * Callback for when a managed profile is created and setup is complete.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        Log.d(tag, "onProfileProvisioningComplete");
        DeviceAdminHelper.enableWorkProfile(context);
    }
}
