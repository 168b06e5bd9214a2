/*
 * Keeps a periodic heartbeat with the license server. Each tick posts the device token, app
 * version and carrier, passes the reply's license_status to checkLicenseResponse, and runs any
 * device or container command the reply marks "True". startHeartbeat registers the receiver and
 * builds either a JobInfo or an alarm PendingIntent, then calls the receiver directly so the first
 * heartbeat goes out at once. Each receiver event runs rescheduleHeartbeat on a new thread, which
 * sends a heartbeat, rereads the interval and schedules the next tick. The scheduling fields stay
 * null until startHeartbeat fills them, and cancelAlarm and rescheduleHeartbeat use them.
 */
package com.valtalio.dynamic_defense.license;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.PersistableBundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.ActionDispatcher;
import com.valtalio.dynamic_defense.security.RootChecker;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.HeartbeatJobScheduler;
import com.valtalio.dynamic_defense.util.MessageType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatManager extends LicenseServerClient {
    private static final String TAG = HeartbeatManager.class.getSimpleName();

    /**
     * -1 means the interval has not been loaded yet. refreshInterval uses it to tell the first
     * load from a change, and it stays -1 if the first policy read throws.
     */
    private int intervalMillis = -1;
    private String clientVersion;
    private String carrier;

    // Alarm based scheduling, used outside API levels 21 and 22.
    private AlarmManager alarmManager;
    /**
     * Created once here. startHeartbeat registers it for both broadcast actions, and stopHeartbeat
     * unregisters it.
     */
    private HeartbeatReceiver timerReceiver;

    // Job based scheduling (JobScheduler), used on API levels 21 and 22.
    private JobScheduler jobScheduler;
    /**
     * Broadcasts HEARBEAT_TIMER_EVENT, which timerReceiver is registered for, so each alarm leads
     * back to rescheduleHeartbeat.
     */
    private PendingIntent pendingIntent;
    /**
     * Holds the interval at build time, so refreshInterval rebuilds it whenever the interval
     * changes.
     */
    private JobInfo jobInfo;

    public HeartbeatManager(Context context) {
        super(context);
        // Only the interval is stored here. startHeartbeat builds the job or alarm from it later.
        refreshInterval();
        // A failed lookup leaves an empty version string, so the heartbeat still goes out with
        // client_ver empty.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            clientVersion = pInfo.versionName;
        } catch (Exception ex) {
            clientVersion = "";
            Log.e(TAG, "Unable to get EDD version.");
        }

        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Read once at construction, so every later heartbeat sends this same operator name.
        carrier = tm.getNetworkOperatorName();

        // Only one pair, alarmManager with pendingIntent or jobScheduler with jobInfo, is filled
        // later, depending on API level.
        alarmManager = null;
        timerReceiver = new HeartbeatReceiver(this);

        jobScheduler = null;
        pendingIntent = null;
        jobInfo = null;
    }

    /**
     * Checks each known command tag against the reply. A tag whose value equals "True" in any case
     * is collected; a missing or non-string key throws JSONException, which is logged and skips
     * only that tag. Device tags come before container tags, and ActionDispatcher runs only when
     * at least one tag matched.
     */
    private void dispatchActions(JSONObject responseJsonObj) {
        List<String> actions = new ArrayList<String>();

        List<String> ddAction = com.valtalio.dynamic_defense.security.device.DeviceCommands.getCommands();
        for (String tag : ddAction) {
            try {
                if (responseJsonObj.getString(tag).equalsIgnoreCase("True")) {
                    actions.add(tag);
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Parse Action Tags: " + ex);
            }
        }

        List<String> ccAction = com.valtalio.dynamic_defense.security.container.ContainerCommands.getCommands();
        for (String tag : ccAction) {
            try {
                if (responseJsonObj.getString(tag).equalsIgnoreCase("True")) {
                    actions.add(tag);
                }
            } catch (JSONException ex) {
                Log.e(TAG, "Parse Action Tags: " + ex);
            }
        }

        if (actions.size() > 0) {
            ActionDispatcher.executeActions(context, actions);
        }
    }

    /**
     * Posts uuid, client_ver and carrier as a form body to /device/heartbeat. It returns false
     * with no server URL, no connection, no output stream, a non-200 reply, or an I/O or JSON
     * error.
     */
    private boolean sendHeartbeat() {
        RootChecker.logDebug("HEARTBEAT start", "/sdcard/edd_heartbeat.txt");

        if (serverUrl == null) {
            RootChecker.logDebug("HEARTBEAT fail", "/sdcard/edd_heartbeat.txt");
            return false;
        }

        BufferedWriter bufferedWriter = null;
        HttpsURLConnection heartbeatConn = null;

        try {
           // openConnection can return null, which this method treats as a failed send.
           heartbeatConn = AppGlobals.openConnection(serverUrl + "/device/heartbeat");
           if (heartbeatConn == null) {
                Log.e(TAG, "Failed creating HTTPS connection.");
                return false;
           }
           heartbeatConn.setRequestMethod("POST");
           
           Hashtable<String, String> argHash = new Hashtable<String, String>();
           argHash.put("uuid", deviceToken);
           argHash.put("client_ver", clientVersion);
           argHash.put("carrier", carrier);
           String params = AppGlobals.buildQueryString(argHash);

           heartbeatConn.setDoOutput(true);
           heartbeatConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
           heartbeatConn.setRequestProperty("charset", "utf-8");
           heartbeatConn.setRequestProperty("Content-Length", Integer.toString(params.length()) );

           OutputStream oStream = heartbeatConn.getOutputStream();
           if (oStream == null) {
               RootChecker.logDebug("HEARTBEAT fail, output stream", "/sdcard/edd_heartbeat.txt");
               Log.e(TAG, "Failed creating output stream to HTTPS connection.");
               return false;
           }
           bufferedWriter = new BufferedWriter(new OutputStreamWriter(oStream, "UTF-8"));
           bufferedWriter.write(params);
           bufferedWriter.flush();
           // Closing here finishes the body before getResponseCode. The second close in finally
           // has no effect on an already closed BufferedWriter.
           bufferedWriter.close();

           heartbeatConn.connect();
           int responseCode = heartbeatConn.getResponseCode();
           if (responseCode != HttpsURLConnection.HTTP_OK) {
               Log.e(TAG, "Received bad response code for heartbeat: " + responseCode);
               RootChecker.logDebug("HEARTBEAT fail, bad response: " + responseCode, "/sdcard/edd_heartbeat.txt");
               return false;
           }
           // Written once the status is 200, so a later read or JSON error still makes the method
           // return false after this success line.
           RootChecker.logDebug("HEARTBEAT success", "/sdcard/edd_heartbeat.txt");

           String inputStream = AppGlobals.readStream(heartbeatConn.getInputStream());
           JSONObject inputJSON = new JSONObject(inputStream);

           // A reply without license_status throws JSONException, so no actions are dispatched and
           // false is returned.
           checkLicenseResponse(inputJSON.getString("license_status"));
           dispatchActions(inputJSON);
           return true;
        } catch (IOException | JSONException ex) {
            RootChecker.logDebug("HEARTBEAT fail, " + ex.getMessage(), "/sdcard/edd_heartbeat.txt");
            Log.e(TAG, "heartbeat: " + ex);
        } finally {
           if (bufferedWriter != null) {
               try {
                   bufferedWriter.close();
               } catch (IOException ex) {
                   Log.e(TAG, "heartbeat has leaked (bufferedWriter");
               }
           }
           if (heartbeatConn != null) {
               heartbeatConn.disconnect();
           }
        }
        // Reached only after a caught IOException or JSONException.
        return false;
    }

   
    /**
     * GCM_EVENT and the timer action share one receiver. On GCM_EVENT, ReceiveTask cancels the
     * pending job or alarm before it sends and reschedules.
     */
    public void startHeartbeat() {
        IntentFilter filter = new IntentFilter("GCM_EVENT");
        filter.addAction("HEARBEAT_TIMER_EVENT");
        context.registerReceiver(timerReceiver, filter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Static hook that lets HeartbeatJobScheduler reach this instance; a later
            // HeartbeatManager replaces it.
            HeartbeatJobScheduler.heartbeatManager = this;

            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt("TYPE", MessageType.HEARTBEAT.ordinal());
            // The job id is the HEARTBEAT ordinal, the same id cancelAlarm cancels. The job runs
            // between intervalMillis and intervalMillis+1000, for example 300000 to 301000 ms for
            // a 5-minute policy, and does not survive a reboot.
            jobInfo = new JobInfo.Builder(MessageType.HEARTBEAT.ordinal(), new ComponentName(
                    context, HeartbeatJobScheduler.class)).setMinimumLatency(intervalMillis)
                    .setOverrideDeadline(intervalMillis + 1000).setRequiresCharging(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE).setRequiresDeviceIdle(false)
                    .setPersisted(false).setExtras(bundle).build();
        } else {
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent("HEARBEAT_TIMER_EVENT");
            // Only the intent is built here. The alarm itself is set by AppGlobals.scheduleAlarm
            // in rescheduleHeartbeat.
            pendingIntent = PendingIntent.getBroadcast(context,
                    MessageType.HEARTBEAT.ordinal(), alarmIntent, 0);
        }

        // A null intent skips the GCM check in ReceiveTask, so this sends the first heartbeat now
        // and schedules the next one.
        timerReceiver.onReceive(context, null);
    }

    /**
     * Converts the policy's minutes to milliseconds, for example 15 minutes to 900000. Any
     * exception leaves the current interval as it is, and minute values above 35791 overflow int.
     * Only the job path needs a rebuild here, because the alarm path passes intervalMillis to
     * scheduleAlarm on each tick.
     */
    public void refreshInterval() {
       int newIntervalMillis = 0;
        try {
            PolicyXmlHandler   po = new PolicyXmlHandler(context);
            int intervalMin = po.getHeartbeatInterval();
            newIntervalMillis = intervalMin * 60000; // mins to milliseconds
        } catch (Exception e) {
            return;
        }

        if (intervalMillis == -1) {
            // First call, take the configured interval
            intervalMillis = newIntervalMillis;
        } else if (intervalMillis != newIntervalMillis) {
            // The interval has changed. Create a new job object
            intervalMillis = newIntervalMillis;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                PersistableBundle bundle = new PersistableBundle();
                bundle.putInt("TYPE", MessageType.HEARTBEAT.ordinal());
                jobInfo = new JobInfo.Builder(MessageType.HEARTBEAT.ordinal(),
                        new ComponentName(context, HeartbeatJobScheduler.class))
                        .setMinimumLatency(intervalMillis)
                        .setOverrideDeadline(intervalMillis + 1000)
                        .setRequiresCharging(false)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                        .setRequiresDeviceIdle(false)
                        .setPersisted(false)
                        .setExtras(bundle).build();
            }
        }
    }

    /**
     * Must follow startHeartbeat. cancelAlarm uses the objects created there, and
     * unregisterReceiver throws if the receiver was never registered.
     */
    public void stopHeartbeat() {
        // Cancels the pending tick before unregistering, so no scheduled broadcast or job is left
        // pending.
        cancelAlarm();
        context.unregisterReceiver(timerReceiver);
    }

    /**
     * The API-level branch must match the one in startHeartbeat. Both scheduler objects are null
     * until startHeartbeat runs, so this requires that call first.
     */
    public void cancelAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            jobScheduler.cancel(MessageType.HEARTBEAT.ordinal());
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Schedules the next tick whatever sendHeartbeat returns, so a failed send does not stop the
     * cycle. The interval is reread between the send and the scheduling, so a changed policy
     * applies from the next tick on. scheduleAlarm gets both scheduler pairs, and one of them is
     * null.
     */
    public void rescheduleHeartbeat() {
        sendHeartbeat();
        refreshInterval();
        AppGlobals.scheduleAlarm(alarmManager, pendingIntent, jobScheduler, jobInfo, intervalMillis);
    }
}
