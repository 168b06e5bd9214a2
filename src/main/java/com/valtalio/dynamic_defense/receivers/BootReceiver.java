package com.valtalio.dynamic_defense.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.mvc.views.AsyncAlertDialogActivity;
import com.valtalio.dynamic_defense.mvc.views.MainActivity;
import com.valtalio.dynamic_defense.mvc.views.SetupActivity;
import com.valtalio.dynamic_defense.security.MonitorService;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.GcmRegistrar;

/**
 * This receiver starts the monitor {@link com.valtalio.dynamic_defense.security.MonitorService} when
 * 1. device is booted
 * 2. provisioning is complete
 * and the device is provisioned; otherwise it opens the setup screen.
 */
public class BootReceiver extends BroadcastReceiver {

    private final String tag = BootReceiver.class.getSimpleName();
    private final String bootAction = "android.intent.action.BOOT_COMPLETED";
    private GcmRegistrar gcmRegistrar;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Boot and the provisioning_complete broadcast are handled the same way; any other action
        // is ignored.
        if (action.equals(bootAction) || action.equals("com.valtalio.dynamic_defense.provisioning_complete")) {
            if (Provisioner.isProvisioned(context)) {

                // Since service starts here, reset admin privilege flag
                Log.i(tag, "Device provisioned - starting service");

                SharedPreferences settings =
                        PreferenceManager.getDefaultSharedPreferences(context);

                SharedPreferences.Editor editor = settings.edit();
                // "Admin-Priv" is reset to false every time the service is started from here.
                editor.putBoolean("Admin-Priv", false);
                editor.apply();

                // The service starts before the reauthorization and admin checks, so monitoring
                // runs even when an activity is opened afterwards.
                Intent serviceIntent = new Intent(context, MonitorService.class);
                context.startService(serviceIntent);

                // if remotely provisioned, refresh the registration
                if (AppGlobals.isRemoteProvision(context)) {
                    gcmRegistrar = new GcmRegistrar(context);
                    gcmRegistrar.refreshRegistration();
                }

                // if reauthorization was flagged, clear the flag and show the alert
                if (settings.getBoolean("reauthorization-required", false)) {
                    // The flag is cleared before the alert is shown, so each flag set produces the
                    // alert only once rather than on every boot.
                    editor.putBoolean("reauthorization-required", false);
                    editor.apply();


                    Intent activityIntent = new Intent(context, AsyncAlertDialogActivity.class);
                    activityIntent.putExtra("ReauthRequired", true);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }

                // if we have gone through the provisioning process but admin mode
                // has not been activated, bring into the app to user-provisioning
                if (!DeviceAdminFacade.isAdminActive(context)) {
                    // This can run in addition to the reauthorization alert, so both activities
                    // may be started by one broadcast.
                    Intent activityIntent = new Intent(context, MainActivity.class);
                    activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(activityIntent);
                }
            }
            else {
                Log.v(tag, "Device not provisioned.  Launching notification.");

                // not provisioned yet, send the user to setup
                Intent activityIntent = new Intent(context, SetupActivity.class);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The extra key contains spaces; the reading side must use exactly this string.
                activityIntent.putExtra("Rebooted but not provisioned", true);
                context.startActivity(activityIntent);
            }
        }
    }
}
