/*
 * Queues fault reports for the license server and uploads full audit logs. log adds (fault,
 * actions) pairs to a static queue of at most 10, mirrors it to SharedPreferences, and starts a
 * SendFaultTask when none is running; loadQueue restores the queue after a restart. The static
 * thread fields act as busy flags that the tasks clear when done. The IfDue methods start a send
 * only once 10 minutes have passed since the last start, and NeedSendFull stays set until
 * SendLogsTask gets a 200.
 */
package com.valtalio.dynamic_defense.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.valtalio.dynamic_defense.security.AuditLogManager;
import com.valtalio.dynamic_defense.util.AppGlobals;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RemoteLogger extends LicenseServerClient {
    static final String TAG = RemoteLogger.class.getSimpleName();

    /**
     * Set at class load, so the first due check waits 10 minutes from then.
     */
    private static Date lastSendTime = new Date();
    private static Date lastFullSendTime = new Date();
    private static boolean needSendFull = false;
    static Thread sendThread = null;
    static Thread fullSendThread = null;
    /**
     * Holds Pair<String,String> entries and is shared with SendFaultTask, which removes each entry
     * once it is sent.
     */
    static Queue queue = new ConcurrentLinkedQueue();

    /**
     * The multipart delimiters that SendLogsTask writes.
     */
    static String crlf = "\r\n";
    static String boundaryDashes = "--";
    static String boundary = "*****";

    public RemoteLogger(Context context) {
        super(context);
    }

    /**
     * Replaces the in-memory queue with the stored entries. Each entry is split at its last
     * ';', e.g. "fault;a, b" gives ("fault", "a, b") and ";" gives ("", ""). Only indexes below
     * QueueCount are read.
     */
    public static void loadQueue(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int qCount = settings.getInt("RemoteLogs.QueueCount", 0);

        Log.v(TAG, "Loading queue of size " + qCount);
        queue.clear();
        for (int i=0; i < qCount; i++) {
            String entry = settings.getString("RemoteLogs.QueueEntry" + i, ";");
            String[] parts = entry.split(";(?=[^;]*$)", -1);
            String event = parts[0];
            String actions = "";
            if (parts.length > 1) {
                actions = parts[1];
            }
            Log.v(TAG, "Log Entry, Event: " + event + " Actions: " + actions);
            queue.add(new Pair<>(event, actions));
        }

        needSendFull = settings.getBoolean("RemoteLogs.NeedSendFull", false);
        Log.v(TAG, "Send Full Logs? " + needSendFull);
    }

    /**
     * Keeps the in-memory flag and the stored flag in step. apply writes the stored value in the
     * background.
     */
    static synchronized void saveNeedSendFull(Context context, boolean val) {
        needSendFull = val;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("RemoteLogs.NeedSendFull", val);
        editor.apply();
    }

    /**
     * Writes the count first, then entries 0 to count-1. Leftover higher-index keys from a longer
     * queue stay stored, but loadQueue ignores them. Because loading splits at the last ';', only
     * the fault may contain ';': fault "a;b" with actions "x" is stored as "a;b;x" and loads back
     * as ("a;b", "x").
     */
    static synchronized void saveQueue(Context context) {
        Log.v(TAG, "Saving log of size " + queue.size());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("RemoteLogs.QueueCount", queue.size());

        int i=0;
        for (Pair<String, String> fault : (Iterable<Pair>)queue) {
            editor.putString("RemoteLogs.QueueEntry" + i, fault.first + ";" + fault.second);
            i++;
        }
        editor.apply();
    }

    /**
     * Joins actions with ", ", so ["A", "B"] becomes "A, B", and null or empty gives "". An entry
     * that arrives while 10 are queued is dropped, not stored.
     */
    public void log(String fault, List actions) {
        if (serverUrl == null) {
            return;
        }

        // Skip when locally or home provisioned
        if (AppGlobals.isLocalProvision(context) || AppGlobals.isHomeProvision(context)) {
            return;
        }

        // Keep at most 10 queued entries
        if (queue.size() >= 10) {
            return;
        }

        String actionsStr = "";
        if (actions != null && actions.size() > 0) {
            String astr = "";
            Iterator iter = actions.iterator();
            while (iter.hasNext()) {
                astr += (String)iter.next() + ", ";
            }
            // Removes the trailing ", " left by the loop.
            actionsStr = astr.substring(0, astr.length()-2);
        }

        queue.add(new Pair<>(fault, actionsStr));
        saveQueue(context);

        // A non-null sendThread means a SendFaultTask is still running; it will be picked up later
        // by sendQueueIfDue.
        if (sendThread == null && queue.size() > 0) {
            sendQueue();
        }
    }

    /**
     * The timestamp is set even when the method returns early, so sendFullLogsIfDue waits another
     * 10 minutes. With dupAuditLog, history is exported only if the Old audit file is absent, so
     * an existing file is left as is.
     */
    public void sendFullLogs(boolean dupAuditLog) {
        lastFullSendTime = new Date();

        if (serverUrl == null) {
            Log.e(TAG, "Could not send full audit logs.");
            return;
        }

        if (AppGlobals.isLocalProvision(context) || AppGlobals.isHomeProvision(context)) {
            return;
        }

        if (dupAuditLog) {
            String oldLogPath = context.getFilesDir().toString() + "/Old/Audit_Logs.txt";
            File oldLog = new File(oldLogPath);
            if (!oldLog.exists()) {
                Log.d(TAG, "Exporting logs");
                AuditLogManager logManager = AuditLogManager.getInstance(context);
                logManager.exportHistory();
            }
        }

        // Set before the upload starts, so a failed upload is retried by sendFullLogsIfDue.
        saveNeedSendFull(context, true);
        fullSendThread = new Thread(new SendLogsTask(this));
        fullSendThread.start();
    }

    public void sendQueueIfDue() {
        // Send the queue if we have waited long enough.
        if (sendThread == null && queue.size() > 0) {
            Date curTime = new Date();
            long diff =  curTime.getTime() - lastSendTime.getTime();
            // 10 * 60 * 1000 = 600000 ms, the minimum gap between send attempts.
            if (diff >= (10 * 60 * 1000)) {
                sendQueue();
            }
        }
    }

    public void sendFullLogsIfDue() {
        if (needSendFull && fullSendThread == null) {
            Date curTime = new Date();
            long diff = curTime.getTime() - lastFullSendTime.getTime();
            if (diff >= (10 * 60 * 1000)) {
                sendFullLogs(false);
            }
        }
    }

    /**
     * Starts a new thread unconditionally, so callers check sendThread first.
     */
    public void sendQueue() {
        lastSendTime = new Date();
        sendThread = new Thread(new SendFaultTask(this));
        sendThread.start();
    }
}
