/*
 * Uploads the exported audit file Old/Audit_Logs.txt to /device/logs as a multipart form with a
 * uuid text part and a send_audit file part. On a 200 reply it clears NeedSendFull and deletes the
 * file. Otherwise it logs the error body and leaves both in place, so sendFullLogsIfDue tries
 * again. fullSendThread is cleared on every exit.
 */
package com.valtalio.dynamic_defense.license;

import android.util.Log;

import com.valtalio.dynamic_defense.util.AppGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.net.ssl.HttpsURLConnection;

class SendLogsTask implements Runnable {
    final RemoteLogger logger;

    SendLogsTask(RemoteLogger logger) {
        this.logger = logger;
    }

    public void run() {
        HttpsURLConnection logConn = null;
        PrintWriter writer = null;

        try {
            // The same path that sendFullLogs checks before exporting history.
            String oldLogPath = logger.context.getFilesDir().toString() + "/Old/Audit_Logs.txt";
            File oldLog = new File(oldLogPath);
            logConn = AppGlobals.openConnection(logger.serverUrl + "/device/logs");
            logConn.setRequestMethod("POST");
            logConn.setDoOutput(true);
            logConn.setRequestProperty("Connection", "Keep-Alive");
            logConn.setRequestProperty("Cache-Control", "no-cache");
            // The header names the bare boundary. Each part then opens with "--" + boundary, and
            // the body ends with "--" + boundary + "--".
            logConn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + RemoteLogger.boundary);

            OutputStreamWriter os = new OutputStreamWriter(logConn.getOutputStream(), "UTF-8");
            // PrintWriter autoflush acts only on println, printf and format, not on append, which
            // is why the body is flushed before connect.
            writer = new PrintWriter(os, true);

            // Send UUID
            writer.append(RemoteLogger.boundaryDashes + RemoteLogger.boundary + RemoteLogger.crlf);
            writer.append("Content-Disposition: form-data; name=\"uuid\"" + RemoteLogger.crlf);
            writer.append("Content-Type: text/plain; charset=UTF-8").append(RemoteLogger.crlf);
            writer.append(RemoteLogger.crlf);
            writer.append(logger.deviceToken).append(RemoteLogger.crlf);

            // Send audit log file
            writer.append(RemoteLogger.boundaryDashes + RemoteLogger.boundary +
                    RemoteLogger.crlf);
            writer.append("Content-Disposition: form-data; name=\"send_audit\";filename=\"" +
                    oldLog.getName() + "\"" + RemoteLogger.crlf);
            writer.append("Content-Type: text/plain" + RemoteLogger.crlf);
            writer.append(RemoteLogger.crlf);

            // A missing file throws FileNotFoundException, which is caught below, so NeedSendFull
            // stays true.
            FileInputStream fs = new FileInputStream(oldLog);
            // Reads the whole file into one string before writing it into the body.
            writer.append(AppGlobals.readStream(fs)).append(RemoteLogger.crlf);

            writer.append(RemoteLogger.boundaryDashes + RemoteLogger.boundary +
                    RemoteLogger.boundaryDashes + RemoteLogger.crlf);

            writer.flush();

            logConn.connect();
            if (logConn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e(RemoteLogger.TAG, "Logs not sent: " + logConn.getResponseCode());
                String err = AppGlobals.readStream(logConn.getErrorStream());
                Log.e(RemoteLogger.TAG, err);
            } else {
                Log.d(RemoteLogger.TAG, "Logs sent");
                RemoteLogger.saveNeedSendFull(logger.context, false);
                // Once the file is deleted, the next sendFullLogs(true) exports history again.
                oldLog.delete();
            }
        } catch (IOException ex) {
            Log.e(RemoteLogger.TAG, "sendLogs: " + ex);
        } finally {
            if (logConn != null) {
                logConn.disconnect();
            }
            if (writer != null) {
                writer.close();
            }

            // In finally so it is cleared after exceptions too; otherwise sendFullLogsIfDue would
            // never start another upload.
            RemoteLogger.fullSendThread = null;
        }
    }
}
