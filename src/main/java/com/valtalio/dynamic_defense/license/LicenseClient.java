/*
 * Registers the device with a license server and reports its status to that server, keeping a
 * registered flag in the default shared preferences. registerLicense posts the inherited device
 * token and the credentials as a form to the provision endpoint. When the license is accepted, it
 * saves the Knox key, keeps the SCEP common name, sets the flag and calls sendStatus with SUCCESS.
 * sendStatus posts the token and a status to the status endpoint. serverUrl must be set first,
 * either inherited or through registerLicenseWithServer, and the registration calls return a
 * readable message instead of throwing.
 */
package com.valtalio.dynamic_defense.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import com.valtalio.dynamic_defense.util.AppGlobals;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseClient extends LicenseServerClient {
	private static final String logTag = LicenseClient.class.getSimpleName();
	/**
	 * Stays empty until a successful registerLicense fills it from the scep_csr_common_name field
	 * of the reply.
	 */
	private String scepCommonName = "";
	
	public LicenseClient(Context c) {
		super(c);
	}
	
	public static void setLicenseRegistered(Context c, boolean isRegistered) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean("license-registered", isRegistered);
		
		// apply writes to disk asynchronously, but isLicenseRegistered reading the same
		// preferences sees the new value at once.
		ed.apply();
	}
	
	public static boolean isLicenseRegistered(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		
		// A device that never registered reads as unregistered.
		return prefs.getBoolean("license-registered", false);
	}

	public String registerLicense(String username, String password) {
		// Returns a message without contacting the server; because the message is not SUCCESS,
		// setup passes it back as an error.
		if (this.serverUrl == null || username == null || password == null) {
			return "Invalid input.";
		}
		
		String retval = null;
		
		BufferedWriter bufferedWriter = null;
		HttpsURLConnection conn = null;
		
		try {
			conn = AppGlobals.openConnection(this.serverUrl + "/device/provision");
			
			conn.setRequestMethod("POST");
			
			String queryString;
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("uuid", this.deviceToken);
			params.put("username", username);
			params.put("password", password);
			
			queryString = AppGlobals.buildQueryString(params);
			
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", Integer.toString(queryString.length()));
			bufferedWriter = new BufferedWriter(
					new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
			
			// The body must be fully written before getResponseCode, which sends the request and
			// reads the reply.
			bufferedWriter.write(queryString);
			bufferedWriter.flush();
			bufferedWriter.close();
			
			conn.connect();
			
			// On any non-200 reply, the msg field of the JSON error body becomes the returned
			// text; a body that is not JSON or has no msg field ends in the JSONException branch.
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.e(LicenseClient.logTag, "Received bad response code for register license: " + conn.getResponseCode());
				String resStr = AppGlobals.readStream(conn.getErrorStream());
				JSONObject resultJson = new JSONObject(resStr);
				retval = resultJson.getString("msg");
			} else {
				String resStr = AppGlobals.readStream(conn.getInputStream());
				
				JSONObject resultJson = new JSONObject(resStr);
				
				// checkLicenseResponse judges the license_status value. The Knox key is saved
				// before scep_csr_common_name is read, so a reply without that field leaves the
				// key saved but the registered flag unset.
				if (this.checkLicenseResponse(resultJson.getString("license_status"))) {
					Log.d(LicenseClient.logTag, "License okay");
					
					String edkDownloadLink = resultJson.getString("knox_prem_lic");
					
					AppGlobals.saveKnoxLicense(context, edkDownloadLink);
					
					this.scepCommonName = resultJson.getString("scep_csr_common_name");
					
					LicenseClient.setLicenseRegistered(context, true);
					// The result of sendStatus is ignored, so registration reports SUCCESS even
					// when the status post fails.
					this.sendStatus("SUCCESS");
					retval = "SUCCESS";
				} else {
					Log.d(LicenseClient.logTag, "License NOT okay");
					retval = "Error: Invalid license";
				}
			}
		} catch (IOException e) {
			Log.e(LicenseClient.logTag, "registerLicense: " + e);
			retval = "Error: Failed contacting the registration server.";
		} catch (JSONException e) {
			Log.e(LicenseClient.logTag, "registerLicense: " + e);
			retval = "Error: Invalid response from server";
		} finally {
			// On the normal path the writer is already closed, and closing a closed BufferedWriter
			// again does nothing; this close matters only when an exception came before the first
			// close.
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					Log.e(LicenseClient.logTag, "registerLicense has leaked (bufferedWriter)");
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return retval;
	}
	
	public String registerLicenseWithServer(String serverUrl, String username, String password) {
		// The normalized URL stays in the field, so later sendStatus calls go to the same server.
		this.serverUrl = this.ensureHttps(serverUrl);
		return this.registerLicense(username, password);
	}

	public String getScepCommonName() {
		return this.scepCommonName;
	}
	
	public void cancel() {
		
	}
	
	/**
	 * Registers as registerLicense does, with the server of the policy; null on success, else the
	 * error text.
	 */
	public String setup(String username, String password) {
		String result = this.registerLicense(username, password);
		// The case-insensitive match on the success text turns success into null; every error
		// message is returned unchanged.
		return "SUCCESS".equalsIgnoreCase(result) ? null : result;
	}
	
	public boolean sendStatus(String status) {
		if (this.serverUrl == null) {
			return false;
		}
		
		boolean retval = false;
		
		BufferedWriter bufferedWriter = null;
		HttpsURLConnection conn = null;
		
		// A FAIL status clears the license-registered flag
		if (status.equalsIgnoreCase("FAIL")) {
			LicenseClient.setLicenseRegistered(context, false);
		}
		
		// The flag is cleared before the server is contacted, so it stays cleared even when this
		// post fails.
		try {
			conn = AppGlobals.openConnection(this.serverUrl + "/device/status");
			conn.setRequestMethod("POST");
			String queryString;
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("uuid", this.deviceToken);
			params.put("status", status);

			queryString = AppGlobals.buildQueryString(params);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", Integer.toString(queryString.length()));
			bufferedWriter = new BufferedWriter(
					new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

			bufferedWriter.write(queryString);
			bufferedWriter.flush();
			bufferedWriter.close();
			
			conn.connect();
			Log.v(logTag, "Http Response: " + conn.getResponseCode());
			// Only HTTP 200 counts as delivered; an IOException also leaves the result false.
			if(conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				retval = true;
			} else {
				retval = false;
			}
		} catch (IOException e) {
			Log.e(logTag, "sendStatus: " + e);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					Log.e(logTag, "sendStatus has leaked (bufferedWriter)");
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return retval;
	}
}
