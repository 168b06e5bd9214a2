/*
 * Status screen that lists fault history and attestation results, rebuilt on every resume. Faults
 * are kept in one shared-preference string, newest first and separated by newlines. The static
 * addFaultToHistory and clearFaultHistory write that string and broadcast faultUpdateAction after
 * each change. setupViews registers MonitorUpdateReceiver for that action and statusUpdateAction,
 * and onPause unregisters it. reloadFaults splits each stored line into date, tag and detail and
 * adds one row per line. Leaving for good, rather than for a configuration change, revokes admin
 * privileges.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.AdminPrivileges;
import com.valtalio.dynamic_defense.security.AuditLogManager;
import com.valtalio.dynamic_defense.security.LocalAttestationMonitor;
import com.valtalio.dynamic_defense.util.AppGlobals;

public class MonitorActivity extends Activity {

	final private String logTag = MonitorActivity.class.getSimpleName();

	SharedPreferences prefs;


	// Views
	LinearLayout faultsLayout;
	LinearLayout attestsLayout;
	private Button exportButton;

	// Business Logic
	AuditLogManager auditLog;
	private MonitorUpdateReceiver eventReceiver;
	/**
	 * Makes sure each registerReceiver in setupViews is matched by one unregisterReceiver in
	 * onPause.
	 */
	private boolean receiverRegistered = false;

	final synchronized void reloadFaults() {
		// Clearing first means repeated reloads show each stored fault once.
		faultsLayout.removeAllViews();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String history = prefs.getString("MonitorActivity.FaultHistory", "");
		for (String log : history.split("\n")) {
			String trimmed = log.trim();
			// Blank lines are skipped, including the trailing one left when the history was empty
			// before the first fault was added.
			if (trimmed.length() == 0)
				continue;
			addFaultLine(trimmed);
		}
	}

	public static synchronized void clearFaultHistory(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Clearing also broadcasts, so an open monitor screen can refresh to an empty list.
		prefs.edit()
				.putString("MonitorActivity.FaultHistory", "")
				.apply();

		Intent resultIntent = new Intent(AppGlobals.faultUpdateAction);
		context.sendBroadcast(resultIntent);
	}

	public static synchronized void addFaultToHistory(Context context, String newFault) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String faultHistory = prefs.getString("MonitorActivity.FaultHistory", "");
		// An empty history splits into one empty string, which becomes a trailing blank line.
		String[] parts = faultHistory.split("\n");
		StringBuffer bufferedHistory = new StringBuffer();
		bufferedHistory.append(newFault);
		int limit = 150;
		// Keeps the new fault plus at most 149 older lines, so the history never exceeds 150
		// lines. With 200 stored, the 51 oldest are dropped.
		for (int i = 0, field = 1; i < parts.length && field < limit; i++, field++) {
			bufferedHistory.append("\n").append(parts[i]);
		}
		prefs.edit()
				.putString("MonitorActivity.FaultHistory", bufferedHistory.toString())
				.apply();

		Intent resultIntent = new Intent(AppGlobals.faultUpdateAction);
		context.sendBroadcast(resultIntent);
	}

	private void addFaultLine(String line) {
		String detail = "";
		// Needs at least five whitespace-separated tokens, and fewer throw
		// ArrayIndexOutOfBoundsException. For "a b c d e f g", date is "a b c", tag is "d e" and
		// detail is " f g" with a leading space.
		String[] parts = line.split("\\s+");
		String date = parts[0] + " " + parts[1] + " " + parts[2];
		String tag = parts[3] + " " + parts[4];
		for (int i = 5; i < parts.length; i++)
			detail += " " + parts[i];

		addFaultItem(detail, date, tag);
	}

	private void setupViews() {
		Context mContext = getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		auditLog = AuditLogManager.getInstance(mContext);
		faultsLayout = (LinearLayout) findViewById(R.id.act_monitor_linear_faults);
		attestsLayout = (LinearLayout) findViewById(R.id.act_monitor_linear_attests);
		
		// Setup event receiver
		this.eventReceiver = new MonitorUpdateReceiver(this);
		IntentFilter broadcastFilter = new IntentFilter(AppGlobals.statusUpdateAction);
		broadcastFilter.addAction(AppGlobals.faultUpdateAction);
		registerReceiver(eventReceiver, broadcastFilter);
		receiverRegistered = true;

		// Setup export/shutdown button
		exportButton = (Button) findViewById(R.id.act_monitor_button_export);
		// Whether the button is enabled follows the stored Admin-Priv flag, while
		// setupExportButton sets its visibility from AdminPrivileges.
		boolean isAdmin = prefs.getBoolean("Admin-Priv", false);
		exportButton.setEnabled(isAdmin);
		setupExportButton();

		// Refresh the monitor status once
		MonitorRefreshTask refreshTask = new MonitorRefreshTask(this);
		// run() is called directly, so the refresh happens synchronously on this thread.
		refreshTask.run();

		updateLastAttestation();
	}

	final void addAttestItem(String feedback) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The whole status layout is inflated only to borrow one TextView. The view is detached
		// from its parent before addView, because a view can have only one parent.
		RelativeLayout relLayout = (RelativeLayout) inflater.inflate(R.layout.activity_monitor_status, null);
		TextView attestItem = (TextView) relLayout.findViewById(R.id.act_monitor_attest_item);
		((ViewGroup) attestItem.getParent()).removeView(attestItem);

		// Splits at the last dash. For "Root Check - Passed", the dash is at 11, the name is
		// characters 0 to 9, "Root Check", and the status starts at 13, "Passed". A feedback
		// string with no dash, or one that starts with a dash, is logged and skipped.
		int splitIndex = feedback.lastIndexOf('-');
		if (splitIndex <= 0) {
			Log.e(logTag, "Error in adding attest item: " + feedback);
			return;
		}
		String attestItemName = feedback.substring(0, splitIndex - 1).trim();
		String status = feedback.substring(splitIndex + 2).trim();
		String color;
		// Any status containing Passed shows green, and everything else shows red.
		if (status.contains("Passed"))
			color = "#84BD00";
		else
			color = "#DF0101";

		String colorString = "<font color=\"" + color + "\">" + status + "</font>";
		attestItem.setText(Html.fromHtml(attestItemName + " - " + colorString));
		attestsLayout.addView(attestItem);
	}

	private void setupExportButton() {		
		ScrollView scrollView = (ScrollView) findViewById(R.id.act_monitor_scroller);
		exportButton.setOnClickListener(new ExportLogsListener(this));
		// When the button is visible, the scroll view's bottom margin grows from 200 to 325 pixels
		// to leave room for it.
		if (AdminPrivileges.isAdminPrivileged(getApplicationContext())) {
			exportButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 150, 0, 325); // left top right bottom
			scrollView.setLayoutParams(params);
		} else {
			exportButton.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 150, 0, 200); // left top right bottom
			scrollView.setLayoutParams(params);
		}
	}

	final void updateLastAttestation() {
		// Shows Trusted in green or Untrusted in red, based on the current security health check.
		boolean healthy = LocalAttestationMonitor.isSecurityHealthy(getApplicationContext());
		TextView view = (TextView) findViewById(R.id.act_monitor_last_attestation);
		String text = "<font color=\"" + (healthy ? "#84BD00" : "#DF0101") + "\">" +
			(healthy ? "Trusted" : "Untrusted") + "</font>";
		view.setText(Html.fromHtml(text));
	}

	protected void addFaultItem(String detail, String date, String tag) {
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout relLayout = (RelativeLayout) inflater
				.inflate(R.layout.activity_monitor_status, null);
		// Borrowed from a freshly inflated layout and detached so it can join faultsLayout.
		TextView faultItem = (TextView) relLayout
				.findViewById(R.id.act_monitor_fault_item);
		((ViewGroup) faultItem.getParent()).removeView(faultItem);

		// Only the tag is wrapped in red; date and detail are added as plain text around it.
		CharSequence text = date + " "
				+ "<font color=\"#DF0101\">" + tag + "</font> "
				+ detail;
		faultItem.setText(Html.fromHtml(text.toString()));
		faultsLayout.addView(faultItem);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor_status);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A rotation or other configuration change keeps the privileges, because the activity is
		// recreated right away.
		if (!isChangingConfigurations()) {
			// revoke admin privileges
			// ignore if this is due to a configuration change (e.g., rotation)
			AdminPrivileges.revokeAdminPrivileges(getApplicationContext());
		}
	}

	/*
	 * Handles menu item selection
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// An item that AppGlobals does not handle is reported as unhandled; otherwise the
    	// superclass decides.
    	if (!AppGlobals.handleMenuItem(this, MonitorActivity.this, item)) {
			return false;
		}

    	return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The flag prevents unregistering twice, which would throw when no receiver is registered.
		if (receiverRegistered) {
			unregisterReceiver(eventReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		AppGlobals.updateMenu(menu, getApplicationContext());
		// Disables the monitor entry so the menu cannot reopen this screen.
		MenuItem theItem = menu.findItem(R.id.action_monitor);
		theItem.setEnabled(false);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// setupViews must run first because it assigns faultsLayout, which reloadFaults clears and
		// fills.
		setupViews();
		reloadFaults();
	}

}
