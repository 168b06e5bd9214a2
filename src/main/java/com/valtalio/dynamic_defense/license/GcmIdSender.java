package com.valtalio.dynamic_defense.license;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import com.valtalio.dynamic_defense.util.AppGlobals;

/**
 * Send the device's GCM id to the web portal server, which allows the server to send messages
 * to this device via Google Cloud Messaging.
 */
public class GcmIdSender extends LicenseServerClient
{
	private static final String TAG = GcmIdSender.class.getSimpleName();

	public GcmIdSender(Context context)
	{
		super(context);
	}

	/**
	 * registerGcmId()
	 * 
	 * Send the client's GCM Id to the web portal server, retrying every minute
	 * until successful or interrupted.
	 * 
	 * @return is success (boolean)
	 */
	public boolean registerGcmId(String gcmRegId)
	{
		boolean rc = false;

		// Without a server or an id nothing is sent, and no retry happens.
		if ((serverUrl == null) || (gcmRegId == null)) {
			return false;
		}

		// We will try until we know that our Gcm ID has been set.

		boolean successful = false;
		// The loop ends only on an HTTP 200 reply or when the sleep is interrupted. Any other
		// status and every IOException lead to another attempt.
		while (!successful) {
			HttpsURLConnection con = null;
			BufferedWriter os = null;
			try {
				con = AppGlobals.openConnection(serverUrl + "/device/gcm_id");
				con.setRequestMethod("POST");
				Hashtable<String, String> postData = new Hashtable<String, String>();
				postData.put("uuid", deviceToken);
				postData.put("gcmRegId", gcmRegId);
				String message = AppGlobals.buildQueryString(postData);

				con.setDoOutput(true); //indicates POST method
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestProperty("charset", "utf-8");
				con.setRequestProperty("Content-Length", Integer.toString(message.length()));

				OutputStream outputStream = con.getOutputStream();
				os = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				os.write(message);
				os.flush();
				os.close();

				con.connect();
				final int responseCode = con.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					Log.d(TAG, "Send GCM ID Failure");
				} else {
					Log.d(TAG, "Send GCM ID Success");
					// rc and successful are always set together, so rc is true only after a 200
					// reply.
					rc = true;
					successful = true;
				}
			} catch (IOException ex) {
				Log.e(TAG, "Error Register GCM ID: " + ex);
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException ex) {
						Log.e(TAG, "sendGcmId has leaked (bufferedWriter)");
					}
				}
				if (con != null) {
					con.disconnect();
				}
			}

			// No success after attempt? Delay before retrying.
			if (!successful) {
				try {
					// Waits 60000 ms, which is one minute, between attempts. When Thread.sleep
					// throws InterruptedException, the thread's interrupt status is cleared.
					Thread.sleep(60000);
				} catch (InterruptedException ex) {
					// Interrupted while waiting: give up and return failure.
					break;
				}
			}
		}

		return rc;
	}
}
