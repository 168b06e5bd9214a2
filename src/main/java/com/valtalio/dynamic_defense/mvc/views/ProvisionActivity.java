/*
 * Runs device provisioning as a resumable sequence of steps, each saved as an integer under
 * "PROVISION_ACTIVITY_STATE" in default shared preferences, so every onResume re-enters the step
 * that was last saved. Steps 0 to 3 check the password quality, encryption, screen lock and
 * password change. Step 4 waits for Begin, or locks at once for home provisioning. Steps 5 and 6
 * poll APK and certificate installs on background threads, step 7 asks to confirm locking, step 8
 * finishes the work and step 9 offers a retry. Click listeners are handed this activity, and the
 * "provision_error" preference flag is set, read and cleared by separate methods.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.install.ApkInstaller;
import com.valtalio.dynamic_defense.install.CertInstaller;
import com.valtalio.dynamic_defense.install.PasswordPolicyChecks;
import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.policies.PolicyCatalog;
import com.valtalio.dynamic_defense.receivers.AdminReceiver;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.ProvisioningManager;

public class ProvisionActivity extends Activity {
	
	static final String TAG = ProvisionActivity.class.getSimpleName();
	
	TextView statusText;
	TextView appInstallStatus, certInstallStatus, totalStatus;
	
	ProgressBar appProgress, certProgress;
	/**
	 * Holds whichever step dialog is on screen; each step method reassigns it, and onPause
	 * dismisses it and sets it to null.
	 */
	Dialog progressDialog;
	/**
	 * Static so the static showChangePasswordDialog can store the dialog it builds; a new call
	 * replaces any earlier dialog, and onPause dismisses it.
	 */
	public static Dialog dialog;

	private LayoutInflater inflater;
	private TextView titleView, messageView;
	private Button acceptButton, declineButton, beginButton;
	
	private void bindViews() {
	    statusText = (TextView) findViewById(R.id.act_prov_status);
	    appInstallStatus = (TextView) findViewById(R.id.act_prov_app_install_status);
	    certInstallStatus = (TextView) findViewById(R.id.act_prov_cert_install_status);
	    totalStatus = (TextView) findViewById(R.id.act_prov_total_status);
	    // Starts with the ready label; resumeState then replaces it with the label of the saved
	    // step.
	    this.statusText.setText(R.string.provision_label_status_ready);
	    
	    appProgress = (ProgressBar) findViewById(R.id.act_prov_app_progress);
	    certProgress = (ProgressBar) findViewById(R.id.act_prov_cert_progress);
	    
	    beginButton = (Button) findViewById(R.id.act_prov_button_begin);
	    // The step methods inflate their dialog layouts with this, so bindViews must have run in
	    // onCreate before onResume reaches any step.
	    inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
	/**
	 * Turns each byte into two uppercase hex digits, high nibble first, e.g. {0x0A, (byte) 0xFF}
	 * gives "0AFF"; an empty array gives an empty string.
	 */
	public static String toHexString(byte[] input) {
		int v;
		char[] r = new char[input.length * 2];
		for (int i = 0; i < input.length; i++) {
			// Masking turns a negative byte such as -1 into 255, so v >>> 4 is 15 and stays a
			// valid index into HEX_CHARS.
			v = input[i] & 0xFF;
			r[i * 2] = HEX_CHARS[v >>> 4];
			r[i * 2 + 1] = HEX_CHARS[v & 0x0F];
		}
		return new String(r);
	}
			
	/**
	 * Static so it can be called with any context; hasProvisionError reads this flag and
	 * installScepCertificates clears it before a new run.
	 */
	public static void markProvisionError(Context appContext) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("provision_error", true);
		editor.apply();
		Log.e(TAG, "External Provisioning Error");
	}
	
	/**
	 * Records the step that resumeState will re-enter; apply updates the in-memory preferences at
	 * once, so a read right after sees the new value.
	 */
	void saveState(int state) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("PROVISION_ACTIVITY_STATE", state);
		editor.apply();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A provisioned device never re-enters the flow; the return skips attaching the Begin
		// listener and resuming a step.
		if(Provisioner.isProvisioned(getApplicationContext())) {
			Log.e(TAG, "Provision Activity started when already provisioned");
			this.finish();
			return;
		}
		beginButton.setOnClickListener(new ProvisionStartListener(this));
		// Begin stays disabled until showReadyStatus or enableRetry enables it.
		beginButton.setEnabled(false);

		resumeState();
	}
	
	private void resumeState() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Default 0 means a first launch starts at the password requirement check; e.g. a saved 5
		// only reattaches the APK install poller and starts no new install.
		int state = sp.getInt("PROVISION_ACTIVITY_STATE", 0);
		switch(state) {
		case 0:
			this.checkPasswordRequirement();
			break;
		case 1:
			this.checkEncryption();
			break;
		case 2:
			this.checkScreenLockChange();
			break;
		case 3:
			this.checkPasswordChange();
			break;
		case 4:
			// For home provisioning, step 4 goes straight to lockDevice(false), which starts the
			// completion task instead of waiting for Begin.
			if(AppGlobals.isHomeProvision(getApplicationContext())) {
				this.lockDevice(false);
			}
			else {
				this.showReadyStatus();
			}
			break;
		case 5:
			this.startApkInstall(true);
			break;
		case 6:
			this.startCertInstall(true);
			break;
		case 7:
			this.promptLocking();
			break;
		case 8:
			this.lockDevice(true);
			break;
		case 9:
			this.enableRetry();
			break;
		default:
			// A value outside 0 to 9 only logs, so no step runs and Begin stays disabled.
			Log.e(TAG, "State not set correctly");
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the dialog from outliving the window; the next onResume builds the
		// saved step's dialog again through resumeState.
		if(this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null; //force reset
		}
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    AppGlobals.setAppClosing(getApplicationContext(), true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before bindViews, because findViewById searches it.
		setContentView(R.layout.activity_provision);
		this.bindViews();	
	}
	
	/**
	 * With cancelable false, the skip button is disabled and back or an outside touch can't close
	 * the dialog, so the user must go through PasswordSetupListener. adminActivity may be null, as
	 * checkPasswordChange passes.
	 */
	public static void showChangePasswordDialog(Activity activity, AdminActivity adminActivity, boolean cancelable) {
		Context c = activity.getBaseContext();
		LinearLayout ll = (LinearLayout) ((LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_change_password, null);
    	dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ll);
		Button changeButton = (Button) ll.findViewById(R.id.ok_button);
		Button skipButton = (Button) ll.findViewById(R.id.cancel_button);
		if(!cancelable) {
			skipButton.setEnabled(false);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}
		changeButton.setOnClickListener(new PasswordSetupListener(activity, ll, adminActivity));
		skipButton.setOnClickListener(new DialogDismissListener());
	
		dialog.show();
  	}
	
	/**
	 * With resuming true, no install thread is started and only a new poller is attached. The
	 * Handler is created on the calling thread, the UI thread here, so the poller gets a Handler
	 * bound to it.
	 */
	private void startApkInstall(boolean resuming) {
		this.statusText.setText(R.string.provision_label_status_main);
		Log.d(TAG, "APK Install");
		if(!resuming) { //only instantiate if starting new APK install
			Log.d(TAG, "Starting APK Install Thread");
			ApkInstaller.startInstallThread(getApplicationContext());
			// Step 5 is saved only after the install thread starts, so a later resume polls it
			// instead of starting it again.
			this.saveState(5);
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Handler h = new Handler();
		Thread t = new Thread(new ApkInstallPoller(this, h, sp));
		t.start();
	}
	
	final void startCertInstall(boolean resuming) {
		this.statusText.setText(R.string.provision_label_status_main);
		Log.d(TAG, "Cert Install");
		if(!resuming) { //only instantiate if starting new cert install
			Log.d(TAG, "Starting Cert Install Thread");
			// Step 6 is saved so a later resume only polls and does not start the certificate
			// sorter again.
			this.saveState(6);
			CertInstaller.startCertSorter(getApplicationContext());
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Both counts default to 0; e.g. 3 of 5 APKs shows "3 / 5" with the bar at 3 of 5, and
		// both numbers go on to the certificate poller.
		int totalApps = sp.getInt("total_apks", 0);
		int progress = sp.getInt("apps_succeeded", 0);
		
		this.appInstallStatus.setText(progress + " / " + totalApps);
		this.appProgress.setMax(totalApps);
		this.appProgress.setProgress(progress);
		
		Handler h = new Handler();
		Thread t = new Thread(new CertInstallPoller(this, h, sp, totalApps, progress));

		t.start();
	}
	
	final void lockDevice(boolean resuming) {
		this.statusText.setText(R.string.provision_label_status_lock);
		// Step 8 is saved before the task starts; a resume passes resuming as true, so the
		// completion task runs once and only the dialog is shown again.
		this.saveState(8);
		if(!resuming) {
			Context c = this.getApplicationContext();
			Thread t = new Thread(new ProvisionCompletionTask(this, c));
			t.start();
		}
		
		Log.d(TAG, "Displaying locking dialog");
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_progress, null);
		titleView = (TextView) ll.findViewById(R.id.title);
		titleView.setText(R.string.prov_load_title); 
		messageView = (TextView) ll.findViewById(R.id.message);
		messageView.setText(R.string.prov_load_message); 
		
		progressDialog = new Dialog(this);
		// Cancel and outside touch are off, so the user can't leave the dialog while the device
		// locks.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(ll);
		progressDialog.show();
	}
	
	/*State Info*/

	//Set expected password requirement level
	private void checkPasswordRequirement() {
		Context c = this.getApplicationContext();
		DevicePolicyManager dpm = 
				(DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName adminName = new ComponentName(c, AdminReceiver.class);
		
		// The required quality is set to numeric before the check, so isActivePasswordSufficient
		// measures the current password against that level. The call needs AdminReceiver to be an
		// active device admin.
		dpm.setPasswordQuality(adminName, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);

		// Either a password that meets the required quality or the app's own policy check lets the
		// flow save step 1 and move to encryption.
		if(dpm.isActivePasswordSufficient() || PasswordPolicyChecks.checkSecurityPolicy(c)) {
			saveState(1);
			checkEncryption();
		}
		else { //prompt
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_statement, null);
			Dialog d = new Dialog(this);
			TextView title = (TextView) ll.findViewById(R.id.title);
			TextView mess = (TextView) ll.findViewById(R.id.message);
			title.setText("Password Required");
			mess.setText("A password is required to perform encryption. Continue?"
					+ "\n\n(Please select \"Require password to start device\" when prompted.)");
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setCancelable(false);
			d.setCanceledOnTouchOutside(false);
			d.setContentView(ll);
			Button ok = (Button) ll.findViewById(R.id.ok_button);
			d.show();

			// The dialog is passed to the listener and not kept in progressDialog, so onPause does
			// not dismiss it.
			ok.setOnClickListener(new PasswordPolicyListener(this, d, dpm, adminName));
		}
	}
	
	//asks user if they need to enable full disk encryption
	private void checkEncryption() {
		Context c = this.getApplicationContext();
		// When checkSecurityPolicy is true, the encryption prompt is skipped and the flow jumps to
		// state 2.
		if(!PasswordPolicyChecks.checkSecurityPolicy(c)) {
			//ensure the device is being encrypted
			this.statusText.setText(R.string.provision_label_status_encryption);
			// Accept goes to EncryptionAcceptListener and decline to ProvisionAbortListener; the
			// step stays 1 until something else saves a new one.
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_question, null);
			this.progressDialog = new Dialog(this);
			this.titleView = (TextView) ll.findViewById(R.id.title);
			this.messageView = (TextView) ll.findViewById(R.id.message);
			titleView.setText("Encryption Required");
			messageView.setText("Turn on device encryption now?");
			this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.setContentView(ll); //set to dialogue_question
			this.acceptButton = (Button) ll.findViewById(R.id.accept_button);
			this.declineButton = (Button) ll.findViewById(R.id.decline_button);
			this.progressDialog.show();
			this.acceptButton.setOnClickListener(new EncryptionAcceptListener(this)); //accept prompt
			this.declineButton.setOnClickListener(new ProvisionAbortListener(this)); //decline prompt
		}
		else { //skip encryption screen
			this.saveState(2);
			checkScreenLockChange();
		}
	}
	
	private void checkScreenLockChange() {
		this.statusText.setText(R.string.provision_label_status_password);
		// Three cases: a password that fails the policy must be confirmed, with decline going to
		// ProvisionFinishListener. A password that can be downgraded gets an optional PIN offer,
		// with decline going to ProvisionNextStepListener. Otherwise step 3 is saved and the flow
		// moves on.
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_question, null);
		this.progressDialog = new Dialog(this);
		this.titleView = (TextView) ll.findViewById(R.id.title);
		this.messageView = (TextView) ll.findViewById(R.id.message);
		titleView.setText("Screen Lock Requirement Change");
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.acceptButton = (Button) ll.findViewById(R.id.accept_button);
		this.declineButton = (Button) ll.findViewById(R.id.decline_button);
		// Both prompts share this accept listener, so it is set before branching.
		this.acceptButton.setOnClickListener(new SetPasswordLaunchListener(this));
		if(!PasswordPolicyChecks.checkPassword(this)) {
		
		this.messageView.setText("Your password requirement has changed. Please confirm you meet the new policy."); //create message 
		this.progressDialog.setContentView(ll); //set to dialogue_question
		this.declineButton.setOnClickListener(new ProvisionFinishListener(this)); //decline prompt
		this.progressDialog.show();
		}
		else if(PasswordPolicyChecks.checkPasswordDowngradeable(this)) {
			Log.v(TAG, "Password is eligible for downgrade to PIN, offering user this option");
			this.messageView.setText("You are currently using a password and your policy only requires a PIN. "
					+ " Do you wish to change to a PIN?"
					+ "\n\n(Please select \"Require PIN to start device\" when prompted.)"); //create message 
			
			this.progressDialog.setContentView(ll); //set to dialogue_question
			this.declineButton.setOnClickListener(new ProvisionNextStepListener(this)); //decline prompt
			this.progressDialog.show();
		}
		else {
			this.saveState(3);
			checkPasswordChange();
		}
	}
	
	final void checkPasswordChange() {
		
		// In the home branch no step is saved, so a resume at step 3 shows the non-cancelable
		// password dialog again; otherwise step 4 is saved and Begin is enabled.
		if(AppGlobals.isHomeProvision(this.getApplicationContext())) 
		{
			Log.d(TAG, "Calling change password dialog.");
			ProvisionActivity.showChangePasswordDialog(this, null, false);

		}
		else
		{
			this.saveState(4);
			this.showReadyStatus();
		}
	}
	
	private void showReadyStatus() {
		this.statusText.setText(R.string.provision_label_status_ready);
		// One of the two places that enable Begin; the other is enableRetry.
		this.beginButton.setEnabled(true);
	}
	
	
	final void promptBeginProvisioning() {
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_question, null);
		this.progressDialog = new Dialog(this);
		this.titleView = (TextView) ll.findViewById(R.id.title);
		this.messageView = (TextView) ll.findViewById(R.id.message);
		titleView.setText("Begin Provisioning");
		messageView.setText("Begin device provisioning now?");
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setContentView(ll); //set to dialogue_question
		this.acceptButton = (Button) ll.findViewById(R.id.accept_button);
		this.declineButton = (Button) ll.findViewById(R.id.decline_button);
		this.progressDialog.show();
		
		// Accept goes to BeginProvisioningListener and decline to ProvisionDismissListener.
		this.acceptButton.setOnClickListener(new BeginProvisioningListener(this));
		this.declineButton.setOnClickListener(new ProvisionDismissListener(this));
	}
	
	final void installScepCertificates() {
		Context c = this.getApplicationContext();
		ProvisioningManager pm = ProvisioningManager.getInstance(c);
		// The provisioning database is filled before SCEP install, which runs on the calling
		// thread.
		pm.populateDatabase(c);
		// An error of an earlier try is cleared, so this run can reach its end.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("provision_error", false).apply();
		this.beginButton.setEnabled(false);
		this.statusText.setText(R.string.provision_label_status_scep);
		// On failure there is only a toast and a log: the step is not saved and Begin stays
		// disabled. On success the APK install starts fresh and saves step 5.
		boolean success = CertInstaller.installScep(this);
		if(!success) {
    		Toast.makeText(this.getApplicationContext(), "Failed installing SCEP certificates.", Toast.LENGTH_LONG).show();
    		Log.e(TAG, "Failed installing SCEP certificates.");
		}
		else {
			this.startApkInstall(false);
		}
	}
	
	final void promptLocking() {
		this.statusText.setText(R.string.provision_label_status_lock);
		// Step 7 is saved before the prompt, so a resume shows the policy summary again.
		this.saveState(7);
		this.promptLockingConfirmation();
	}
	
	private void promptLockingConfirmation() {
		String message = PolicyCatalog.getPolicySummary(getApplicationContext());

		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_long_question, null);
		this.progressDialog = new Dialog(this);
		this.titleView = (TextView) ll.findViewById(R.id.title);
		this.messageView = (TextView) ll.findViewById(R.id.message);
		// The policy summary can be long, so the message view scrolls inside the long question
		// layout.
		this.messageView.setMovementMethod(new ScrollingMovementMethod());
		titleView.setText("Locking Device...");
		messageView.setText(message);
		this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.progressDialog.setContentView(ll);
		this.acceptButton = (Button) ll.findViewById(R.id.accept_button);
		this.declineButton = (Button) ll.findViewById(R.id.decline_button);
		this.acceptButton.setOnClickListener(new LockDeviceListener(this));
		this.declineButton.setOnClickListener(new ProvisionDismissExitListener(this));
		
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.show();
	}
	
	/**
	 * Reads the flag that markProvisionError sets; false when it was never set.
	 */
	final boolean hasProvisionError() {
		Context c = this.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		return sp.getBoolean("provision_error", false);
	}
	
	final void showError(String errorMessage) {
		Log.e(TAG, "Provisioning Error: " + errorMessage);
		// runOnUiThread lets this be called from a background thread; step 9 is saved so a resume
		// goes to enableRetry.
		this.runOnUiThread(new ProvisionErrorTask(this, errorMessage));
		this.saveState(9);
	}
	
	final void enableRetry() {
		// The Begin listener is replaced by ProvisionResetListener and the button is relabelled,
		// so the same button now retries.
		this.beginButton.setOnClickListener(new ProvisionResetListener(this));
		this.beginButton.setEnabled(true);
		this.beginButton.setText("Try Again?");
	}

	
}
