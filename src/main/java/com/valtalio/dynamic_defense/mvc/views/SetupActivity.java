/*
 * Gatekeeper screen that decides, on each resume, which setup step comes next. onResume walks a
 * fixed order: a pending close, a missing policy file (back to MainActivity), the EULA dialog,
 * license registration through a check task, device admin activation, the Knox license and wifi
 * check, and finally either the provisioning screen or the monitor screen. onCreate prepares a
 * LicenseClient for remote provisioning, reads the reboot reminder flag and registers one boot
 * receiver shared by all instances. onPause closes any open dialog, so a later resume can build it
 * again.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.receivers.BootReceiver;
import com.valtalio.dynamic_defense.util.AppGlobals;

/**
 * Setup activity shows the EULA and checks the Knox license
 * before provisioning the device.
 */

public class SetupActivity extends Activity {

	static final String TAG = SetupActivity.class.getSimpleName();
	/**
	 * Package-visible; reassigned to the default shared preferences in checkEulaAccepted and
	 * onResume before use.
	 */
	SharedPreferences prefs;
	private TextView titleView;
	private TextView messageView;
	private Button acceptButton;
	private Dialog progressDialog;
	/**
	 * The accept/decline dialog built by showAcceptDialog; onPause dismisses it.
	 */
	Dialog dialog;
	/**
	 * Static, so it survives activity recreation and is registered with the application context at
	 * most once per process.
	 */
	private static BootReceiver bootReceiver = null;
	/**
	 * Flipped on each provisioned resume, so alternate resumes either open MonitorActivity or
	 * finish this activity.
	 */
	boolean monitorToggle = true; //If true, launch MonitorActivity. If false, finish this activity
	Activity hostActivity = this;
	/**
	 * Created in onCreate only for remote provisioning; stays null otherwise.
	 */
	LicenseClient provisioner = null;
    /**
     * Defaults to false; set from the launching intent in onCreate and forwarded to
     * ProvisionActivity.
     */
    private Boolean rebootedNotProvisioned = false;
	boolean eulaShown = false;
	
	/**
	 * Interface for showing dialogs before provisioning.
	 * @param ll Linear layout showing dialog information.
	 */
	private void showAcceptDialog(LinearLayout ll) {
		
		// Builds the dialog but does not show it; callers fill the title, message and accept
		// action captured below and call show themselves.
		dialog = new Dialog(SetupActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ll);

		titleView = (TextView)ll.findViewById(R.id.title);
		messageView = (TextView)ll.findViewById(R.id.message);
		acceptButton = (Button)ll.findViewById(R.id.accept_button);
		final Button btnDecline = (Button) ll.findViewById(R.id.decline_button);
		
		// Only the decline action is wired here, because the accept action depends on the caller.
		btnDecline.setOnClickListener(new SetupCancelListener(this));
		// Neither back nor an outside touch closes it, so the user must pick accept or decline.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Shows a progress dialog while the application is being registered.
	 */
	private void showRegisteringDialog() {
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_progress, null);
		final TextView title = (TextView)ll.findViewById(R.id.title);
        title.setText(R.string.please_wait);

        final TextView message = (TextView)ll.findViewById(R.id.message);
        message.setText("Registering your application");

        // Kept in a field so onPause can dismiss it; being non-cancelable, it stays until code
        // dismisses it.
        progressDialog = new Dialog(SetupActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(ll);
        progressDialog.show();
	}
	
	/**
	 * Checks the Samsung Knox license before provisioning.
	 * @return True if the license check passed and the wifi restriction was lifted.
	 */
	private boolean checkKnoxLicense() {
        Context context = getApplicationContext();
        boolean result = false;
        PolicyXmlHandler xmlHandler;

        // If the policy XML cannot be loaded, the check returns false at once, before any license
        // or wifi change.
        try {
            xmlHandler = new PolicyXmlHandler(context);
        } catch (Exception ex) {
            return result;
        }

        //Knox licenses only need to be set from local provisioning
        if(AppGlobals.isLocalProvision(context)){
            // The Knox key from the policy is saved before validation, so it stays stored even if
            // validation then fails.
            AppGlobals.saveKnoxLicense(context, xmlHandler.getKnox());

            // Validity depends on the container license and on whether the policy enables the
            // container.
            if(!AppGlobals.isLicenseValid(xmlHandler.getKnoxContainer(), xmlHandler.isContainerEnabled())){
                return result;
            }
        }

        // Non-local provisioning comes straight here. Lifting the wifi restriction is what makes
        // the result true; if that fails, the admin policy is reset and false is returned.
        if(DeviceAdminFacade.setWifiRestricted(getApplicationContext(), false)) {
            result = true;
        }
        else{
            DeviceAdminFacade.resetPolicy(getApplicationContext());
        }

		return result;
	}
	
	private boolean isRegistered() {
		return LicenseClient.isLicenseRegistered(getApplicationContext());
	}
	
	/**
	 * Checks if user has accepted EULA dialog before.
	 * @return True if user has previously accepted EULA.
	 */
	private boolean checkEulaAccepted() {
		//Check if user has accepted the EULA
		boolean eulaAccepted;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The eula-save flag defaults to false, so a fresh install shows the dialog.
		boolean eulaPreviouslyShown = prefs.getBoolean("eula-save", false);
		
		// When not yet accepted, the dialog is shown and false is returned at once; acceptance
		// arrives later through EulaAcceptListener, not through this return value.
		if(!eulaPreviouslyShown){
			LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.dialog_long_question, null);
			showAcceptDialog(ll);

			titleView.setText(R.string.eula_title);
            titleView.setTextSize(14);
			messageView.setText(R.string.eula_text);
            messageView.setTextSize(13);
            messageView.setGravity(Gravity.START);
			acceptButton.setOnClickListener(new EulaAcceptListener(this));

			dialog.show();
			eulaAccepted = false;
		}
		else{
			eulaAccepted = true;
		}

		return eulaAccepted;
	}

	/**
	 * Reports whether work profile provisioning was successful or not.
	 */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 switch(requestCode) { 
		 	// Only request code 2 is handled; results for any other code are ignored.
		 	case (2) : { 
		 		if (resultCode == Activity.RESULT_OK) {
		 			// Work profile provisioning successful
					Toast.makeText(getApplicationContext(), "Successful work profile provisioning", Toast.LENGTH_LONG).show();
		 		} else {
		 			Toast.makeText(getApplicationContext(), "Failed work profile provisioning", Toast.LENGTH_LONG).show();
		 		}
		 		break;
		 	} 
		 } 
	 }

    @Override
    protected void onCreate(Bundle savedInstance){
    	super.onCreate(savedInstance);
    	setContentView(R.layout.activity_setup);

    	// The null check keeps a client that already exists; a new one is made only for remote
    	// provisioning.
    	if (provisioner == null && AppGlobals.isRemoteProvision(getApplicationContext())) {
			provisioner = new LicenseClient(getApplicationContext());
		}

        //Check for appropriate reboot flag
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	Log.v(TAG, "Setting provision reminder flag in Setup Activity");
            // If extras exist but lack the key, the default is true, so any extras bundle without
            // it still sets the reminder flag.
            rebootedNotProvisioned = extras.getBoolean("Rebooted but not provisioned", true);
        }

		// The static field guards this, so repeated onCreate calls do not register the receiver
		// twice.
		if(bootReceiver == null){
			Context context = getApplicationContext();

            bootReceiver = new BootReceiver();
			context.registerReceiver(bootReceiver, new IntentFilter("com.valtalio.dynamic_defense.provisioning_complete"));
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Dismiss open dialogs when application losing focus
     */
    @Override
    public void onPause(){
        super.onPause();

        // The null checks cover pauses where a dialog was never built.
        if(progressDialog != null) {
            progressDialog.dismiss();
        }

        if(dialog != null){
        	dialog.dismiss();
        }
			
    }
    
    @Override
    public void onResume(){
    	super.onResume();
        Context context = getApplicationContext();
        Log.v(TAG, "Resuming SetupActivity");

		// The closing flag is cleared before finishing, so it causes only one finish.
		if(AppGlobals.isAppClosing(getApplicationContext())) {
			AppGlobals.setAppClosing(getApplicationContext(), false);
			finish();
		} else {
			PolicyManager.migratePolicyFile(getApplicationContext());

            // Without a policy file, setup starts over: the mode is set to remote, registration is
            // cleared, and MainActivity opens in place of this screen.
            if(!AppGlobals.hasPolicyFile(context)){
                Toast.makeText(context, "No Policy File Found, Provision Device First.", Toast.LENGTH_LONG).show();
                AppGlobals.setRemoteProvision(context);
                LicenseClient.setLicenseRegistered(getApplicationContext(), false);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
            else if(!checkEulaAccepted()) {
				Log.e(TAG, "EULA has not been accepted yet."); //Do nothing, dialog will be created.
    		} else if (!isRegistered()) {
    			Log.d(TAG, "Not Registered");
    			// The dialog is shown before the check task starts, so the user sees progress
    			// during registration.
    			showRegisteringDialog();
    			
    			SetupCheckTask setupCheckTask = new SetupCheckTask(this);
    			setupCheckTask.execute(true);
    		} else {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
                //Always check if admin is enabled
                if (!DeviceAdminFacade.isAdminActive(getApplicationContext())) {
                    // Only the prompt is shown here; the remaining steps wait for a later resume.
                    DeviceAdminFacade.showAdminPrompt(this, getApplicationContext());
                } else {

                    //If admin is enabled, determine if provision is needed
                    if (Provisioner.isProvisioned(getApplicationContext())) {
                        //Device is already provisioned.
                        DeviceAdminFacade.setAdminRemovable(getApplicationContext(), false);
                    }
                    // A Knox failure finishes setup without provisioning or opening the monitor.
                    if(!checkKnoxLicense()){
                        Log.e(TAG, "Knox licensing didn't work so now this is finishing");
                        finish();
                    } else if (!Provisioner.isProvisioned(getApplicationContext())) {
                        //Prompt the user
                        Intent userIntent = new Intent(this, ProvisionActivity.class);
                        // Forwards the reminder flag read in onCreate, which is false unless the
                        // launching intent carried extras.
                        userIntent.putExtra("Rebooted but not provisioned", rebootedNotProvisioned);
                        startActivity(userIntent);
                    } else {
                        //If provision has been completed, start the monitor screen
                        if (!monitorToggle) {
                            //Disables activity from being called twice in a row
                            monitorToggle = true;
                            Log.d(TAG, "I'm closing this activity");
                            finish();
                        } else {
                            // Example: the first provisioned resume sets false and opens
                            // MonitorActivity; when the user comes back, the next resume sees
                            // false, resets it to true and finishes.
                            monitorToggle = false;
                            startActivity(new Intent(this, MonitorActivity.class));
                        }
                    }
                }
            }
        }
    }
}
