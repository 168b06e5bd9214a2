/*
 * Fetches the device's policy and files from the portal server over HTTPS. Each request POSTs the
 * inherited deviceToken as form data to a path under serverUrl. On a non-200 reply it reads the
 * JSON error body's "msg"; otherwise it uses the body. getPolicy passes the policy text to
 * AdminPolicyManager and sets a "policy-downloaded" flag in default shared preferences, which
 * isPolicyDownloaded reads back. downloadFiles runs downloadFile over three name lists into
 * directories that createDirectories prepares; if a target directory is missing, opening the
 * output file throws and that download reports a contact error.
 */
package com.valtalio.dynamic_defense.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.security.VNotificationManager;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.InstalledFileStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServerClient downloads the device policy and files from the web portal server.
 */
public class ServerClient extends LicenseServerClient
{
	private static final String TAG = ServerClient.class.getSimpleName();

	public ServerClient(Context context)
	{
		super(context);
	}

	/**
	 * Download a {filename} from the web portal server, and store it in directory {dir}.  If {dir}
	 * is null, the file will be stored in the valtalio directory.
	 *
	 * @param fileName name of the file to download
	 * @return "SUCCESS" or an error message
	 */
	private String downloadFile(String fileName, String dir)
	{
		String response;
		String outPath;
		File outFile;
		FileOutputStream outFileStream = null;
		HttpsURLConnection connection = null;
		BufferedWriter bufferedWriter = null;
		// The file name is appended straight to baseDir, so dir must end in a separator. For
		// example, certPath ".../certs/" plus "ca.pem" gives ".../certs/ca.pem" after
		// stripExtension.
		String baseDir = (dir == null) ? AppGlobals.valtalioDirectory : dir;
		outPath = baseDir + InstalledFileStore.stripExtension(fileName);
		outFile = new File(outPath);

		// This check runs before the old file is deleted, so a name such as "../x" that resolves
		// outside baseDir is rejected without anything being deleted.
		if (!isInsideDirectory(new File(baseDir), outFile)) {
			Log.e(TAG, "downloadFile: File name resolves outside of " + baseDir + ": " + fileName);
			return "Error: Failed loading file information.";
		}

		// A failed delete is only logged, because the FileOutputStream opened later replaces the
		// file's contents anyway.
		if (outFile.exists() && outFile.delete() == false) {
			Log.e(TAG, "downloadFile: Unable to delete old apk: " + outFile.toString() + ", proceeding anyway");
		}

		try {
			// The logged URL is form-encoded with URLEncoder, so it can differ from the URL
			// actually requested, which the URI constructor quotes.
			Log.d(TAG, "Downloading file: " + fileName + ", URL=" + serverUrl + "/device/files/" + URLEncoder.encode(fileName, "UTF-8"));
			URI uri = new URI("https", serverUrl.substring(8),
					"/device/files/" + fileName, null, null);
			connection = AppGlobals.openConnection(uri.toASCIIString());
			connection.setRequestMethod("POST");
			Hashtable<String, String> postData = new Hashtable<String, String>();
			postData.put("uuid", deviceToken);
			String message = AppGlobals.buildQueryString(postData);

			connection.setDoOutput(true); //indicates POST method
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Content-Length", Integer.toString(message.length()));

			OutputStream os = connection.getOutputStream();
			bufferedWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			bufferedWriter.write(message);
			bufferedWriter.flush();
			// Closing the writer sends the form body before the response is read. The second close
			// in finally does nothing on a writer that is already closed.
			bufferedWriter.close();

			connection.connect();
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String serverResponse;
				Log.e(TAG, "Received bad response code for file download: "
						+ responseCode);
				// The error body must be JSON with a "msg" field. If it is not, a JSONException
				// turns the result into "Error: Invalid response from server".
				serverResponse = AppGlobals.readStream(connection.getErrorStream());
				JSONObject responseObject = new JSONObject(serverResponse);
				response = responseObject.getString("msg");
			} else { //success
				outFileStream = new FileOutputStream(new File(outPath));
				// The whole response body is streamed unchanged into outPath.
				org.apache.commons.io.IOUtils.copy(connection.getInputStream(), outFileStream);

				outFileStream.flush();
				outFileStream.close();
				Log.v(TAG, "Successfully downloaded " + outPath);
				response = "SUCCESS";
			}
		} catch (IOException ex) {
			response = "Error: Failed contacting the registration server.";
			Log.e(TAG, "downloadFile: " + ex);
		} catch (JSONException ex) {
			response = "Error: Invalid response from server";
			Log.e(TAG, "downloadFile: " + ex);
		} catch (URISyntaxException ex) {
			response = "Error: Failed loading file information.";
			Log.e(TAG, "downloadFile: " + ex);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException ex) {
					Log.e(TAG, "downloadFile has leaked (bufferedWriter)");
				}
			}
			if (outFileStream != null) {
				try {
					outFileStream.close();
				} catch (IOException ex) {
					Log.e(TAG, "downloadFile has leaked (outFile)");
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Check that {file} resolves to a location below the directory {base}.
	 */
	private static boolean isInsideDirectory(File base, File file)
	{
		try {
			// Canonical paths resolve ".." segments and symbolic links before the two paths are
			// compared.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "/base/certsX/file" from passing a
			// prefix test against "/base/certs".
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return filePath.startsWith(basePath);
		} catch (IOException ex) {
			Log.e(TAG, "isInsideDirectory: " + ex);
			return false;
		}
	}

	/**
	 * createDirectories()
	 * <p/>
	 * Prepare the local directory structure
	 *
	 * @return true if all directories exist or were created
	 */
	public static boolean createDirectories()
	{
		// Every directory is still attempted after an earlier one fails; the result is false if
		// any of them could not be created.
		Boolean rc = true;

		if (!ensureDirectory(AppGlobals.valtalioDirectory + "applications/")) {
			rc = false;
		}

		if (!ensureDirectory(AppGlobals.valtalioDirectory + "certs/")) {
			rc = false;
		}

		if (!ensureDirectory(AppGlobals.valtalioDirectory + "config/")) {
			rc = false;
		}

		if (!ensureDirectory(AppGlobals.valtalioDirectory + "other/")) {
			rc = false;
		}

		return rc;
	}

	public static boolean ensureDirectory(String dir)
	{
		File directory = new File(dir);

		// mkdirs also creates any missing parent directories, so valtalioDirectory itself is
		// created if needed.
		if ((!directory.exists()) && (!directory.mkdirs())) {
			return false;
		}
		return true;
	}

	private void markPolicyDownloaded()
	{
		// apply() writes asynchronously, and isPolicyDownloaded reads the same key.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("policy-downloaded", true);
		editor.apply();
	}

	public String getPolicyFrom(String url, boolean getCert)
	{
		// Replaces serverUrl on this instance, so later getPolicy and download calls use the new
		// server. The policy is requested with readyToApply set to false.
		serverUrl = ensureHttps(url);
		return getPolicy(false, getCert);
	}

	/**
	 * getPolicy()
	 * <p/>
	 * Get the EMM policy pertaining to this device from the web portal server and apply it
	 * locally.
	 * Specifically, query the web portal server about the device's assigned policy.
	 *
	 * @return "SUCCESS" or error message
	 */
	public String getPolicy(boolean readyToApply, boolean getCert)
	{
		String response;
		String serverResponse;
		HttpsURLConnection connection = null;
		BufferedWriter os = null;

		if (serverUrl == null) {
			return "Invalid Input";
		}

		try {
			connection = AppGlobals.openConnection(serverUrl + "/device/policy");
			connection.setRequestMethod("POST");
			Hashtable<String, String> postData = new Hashtable<String, String>();
			postData.put("uuid", deviceToken);
			// getCert is sent as the string "true" or "false".
			postData.put("get_cert", (getCert + "").toLowerCase());
			String message = AppGlobals.buildQueryString(postData);
			connection.setDoOutput(true); //indicates POST method
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("charset", "utf-8");
			connection.setRequestProperty("Content-Length", Integer.toString(message.length()));

			OutputStream outputStream = connection.getOutputStream();
			os = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			os.write(message);
			os.flush();
			os.close();

			connection.connect();
			final int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Received bad response code for file download: "
						+ responseCode);
				serverResponse = AppGlobals.readStream(connection.getErrorStream());
				JSONObject responseObject = new JSONObject(serverResponse);
				response = responseObject.getString("msg");
			} else {//success
				// The notification and the downloaded flag are set before verifyPolicy runs, so
				// both happen even when the policy is then rejected.
				serverResponse = AppGlobals.readStream(connection.getInputStream());
				AdminPolicyManager adminPolicyManager = new AdminPolicyManager(context);
				VNotificationManager notificationManager = new VNotificationManager();
				notificationManager.showPolicyUpdate(context);
				markPolicyDownloaded();
				if (!adminPolicyManager.verifyPolicy(serverResponse, readyToApply, getCert)) {
					Log.e(TAG, "getPolicy: Failed setting remote policy.");
					response = "Error: Failed to apply the policy";
				} else {
					// The container lock is cleared only after a policy has been accepted, and
					// only on devices with a Knox container.
					if (ContainerUtils.hasKnoxContainer()) {
						ContainerUtils.clearLocked(context);
					}
					response = "SUCCESS";
				}
			}
		} catch (IOException ex) {
			Log.e(TAG, "getPolicy: " + ex);
			response = "Error: Failed contacting the registration server.";
		} catch (JSONException ex) {
			Log.e(TAG, "getPolicy: " + ex);
			response = "Error: Invalid response from server";
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					Log.e(TAG, "getPolicy has leaked (bufferedWriter)");
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * downloadFiles()
	 * <p/>
	 * Download the given certificate, application and container files from the web portal
	 * server to the local download directories under valtalioDirectory.
	 *
	 * @return "SUCCESS" or error message
	 */
	public String downloadFiles(String[] certFiles, String[] appFiles, String[] containerFiles)
	{
		// Downloads continue after a failure, and the last failing message wins. For example, if a
		// cert fails with "Error: A" and then an app fails with "Error: B", the result is "Error:
		// B".
		String response = "SUCCESS";		// set to failure when any download fails
		String appPath = AppGlobals.valtalioDirectory + "applications/";
		String certPath = AppGlobals.valtalioDirectory + "certs/";
		Log.d(TAG, "Downloading files from the web portal");
		if (certFiles != null) {
			for (final String s : certFiles) {
				String fileResult = downloadFile(s, certPath);
				if (!fileResult.equalsIgnoreCase("SUCCESS")) {
					Log.d(TAG, "getFiles failed to download: " + s);
					response = fileResult;
				}
			}
		}
		if (appFiles != null) {
			for (final String s : appFiles) {
				String fileResult = downloadFile(s, appPath);
				if (!fileResult.equalsIgnoreCase("SUCCESS")) {
					Log.d(TAG, "getFiles failed to download: " + s);
					response = fileResult;
				}
			}
		}
		if (containerFiles != null) {
			for (final String s : containerFiles) {
				// Container files are saved to the applications directory, the same one used for
				// app files.
				String fileResult = downloadFile(s, appPath);
				if (!fileResult.equalsIgnoreCase("SUCCESS")) {
					Log.d(TAG, "getFiles (container) failed to download: " + s);
					response = fileResult;
				}
			}
		}		
		return response;
	}

	/**
	 * Are policy settings available?
	 * @return true once a policy has been downloaded
	 */
	public boolean isPolicyDownloaded()
	{
		// Returns false until markPolicyDownloaded has stored the flag in this app's default
		// preferences.
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("policy-downloaded", false);
	}
}
