/*
 * Entry screen that chooses the next step from provisioning state and runs a stored, phased
 * pre-provisioning sequence. On a provisioned device with active device admin, it either opens
 * MonitorActivity or, when the one-shot Reconfig flag is set, shows a locking dialog while
 * ProvisionCheckTask runs on a new thread. Without admin it shows the admin prompt and closes. On
 * an unprovisioned device, a registered license with local, home or downloaded policy leads to
 * SetupActivity; the provisioning buttons are wired in that branch. The pre-provisioning phase is
 * kept in shared preferences, so a later onResume continues from the stored phase.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.install.DeviceAdminFacade;
import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.license.ServerClient;
import com.valtalio.dynamic_defense.security.RootChecker;
import com.valtalio.dynamic_defense.policies.KnoxKeyFetchTask;
import com.valtalio.dynamic_defense.util.AppGlobals;

public class MainActivity extends Activity {

    // Layout elements
    private Button preRegButton;
    /**
     * Dismissed and set to null in onPause so a shown dialog never outlives the activity's window.
     */
    private Dialog preProvisionDialog;
    Dialog progressDialog;

    // Constants
    final String logTag = MainActivity.class.getSimpleName();

    // Private methods
    final void runPreProvisioning() {
        // Phase 0 means idle. Phases 1 to 4 each first check the outcome of the step started by
        // the previous phase, then store phase+1 and start the next step. The method calls itself
        // until the sequence ends, fails or has to wait for the user.
        Context context = getApplicationContext();
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        int phase = preferences.getInt("MainActivity.PreProvisioningPhase", 0);
        if (phase == 0)
            return;
        
        // All three conditions are read once at the start of every call, so setWifiRestricted is
        // invoked on each phase, not only in phase 4.
        boolean adminPrivileged = DeviceAdminFacade.isAdminActive(getApplicationContext());
        boolean newPolicySucceeded = DeviceAdminFacade.setWifiRestricted(context, true);
        String key = AppGlobals.getKnoxLicense(context);
        // A non-empty stored license counts as having the key.
        boolean hasKey = !key.isEmpty();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        
        boolean failed = false;

        // Checks the previous step: phase 1 has nothing to check, 2 needs a stored key, 3 needs
        // device admin, and 4 needs the Wi-Fi restriction call to have succeeded. Any other value
        // resets to 0 and stops.
        switch (phase) {
            case 1:
                break;
            case 2:
                if (!hasKey)
                    failed = true;
                break;
            case 3:
                if (!adminPrivileged) {
                    failed = true;
                    Toast.makeText(context,
                            "Pre-Provisioning failed, please try again.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                if (!newPolicySucceeded)
                    failed = true;
                break;
            default:
                // end the sequence
                editor.putInt("MainActivity.PreProvisioningPhase", 0).apply();
                return;
        }

        // A failed check returns the sequence to idle instead of retrying.
        if (failed) {
            editor.putInt("MainActivity.PreProvisioningPhase", 0).apply();
        } else {
            // if successful so far, increment the sequence before proceeding
            editor.putInt("MainActivity.PreProvisioningPhase", phase + 1).apply();
            // after incrementing, take necessary steps to the next phases
            switch (phase) {
                // The key is fetched only when missing. fetchKnoxKey waits for the server, and the
                // next call checks the result as phase 2.
                case 1:
                    if (!hasKey)
                            fetchKnoxKey();
                    break;
                case 2:
                    // Without admin, the prompt is shown and the method returns with phase 3
                    // stored, so the admin check happens on a later onResume.
                    if (!adminPrivileged) {
                        DeviceAdminFacade.showAdminPrompt(this, context);
                        return;
                    }
                    break;
                case 3:
                    // If the Wi-Fi restriction failed, the policy is reset and the activity
                    // closes, leaving phase 4 stored.
                    if (!newPolicySucceeded) {
                        DeviceAdminFacade.resetPolicy(context);
                        finish();
                        return;
                    }
                    break;
                // Phase 4 first stores 5 above, then overwrites it with 0 here to end the
                // sequence.
                case 4:
                    Toast.makeText(context,
                            "Pre-provisioning successful.", Toast.LENGTH_LONG).show();
                    preRegButton.setEnabled(false);

                    // end of sequence
                    editor.putInt("MainActivity.PreProvisioningPhase", 0).apply();
                    return;
                default:
                    // end the sequence
                    editor.putInt("MainActivity.PreProvisioningPhase", 0).apply();
                    return;
            }
            // Example with the key and admin already present, starting at phase 1: store 2 and
            // recurse, phase 2 passes and stores 3, phase 3 passes and stores 4, phase 4 passes,
            // shows success and resets to 0, for four calls in total.
            runPreProvisioning(); // start next phase of pre-provisioning
        }
    }

    final boolean checkDeviceSafe(Context context) {
        // Returns false with a toast when RootChecker does not report the device as unrooted, and
        // true otherwise.
        RootChecker.initialize(null);
        if (!RootChecker.isNotRooted()) {
            Toast.makeText(context,
                    "Device is not safe to provision.", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private boolean fetchKnoxKey() {
        Context context = getApplicationContext();

        KnoxKeyFetchTask mTask = new KnoxKeyFetchTask();
        mTask.execute();
        String key;
        try {
            // get() waits for the task's result, so this method returns only after the fetch
            // finishes or throws.
            key = mTask.get();
            // A null result is treated as the server being unreachable; only a non-null key is
            // saved.
            if(key == null) {
                Toast.makeText(
                        context,
                        "Failed to contact license server for Knox key. Please check" +
                                " your connection." , Toast.LENGTH_LONG)
                        .show();
                return false;
            }
        } catch (Exception e) {
            // Any exception from the task, including an interrupted wait, produces the same toast
            // and a false result.
            Log.e(logTag,
                    "Exception while trying to get Knox Premium Key from server: " + e.getMessage());
            Toast.makeText(
                    context,
                    "Failed to contact license server for Knox key. Please check"
                            + " your connection." , Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        AppGlobals.saveKnoxLicense(context, key);
        return true;
    }

    private void showLockingDialog() {
        LayoutInflater inflater = (LayoutInflater) getBaseContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_progress, null);
        TextView t = (TextView) layout.findViewById(R.id.title);
        t.setText(R.string.please_wait);
        t = (TextView) layout.findViewById(R.id.message);
        t.setText("Locking device and rebooting...");
        progressDialog = new Dialog(this);
        // Back presses and outside touches cannot close the dialog, so it stays up until code
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(layout);
        progressDialog.show();
    }

    // Lifecycle functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with no dialog, so onPause has nothing to dismiss until one is assigned.
        preProvisionDialog = null;
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (preProvisionDialog != null) {
            preProvisionDialog.dismiss();
            preProvisionDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A provisioned device goes to monitoring or reconfiguration, but only while device admin
        // is active.
        if (Provisioner.isProvisioned(this.getApplicationContext())) {
            if (DeviceAdminFacade.isAdminActive(getApplicationContext())) {
                try {
                    // Marks the admin as not removable. A RuntimeException here is logged and
                    // closes the activity.
                    DeviceAdminFacade.setAdminRemovable(getApplicationContext(), false);
                } catch (RuntimeException e) {
                    Log.e(logTag, "Runtime Exception instantiating" + " EnterpriseDeviceManager: ", e);
                    finish();
                    return;
                }
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Reconfig is one-shot: it is cleared before the dialog and check start, so a
                // later resume takes the MonitorActivity path.
                if (preferences.getBoolean("Reconfig", false)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("Reconfig", false); // immediately set back to false
                    editor.apply();

                    // show locking dialog
                    showLockingDialog();

                    // start provision check
                    Thread t = new Thread(new ProvisionCheckTask(this));
                    // The provision check runs off the UI thread while the locking dialog stays
                    // up.
                    t.start();
                } else {
                    Intent mainIntent = new Intent(this, MonitorActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            } else {
                // Without active admin, the user is asked to grant it and this screen closes.
                DeviceAdminFacade.showAdminPrompt(this, getApplicationContext());
                finish();
            }
        } else {
            // check if it is registered but not yet downloaded config, if so, go
            // immediately to setup page
            Context mContext = getApplicationContext();
            ServerClient mServerClient = new ServerClient(mContext);
            boolean registered = LicenseClient.isLicenseRegistered(mContext);
            // && binds tighter than ||, so this means registered && (local || home || policy
            // downloaded). isPolicyDownloaded is called only when the license is registered and
            // neither local nor home provisioning applies.
            if (registered && AppGlobals.isLocalProvision(this) ||
                    registered && AppGlobals.isHomeProvision(this) ||
                    registered && mServerClient.isPolicyDownloaded()) {
                Intent mainIntent = new Intent(this, SetupActivity.class);
                startActivity(mainIntent);
                // finish() does not leave onResume, so the button setup below still runs during
                // this call.
                finish();
            }

        	Button freeButton = (Button) findViewById(R.id.act_main_button_free);
	        freeButton.setOnClickListener(new StartSetupListener(this, this,
                    mContext));
            
            Button localButton = (Button) findViewById(R.id.act_main_button_local);
            localButton.setOnClickListener(new SetupNavListener(this, mContext, this));
            
            Button remoteButton = (Button) findViewById(R.id.act_main_button_remote);
            remoteButton.setOnClickListener(new RemoteNavListener(this, this, mContext));

            // Called on every resume of an unprovisioned device, whatever the pre-provisioning
            // phase is.
            boolean newPolicySet = DeviceAdminFacade.setWifiRestricted(mContext, true);

            boolean adminPrivileged = newPolicySet && DeviceAdminFacade.isAdminActive(getApplicationContext());

            preRegButton = (Button) findViewById(R.id.button_pre_reg_device);
            preRegButton.setOnClickListener(
                    new PreProvisionResetListener(this, mContext));
            
            // The pre-registration button is disabled once both the Wi-Fi restriction and device
            // admin are in place.
            if (newPolicySet && adminPrivileged)
                preRegButton.setEnabled(false);
            // Runs after preRegButton is assigned, because a successful phase 4 disables that
            // button.
            runPreProvisioning();
            // Free/Home provisioning is hidden
            freeButton.setVisibility(View.GONE);
	        TextView homeProTextView = (TextView) findViewById(R.id.act_main_prov_home);
	        homeProTextView.setVisibility(View.GONE);
        }
    }
}
