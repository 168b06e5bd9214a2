/*
 * Uploads queued faults one per POST to /device/log as form fields uuid, fault and actions. An
 * entry is removed and the queue saved again only after a 200 reply. A non-200 reply stops the
 * loop and keeps that entry and the ones after it; an IOException keeps the entry and moves on to
 * the next. sendThread is cleared at the end so that log or sendQueueIfDue can start another run.
 */
package com.valtalio.dynamic_defense.license;

import android.util.Log;
import android.util.Pair;

import com.valtalio.dynamic_defense.util.AppGlobals;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

class SendFaultTask implements Runnable {
    final RemoteLogger logger;

    SendFaultTask(RemoteLogger logger) {
        this.logger = logger;
    }

    public void run() {
        Log.v(RemoteLogger.TAG, "Trying to send logs, count " + RemoteLogger.queue.size());

        // The ConcurrentLinkedQueue iterator is weakly consistent, so entries added by log during
        // the loop may or may not be sent in this run.
        for (Pair<String, String> fault : (Iterable<Pair>) RemoteLogger.queue) {
            String faultString = fault.first;
            String actions = fault.second;
            Log.v(RemoteLogger.TAG, "Sending Fault: " + faultString);
            BufferedWriter bufferedWriter = null;
            HttpsURLConnection logConn = null;
            try {
                logConn = AppGlobals.openConnection(logger.serverUrl + "/device/log");
                logConn.setRequestMethod("POST");

                Hashtable<String, String> argHash = new Hashtable<String, String>();
                argHash.put("uuid", logger.deviceToken);
                argHash.put("fault", faultString);
                argHash.put("actions", actions);
                String params = AppGlobals.buildQueryString(argHash);

                logConn.setDoOutput(true);
                logConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                logConn.setRequestProperty("charset", "utf-8");
                logConn.setRequestProperty("Content-Length", Integer.toString(params.length()) );

                bufferedWriter = new BufferedWriter(new OutputStreamWriter(logConn.getOutputStream(), "UTF-8"));
                bufferedWriter.write(params);
                bufferedWriter.flush();
                bufferedWriter.close();

                logConn.connect();
                int responseCode = logConn.getResponseCode();
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    Log.e(RemoteLogger.TAG, "Unable to send fault message: " + faultString);
                    // Leaves this entry and the rest queued for a later sendQueueIfDue.
                    break;
                }
                Log.d(RemoteLogger.TAG, "Send Fault Success");
                // The entry just sent is removed; an earlier entry that failed stays queued.
                // ConcurrentLinkedQueue's iterator allows this removal.
                RemoteLogger.queue.remove(fault);
                // Saved after each removal, so a restart does not resend entries the server has
                // already accepted.
                RemoteLogger.saveQueue(logger.context);
            } catch (IOException ex) {
                // The entry stays queued and the loop goes on to the next one.
                Log.e(RemoteLogger.TAG, "sendingFaultTask: " + ex);
            } finally {
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException ex) {
                        Log.e(RemoteLogger.TAG, "SendingFaultTask has leaked (bufferedWriter)");
                    }
                }
                if (logConn != null) {
                    logConn.disconnect();
                }
            }
        }

        // Clear the reference, done sending
        RemoteLogger.sendThread = null;
    }
}
