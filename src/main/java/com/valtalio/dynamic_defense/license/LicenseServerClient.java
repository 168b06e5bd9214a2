/*
 * Holds the registration server address and device id used for license calls, and interprets
 * license replies. The constructor reads the server from the policy XML, then resolveServer
 * fetches the device id and adds an https prefix when needed. If the policy handler cannot be
 * built, it returns early, leaving serverUrl null and deviceToken unset. downloadKnoxKey is static
 * and uses none of this state.
 */
package com.valtalio.dynamic_defense.license;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.util.AppGlobals;

public class LicenseServerClient {
	
	private static final String TAG = LicenseServerClient.class.getSimpleName();
	
	protected Context context;
	protected String serverUrl;
	protected String deviceToken;
	
	public LicenseServerClient(final Context context) {
		this.context = context;
		this.serverUrl = null;
		
		PolicyXmlHandler policyXML;
		try {
			policyXML = new PolicyXmlHandler(this.context);
		}
		catch(Exception e) {
			return;
		}

		serverUrl = policyXML.getRegServer();
		resolveServer();
	}
	
	/**
	 * Returns the first line of the body on HTTP 200, or null on any other status or I/O error;
	 * reader, stream and connection are then closed in turn, with close errors ignored.
	 */
	public static String downloadKnoxKey() {
		HttpsURLConnection connection = null;
		InputStream response = null;
		String key = null;
		BufferedReader reader = null;
		
		URL url;
		try {
			url = new URL("https://home.licensing.example/knox_prem/");
			
			connection = (HttpsURLConnection) url.openConnection();
			
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setRequestProperty("Accept", "*/*");
			
			connection.connect();
			int responseCode=connection.getResponseCode();
			
			if(responseCode == HttpURLConnection.HTTP_OK){
			    response = connection.getInputStream();
			    reader = new BufferedReader(new InputStreamReader(response));
			    key = reader.readLine();
			}
			else {
				Log.e(TAG, "Received bad response code for KNOX key download: " + connection.getResponseCode());
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed downloading knox key: " + e.getMessage());
		}
		finally {
			if (reader != null) {
		        try {
		        	reader.close();
		        } catch (Exception ignored) {
		        }
		    }
			if (response != null) {
		        try {
		        	response.close();
		        } catch (Exception ignored) {
		        }
		    }
		    if (connection != null) {
		        try {
		        	connection.disconnect();
		        }
		        catch (Exception ignored) {
		        }
		    }
		}
		
		return key;
	}
	
	private void resolveServer() {
		deviceToken = AppGlobals.getDeviceId(this.context);
		serverUrl = ensureHttps(serverUrl);

		// Only logged; the caller still gets an object whose serverUrl is null.
		if(serverUrl == null) {
			Log.e(TAG, "No server found");
		}
	}

	/**
	 * Ensures that the HTTP request is using HTTPS
	 */
	protected String ensureHttps(String url) {	
		if(url != null && !url.startsWith("https") ) {
			return "https://" + url;
		}
		return url;
	}
	
	/**
	 * Case-insensitive: "ok" or "OK" returns true, "fail" logs an error and returns false, and any
	 * other text returns false without logging.
	 */
	protected boolean checkLicenseResponse( String responseBytes ) {
		boolean result = false;
	    String response = responseBytes.toUpperCase();
	    
	    if (response.equals("OK")) {
	        Log.d(TAG, "Dynamic Defense License Registered");
	        result = true;
	    } else if (response.equals("FAIL")) {
	    	Log.e(TAG, "EDD License Error");
	    }
	    
	    return result;
	}
}
