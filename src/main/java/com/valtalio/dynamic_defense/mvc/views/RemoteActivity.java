/*
 * Collects a server URL, username and password for remote setup, and starts the related background
 * work through task and runnable objects that are handed this activity. onCreate creates the app's
 * directories and shows a toast if that fails. onResume builds fresh LicenseClient and
 * ServerClient instances and binds the fields. It shows the device id, attaches
 * RemoteConnectListener to the Begin button and the show-password toggle to its checkbox, and
 * shows the progress dialog again if one exists. The input fields and the button label switch
 * together between input mode and Cancel mode while work runs.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.license.ServerClient;
import com.valtalio.dynamic_defense.util.AppGlobals;

public class RemoteActivity extends Activity {
	
	static final String TAG = RemoteActivity.class.getSimpleName();
	LicenseClient remoteClient;
	ServerClient serverClient;
	
	TextView statusText;
	Dialog progressDialog;
	String serverUrl, username, password;
	
	EditText urlField;
	EditText usernameField;
	EditText passwordField;
	private Button beginButton; 
	/**
	 * Set to this in onCreate.
	 */
	RemoteActivity host;
	
	/**
	 * Starts as false in the constructor.
	 */
	boolean busy;
	
	public RemoteActivity() {
		this.busy = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Disabling the fields also relabels the button "Cancel", so the one button serves as Begin
	 * and as Cancel.
	 */
	final void setFieldsEnabled(boolean enabled) {
		if(enabled) {
			urlField.setEnabled(true);
			usernameField.setEnabled(true);
			passwordField.setEnabled(true);
			beginButton.setText("Begin");
		}
		else {
			urlField.setEnabled(false);
			usernameField.setEnabled(false);
			passwordField.setEnabled(false);
			beginButton.setText("Cancel");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	final void lockOrientation() {
		Log.v(TAG, "Locking screen orientation");
		// Locking keeps the current orientation, so rotating the device doesn't recreate the
		// activity while work runs.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}
	
	final void unlockOrientation() {
		Log.v(TAG, "Unlocking screen orientation");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	final void startDownload() {
		PolicyFetchTask pft = new PolicyFetchTask(this);
		// AsyncTask.execute must be called from the UI thread.
		pft.execute();	
	}

	final void startSetup() {
		Thread t = new Thread(new RemoteFailRunnable(this));
		t.start();
	}
	
	final void runLastSteps() {
		Log.v(TAG, "Last Steps!");
		PolicyDownloadTask task = new PolicyDownloadTask(this);
		task.execute();	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote);
		progressDialog = null;
		host = this;
		
		// A failure only shows a toast; the activity still continues.
		boolean success = ServerClient.createDirectories();
		if(!success) {
			Toast.makeText(this.getApplicationContext(), "Error: Unable to make Valtalio directories", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The clients and views are rebuilt on each resume, so they belong to the current activity
		// instance.
		remoteClient = new LicenseClient(this.getApplicationContext());
		serverClient = new ServerClient(this.getApplicationContext());

		statusText = (TextView) findViewById(R.id.act_remote_status);
		urlField = (EditText) findViewById(R.id.act_remote_edit_URL);
		passwordField = (EditText) findViewById(R.id.act_remote_edit_password);
		usernameField = (EditText) findViewById(R.id.act_remote_edit_username);
		
		TextView imei = (TextView) this.findViewById(R.id.act_remote_imei);
		imei.setText("Device UUID: " + AppGlobals.getDeviceId(getApplicationContext()));

		beginButton = (Button) findViewById(R.id.act_remote_button_begin);
		beginButton.setOnClickListener(new RemoteConnectListener(this));	
		
		CheckBox showPasswordCheckBox = (CheckBox) findViewById(R.id.act_remote_checkbox_show_password);
		showPasswordCheckBox.setOnClickListener(new ShowPasswordToggleListener(this, showPasswordCheckBox));
		
		// onCreate sets this to null, so the dialog is shown again here only once
		// showProgressDialog has created it in this instance.
		if(this.progressDialog != null) {
			this.progressDialog.show();
		}
	}
	
	final void showProgressDialog() {
		Context c = this.getBaseContext();
		LinearLayout ll = (LinearLayout) ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_progress, null);
		TextView t = (TextView) ll.findViewById(R.id.title);
		t.setText(R.string.please_wait);
		t = (TextView) ll.findViewById(R.id.message);
		t.setText("Downloading files... ");
		
		// Cancel and outside touch are off, so the dialog stays up until code dismisses it.
		progressDialog = new Dialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(ll);
		progressDialog.show();
	}

}
