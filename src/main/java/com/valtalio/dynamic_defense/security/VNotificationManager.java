/*
 * Shows the app's fault and policy-update notifications and keeps running totals of device and
 * container faults in the default shared preferences. showFault reloads both totals, raises one,
 * saves it and posts notification 244. That notification shows the totals, opens MonitorActivity
 * on tap and has a Reset Counts action. The action is a broadcast aimed at this same class, so the
 * system delivers it to a fresh instance whose onReceive calls clearFaults, which zeroes both
 * totals and cancels notification 244. showPolicyUpdate posts a separate notification under id
 * 242.
 */
package com.valtalio.dynamic_defense.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.mvc.views.MonitorActivity;
import com.valtalio.dynamic_defense.util.MessageType;

public class VNotificationManager extends BroadcastReceiver {
    private final String tag = VNotificationManager.class.getSimpleName();
    private NotificationManager notificationManager;
    /**
     * Copies of the stored totals, refreshed from preferences on each showFault. Preferences hold
     * the real values, because the service's instance and the instance created for a broadcast
     * don't share fields.
     */
    private int deviceFaults;
    private int containerFaults;
    /**
     * Loaded lazily by whichever method runs first on this instance.
     */
    SharedPreferences prefs = null;


    public void showPolicyUpdate(Context ctx) {
        // Every path that sets notificationManager also makes sure prefs is set, so a non-null
        // manager implies prefs is ready.
        if (null == notificationManager) {
            notificationManager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.setBigContentTitle("Remote Policy Update");

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(ctx);
        notBuilder.setSmallIcon(R.drawable.header_icon);
        notBuilder.setContentTitle("Remote Policy Update");
        notBuilder.setContentText("A new security policy is being applied.");

        notBuilder.setStyle(bigText);
        notBuilder.setTicker("Remote Policy Update");

        Notification notification = notBuilder.build();
        notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        // With the fixed id 242, a new policy update replaces the previous notification instead of
        // stacking.
        notificationManager.notify(242, notification);
    }

    public void showFault(Context ctx, boolean container_fault, String s) {
        if (null == notificationManager) {
            notificationManager = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }

        SharedPreferences.Editor e = prefs.edit();

        // Reading the stored totals first continues counts saved by another instance or before a
        // restart, instead of overwriting them.
        deviceFaults = prefs.getInt("device_faults",0);
        containerFaults = prefs.getInt("container_faults",0);

        Intent intent = new Intent(ctx, VNotificationManager.class);
        intent.setAction("com.valtalio.dynamic_defense.monitoring.RESET");
        // The request code from MessageType.VNOTIFICATION keeps this PendingIntent distinct, and
        // flags 0 reuse an existing matching one unchanged.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(ctx, MessageType.VNOTIFICATION.ordinal(),
                        intent, 0);

        Intent resultIntent = new Intent(ctx, MonitorActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        ctx,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        String type = "Device";
        if (container_fault) {
            type = "Container";
            containerFaults++;
            e.putInt("container_faults",containerFaults);
        } else {
            deviceFaults++;
            e.putInt("device_faults",deviceFaults);
        }
        // apply writes asynchronously, but the fields already hold the new totals shown below.
        e.apply();

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(Html.fromHtml("<font color=\"#ff8b24\">" + s + "</font>"));
        inboxStyle.addLine("Device Faults: " + deviceFaults);
        inboxStyle.addLine("Container Faults: " + containerFaults);

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(ctx);
        notBuilder.setSmallIcon(R.drawable.header_icon);
        notBuilder.setContentTitle(Html.fromHtml("<font color=\"#ff8b24\">New " + type + " Fault</font>"));
        notBuilder.setContentText("Expand to view");
        notBuilder.setStyle(inboxStyle);
        notBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Reset Counts", pendingIntent);
        notBuilder.setTicker(type + " Fault: " + s);
        notBuilder.setContentIntent(resultPendingIntent);
        Notification notification = notBuilder.build();
        notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        // With the fixed id 244, each fault replaces the previous fault notification, and
        // clearFaults cancels this id.
        notificationManager.notify(244, notification);
    }

    public void clearFaults(Context ctx) {
        // Fetched every time, because an instance created for a broadcast has no cached manager.
        notificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        if (null == prefs)
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        SharedPreferences.Editor e = prefs.edit();
        deviceFaults = 0;
        containerFaults = 0;
        e.putInt("device_faults",deviceFaults);
        e.putInt("container_faults",containerFaults);
        e.apply();

        notificationManager.cancel(244);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Handles the Reset Counts broadcast built in showFault; the intent's action is not
        // inspected before clearing.
        Log.i(tag,"Clear Notifications");
        if (null == prefs)
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

        clearFaults(context);
    }
}
