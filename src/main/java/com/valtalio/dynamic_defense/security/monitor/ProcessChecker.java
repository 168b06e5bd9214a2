/*
 * Tells whether a process is running by executing ps and scanning its output for a given name.
 */
package com.valtalio.dynamic_defense.security.monitor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessChecker {
	
	private static final String tag = ProcessChecker.class.getSimpleName();
	
	public static boolean isProcessRunning(String processName) {
		Process process = null;
		InputStreamReader inputStreamReader=null;
		BufferedReader reader=null;
		try {
			process = Runtime.getRuntime().exec("ps");
			inputStreamReader = new InputStreamReader(process.getInputStream());
			reader = new BufferedReader(inputStreamReader);

			String line="";

			while ((line = reader.readLine()) != null) {
				// The test is a plain substring match on the whole line, so "foo" also matches
				// "foobar" or any column containing foo.
				if (line.contains(processName)) return true;
			}

			return false;

		} catch (IOException ioex) {
			Log.e(tag, "Exception reading syslog: " + ioex);
			return false;
		} finally {
			if (reader != null) try {
				reader.close();
			} catch (IOException ex) {
				Log.e(tag, "isProcessRunning has leaked: " + ex);
			}
			if (inputStreamReader != null) try {
				inputStreamReader.close();
			} catch (IOException ex) {
				Log.e(tag, "isProcessRunning has leaked: " + ex);
			}
			if (process != null) process.destroy();
		}
	}

}
