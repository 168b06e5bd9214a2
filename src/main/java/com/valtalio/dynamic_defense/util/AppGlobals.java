/*
 * Gathers static helpers that the app's screens and services share; the class holds no instance
 * state of its own. Settings live in the default SharedPreferences: the Knox license and its
 * registered flag, the provisioning type stored as an enum ordinal under one key, and an
 * app-closing flag, each written by a setter and read back by a matching getter. Network helpers
 * turn a parameter table into a query string, open an HTTPS connection and read a response into
 * text. Other helpers pick an alarm or job mechanism by API level, move a file into internal
 * storage, set menu item visibility and route menu choices to activities.
 */
package com.valtalio.dynamic_defense.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.AdminPrivileges;
import com.valtalio.dynamic_defense.mvc.views.AboutActivity;
import com.valtalio.dynamic_defense.mvc.views.AdminActivity;
import com.valtalio.dynamic_defense.mvc.views.ContainerActivity;
import com.valtalio.dynamic_defense.mvc.views.DeviceActivity;
import com.valtalio.dynamic_defense.mvc.views.MonitorActivity;
import com.valtalio.dynamic_defense.mvc.views.ProvisionActivity;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

public class AppGlobals {

    /**
     * Tag for every log line in this class except those in moveToInternal, which logs under its
     * own literal tag.
     */
    private static final String logTag = AppGlobals.class.getSimpleName();


    // public Global settings.

    private static String defaultDeviceId = "00000-00000-00000-00000-00000-00000";

    /**
     * Built once when the class loads, from the external storage root plus a trailing slash, so
     * callers can append a relative name directly, as InstalledFileStore does with
     * "applications/".
     */
    public static final String valtalioDirectory = Environment.getExternalStorageDirectory().toString() + "/Valtalio/";

    /**
     * Action strings for status and fault broadcasts; senders and receivers must use exactly the
     * same text for an intent to match.
     */
    public static String statusUpdateAction = "com.valtalio.dynamic_defense.monitoring.STATUS_UPDATE";
    public static String faultUpdateAction = "com.valtalio.dynamic_defense.monitoring.FAULT_UPDATE";

    public static int statusFlag = 0;

    public static int bufferSize = 256;

    /**
     * Returns the telephony device id, or, when that is null, the ril.serialnumber system property
     * read through reflection, because SystemProperties is not public API. The property lookup
     * yields "unknown" when the property is absent, so the result stays null only when the
     * reflective call itself throws.
     */
    public static String getDeviceId(Context context) {
        String deviceId;

        // Try the normal way:
        final TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = mngr.getDeviceId();

        // If that failed, try the other way:
        if(deviceId == null) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                // Passes the Class object as the receiver; for a static method invoke ignores the
                // receiver.
                deviceId = (String) c.getMethod("get", String.class, String.class).invoke(
                        c, "ril.serialnumber", "unknown" );
            } catch (Exception ignored) {
                // Keep the null Id.
            }
        }
        return deviceId;
    }

    /**
     * Reads every line and joins the lines with a single \n, dropping the original terminators and
     * any trailing newline; for example "a\r\nb\n" becomes "a\nb", and an empty stream gives "".
     * The input is closed after the last line has been read.
     */
    public static String readStream(InputStream input) throws IOException {
        StringBuffer sb = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(input));

        String temp;
        boolean first = true;
        while ((temp = in.readLine()) != null)
        {
            if (!first)
            {
                sb.append("\n");
            }
            first = false;

            sb.append(temp);
        }

        input.close();

        return sb.toString();
    }

    /**
     * Joins the table's entries as name=value pairs separated by &, encoding only the values as
     * UTF-8 form data; an empty table gives "". Pair order follows the Hashtable's enumeration
     * rather than insertion order, so callers must not rely on it. For example {id: "a b"} gives
     * "id=a+b".
     */
    public static String buildQueryString(Hashtable<String,String> queryString) {
        String query;
        if (queryString.size() == 0)
        {
            query = "";
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            Enumeration<String> e = queryString.keys();
            String name, value;
            while (e.hasMoreElements())
            {
                // Adds & only once something has been written, so the result never starts with
                // one.
                sb.append(sb.length() == 0 ? "" : "&");
                name = (String) e.nextElement();
                value = (String) queryString.get(name);
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                    sb.append(name).append("=").append(value);
                } catch (Exception ex) {
                    Log.e(logTag, "Failed encoding data: " + value);
                }
            }
            query = sb.toString();
        }

        return query;
    }

    /**
     * Casts to HttpsURLConnection, so a URL whose scheme is not https throws ClassCastException.
     * Caching is off, input is on and only the connect timeout is set here. The connection comes
     * back unconnected, so callers can still add headers or output before using it.
     */
    public static HttpsURLConnection openConnection(String connectionString) throws IOException {
        URL url = new URL(connectionString);
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setConnectTimeout(30 * 1000);    // Set timeout to 30 seconds.
        connection.setRequestProperty("Accept", "*/*");
        return connection;
    }

    /**
     * Schedules one firing of repeatIntent timeout milliseconds from now on the wall clock, waking
     * the device. API 23 and up uses an exact alarm that also fires while idle; API 21 and 22 hand
     * localJob to the JobScheduler and ignore timeout and repeatIntent, so the job's own timing
     * applies; API 19 and 20 set an exact alarm; older releases use set, which the system may
     * defer. The JobScheduler arguments are touched only on API 21 and 22.
     */
    public static void scheduleAlarm(AlarmManager alarmManager, PendingIntent repeatIntent,
                                     JobScheduler jobScheduler, JobInfo localJob, int timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + timeout,
                    repeatIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Use job scheduler:
            int result = jobScheduler.schedule(localJob);
            // schedule returns JobScheduler.RESULT_FAILURE, which is 0, when the job is rejected.
            if (result <= 0) {
                Log.e(logTag, "Failed creating local attestation threading.");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + timeout,
                    repeatIntent);
        } else {
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + timeout,
                    repeatIntent);
        }
    }

    /**
     * Moves src into the app's private files directory under the same name. Any existing file of
     * that name is deleted first so that it cannot block the rename. renameTo returns false on any
     * failure, including a move across filesystems; that failure is logged and recorded through
     * ProvisionActivity.markProvisionError.
     */
    public static void moveToInternal(Context context, File src) {
        String dstLocation = context.getFilesDir().toString();
        File dst = new File(dstLocation + "/" + src.getName());
        if(dst.exists()) {
            if(!dst.delete()) {
                Log.e("Globals", "Move internal: failed to delete: " + dst.getName());
            }
        }

        if(!src.renameTo(dst)) {
            Log.e("Globals", "Move internal: unable to move: " + src.getName());
            ProvisionActivity.markProvisionError(context);
        }
    }

    /**
     * Always sets isLicRegistered to true; a null license leaves any license saved earlier in
     * place, and getKnoxLicense then returns that earlier license.
     */
    public static void saveKnoxLicense(Context context, String license) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();

        editor.putBoolean("isLicRegistered", true);

        if(license != null) {
            editor.putString("knox_prem_lic", license);
        }

        editor.apply();
    }

    /**
     * Read back by isAppClosing, which defaults to false when the flag was never set.
     */
    public static void setAppClosing(Context context, boolean status) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("app-closing-status", status).apply();
    }

    /**
     * The menu must hold all three item ids, because each findItem result is used without a null
     * check. Administration shows only with local admin mode on, container policy only when a Knox
     * container exists, and device policy is hidden under home provisioning.
     */
    public static void updateMenu(Menu menu, Context context) {
        // Set visibility of menu items:
        menu.findItem(R.id.action_administration)
                .setVisible(AdminPrivileges.isLocalAdminEnabled(context));
        menu.findItem(R.id.action_container_policy)
                .setVisible(ContainerUtils.hasKnoxContainer());
        menu.findItem(R.id.action_device_policy)
                .setVisible(!isHomeProvision(context));
    }

    /**
     * Starts the screen for the chosen item and returns whether the choice was handled. It returns
     * false only for the container policy item when no Knox container exists; ids not listed fall
     * to default and still return true.
     */
    public static boolean handleMenuItem(Context context, Activity activity, MenuItem item) {
        boolean handled;

        handled = true;

        switch(item.getItemId()) {
            case R.id.action_monitor:
                activity.startActivity(new Intent(context, MonitorActivity.class));
                break;
            case R.id.action_device_policy:
                activity.startActivity(new Intent(context, DeviceActivity.class));
                break;
            case R.id.action_container_policy:
                if(ContainerUtils.hasKnoxContainer()) {
                    activity.startActivity(new Intent(context, ContainerActivity.class));
                } else {
                    handled = false;
                }
                break;
            case R.id.action_administration:
                // Local admin mode must be on, then privileges are set:
                Intent i = new Intent(context, AdminActivity.class);
                // A privileged admin opens the screen directly. With local admin mode on, the user
                // must pass the password dialog, which is given the intent to start.
                if(AdminPrivileges.isAdminPrivileged(activity.getApplicationContext())) {
                    activity.startActivity(i);
                } else if(AdminPrivileges.isLocalAdminEnabled(activity.getApplicationContext())) {
                    AdminPrivileges.showPasswordDialog(activity.getApplicationContext(), activity, i);
                } else {
                    Toast.makeText(activity.getApplicationContext(),
                            "Local Admin Mode is not enabled.", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_about:
                activity.startActivity(new Intent(context, AboutActivity.class));
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Always true when not provisioning. When provisioning, the license must be non-null,
     * non-empty and different from defaultDeviceId; for example null or "" gives false.
     */
    public static boolean isLicenseValid(String license, boolean isProvisiioning) {

        // determine if the license passed in is valid.
        return (!isProvisiioning ||
                (!(license == null || license.length() == 0 || license.equals(defaultDeviceId))));
    }

    /**
     * The provisioning type is stored as a ProvisioningType ordinal under ProvisionType and read
     * back through values(), so reordering that enum changes the meaning of saved values. An unset
     * key counts as remote, so on a fresh install this returns true while isLocalProvision and
     * isHomeProvision return false.
     */
    public static boolean isRemoteProvision(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value = prefs.getInt("ProvisionType", ProvisioningType.PROV_TYPE_REMOTE.ordinal());
        return ProvisioningType.values()[value] == ProvisioningType.PROV_TYPE_REMOTE;
    }

    public static boolean isLocalProvision(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value = prefs.getInt("ProvisionType", ProvisioningType.PROV_TYPE_REMOTE.ordinal());
        return ProvisioningType.values()[value] == ProvisioningType.PROV_TYPE_LOCAL;
    }

    public static boolean isHomeProvision(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value = prefs.getInt("ProvisionType", ProvisioningType.PROV_TYPE_REMOTE.ordinal());
        return ProvisioningType.values()[value] == ProvisioningType.PROV_TYPE_HOME;
    }

    /**
     * Each setter writes with apply, which updates the in-memory preferences at once, so a
     * matching is call made right afterwards already sees the new type.
     */
    public static void setRemoteProvision(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ProvisionType", ProvisioningType.PROV_TYPE_REMOTE.ordinal());
        editor.apply();
    }

    public static void setLocalProvision(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ProvisionType", ProvisioningType.PROV_TYPE_LOCAL.ordinal());
        editor.apply();
    }

    public static void setHomeProvision(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ProvisionType", ProvisioningType.PROV_TYPE_HOME.ordinal());
        editor.apply();
    }

    /**
     * Returns "" rather than null when no license has been saved.
     */
    public static String getKnoxLicense(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("knox_prem_lic", "");
    }

    /**
     * Returns the Knox container value from the stored policy, or null when building the handler
     * or reading the value throws any exception.
     */
    public static String getDeviceSerial(Context context) {

        // First, check to see if we have a serial.
        String serial = null;

        try {
            serial = new PolicyXmlHandler(context).getKnoxContainer();
        } catch(Exception e) {
            // no policy or serial.
        }
        return serial;
    }

    public static boolean isAppClosing(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("app-closing-status", false);
    }

    /**
     * Checks only that policy.xml exists in the private files directory, the same directory
     * moveToInternal targets; the file's contents are not read.
     */
    public static boolean hasPolicyFile(Context context) {
        String policyPath = context.getFilesDir().toString();
        File policyFile = new File(policyPath + "/policy.xml");
        return policyFile.exists();
    }
}
