/*
 * Shows one modal prompt, chosen by the boolean extras of the launching intent: a VPN setup
 * notice, a VPN re-authentication notice, a provisioning notice, or a password prompt for each
 * saved certificate. onCreate picks the case and calls the matching show method. Each show method
 * builds a non-cancelable dialog from a shared layout and hands its buttons to listener objects
 * that receive this activity and the dialog. For certificates, installCerts sets certCount, and
 * checkCertsDone compares it with installedCertCount, writing a shared preference flag once the
 * two match. With no extras, or with no known flag, the activity finishes at once.
 */
package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.install.CertInstaller;
import com.valtalio.dynamic_defense.security.ActionDispatcher;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.InstalledFileStore;

import java.io.File;
import java.util.Set;

public class AsyncAlertDialogActivity extends Activity {

    private static final String logTag = AsyncAlertDialogActivity.class.getSimpleName();
    /**
     * Number of certificates installed so far. It is package-visible, and within this class it is
     * only reset to zero in onCreate and read by checkCertsDone.
     */
    int installedCertCount;
    /**
     * Number of saved certificate files found by installCerts. This is the target that
     * installedCertCount must reach.
     */
    private int certCount;

    /**
     * The layout is inflated with the application context, but the dialog takes this activity.
     * Container data is disabled right after the dialog is shown, before the user picks either
     * button, so choosing "Set up later" still leaves it disabled.
     */
    private void showVpnConfigDialog() {
        Context context = getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_question, null);
        //Set the text fields.
        Dialog dialog = new Dialog(this);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText("VPN Configuration required.");
        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setText("Your security policy requires that you set a VPN connection before " +
                "network data is allowed through the container.  " +
                "Please open the Acme Shield Client to complete the " +
                "Configuration.");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Button yesButton = (Button) layout.findViewById(R.id.accept_button);
        yesButton.setText("Set up now");
        yesButton.setOnClickListener(new VpnSetupListener(this, dialog));
        Button noButton = (Button) layout.findViewById(R.id.decline_button);
        noButton.setText("Set up later");
        noButton.setOnClickListener(new AlertDismissFinishListener(this, dialog));


        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.onBackPressed();
        //Disable the container data.
        ActionDispatcher.disableContainerData(context);
        Log.d(logTag, "Container data has been disabled");
    }

    /**
     * Unlike the other prompts, this one inflates with the context it is given; onCreate passes
     * the application context.
     */
    private void showReauthDialog(Context context) {
        Log.d(logTag, "Showing reauth notification");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_question, null);
        //Set the text fields.
        Dialog dialog = new Dialog(this);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText("VPN Re-authentication required.");
        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setText("Your administrator has set a new VPN policy which requires you to reauthenticate to the server. " +
                "Please do this in the VPN tab of the Acme Shield app.");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Button yesButton = (Button) layout.findViewById(R.id.accept_button);
        yesButton.setText("Do that now");
        yesButton.setOnClickListener(new VpnReauthListener(this, dialog));
        Button noButton = (Button) layout.findViewById(R.id.decline_button);
        noButton.setText("Do it later");
        noButton.setOnClickListener(new AlertDismissListener(this, dialog));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.onBackPressed();
    }

    /**
     * Each call inflates its own layout, so every stacked dialog has its own password field. That
     * field is handed, with the file and the dialog, to the Enter listener, while Skip gets only
     * the dialog.
     */
    private void showPasswordDialog(File file) {
        Context context = getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_single_text, null);
        //Set the text fields.
        Dialog dialog = new Dialog(this);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText("Enter password for " + file.getName());

        // The message body contains our edit text.
        EditText passwordField = (EditText) layout.findViewById(R.id.input_text);
        passwordField.setHint("password");
        // Combining the text class with the password variation makes the field mask what is typed.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Button accept_button = (Button) layout.findViewById(R.id.accept_button);
        accept_button.setText("Enter");
        accept_button.setOnClickListener(new PasswordInstallListener(this, file, passwordField, dialog));
        Button decline_button = (Button) layout.findViewById(R.id.decline_button);
        decline_button.setText("Skip");
        decline_button.setOnClickListener(new CertSkipListener(this, dialog));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * "Got it!" sits on the accept button and "Guide me" on the decline button, so the decline
     * slot carries the guidance action.
     */
    private void showLockdownDialog() {
        Context context = getApplicationContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_question, null);
        //Set the text fields.
        Dialog dialog = new Dialog(this);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText("Device Lockdown needed.");
        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setText("Your device has Acme Shield installed, but it has not yet been provisioned and had the policy applied.  \n\n" +
                "Please provision your device on the next screen to allow Acme Shield to fully function.");
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Button accept_button = (Button) layout.findViewById(R.id.accept_button);
        accept_button.setText("Got it!");
        accept_button.setOnClickListener(new AlertCloseListener(this, dialog));
        Button decline_button = (Button) layout.findViewById(R.id.decline_button);
        decline_button.setText("Guide me");
        decline_button.setOnClickListener(new ProvisionHelpListener(this, dialog));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.onBackPressed();
    }


    /**
     * Opens one password dialog per saved certificate, all at once, so they stack. Each file is
     * looked up by its saved name minus its extension, under the Valtalio certs folder.
     */
    private void installCerts() {
        // The names come in a Set, so each one appears once; the set's size becomes the target
        // checked by checkCertsDone.
        Set<String> myfiles = CertInstaller.getSavedCertFiles(getApplicationContext());
        certCount = myfiles.size();
        for (String certFilename : myfiles) {
            //remove the extension and keep the rest.
            String savePath = InstalledFileStore.stripExtension(certFilename);
            //Ask for the password of the file at that path
            File cert = new File(AppGlobals.valtalioDirectory + "certs/" + savePath);
            // The path is built by plain concatenation, so valtalioDirectory must end with a
            // separator for "certs/" to land inside it.
            showPasswordDialog(cert);
        }
        // This runs once, right after the dialogs open. With no saved certificates both counts are
        // 0, so the flag is written immediately. With, say, 3 files, installedCertCount is still 0
        // here and the call returns false.
        checkCertsDone();
    }

    /**
     * When installedCertCount equals certCount, this returns true and stores "certs done" as true
     * in the default shared preferences; otherwise it returns false and writes nothing. apply()
     * saves asynchronously, so the flag may not be on disk yet when this returns.
     */
    final boolean checkCertsDone() {
        boolean done = false;
        if (installedCertCount == certCount) {
            done = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor edit1 = prefs.edit();
            edit1.putBoolean("certs done", true);
            edit1.apply();
            Log.v(logTag, "certs done");
        }
        return done;
    }

    @Override
    public void onBackPressed() {
        //Back closes the activity.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(logTag, "Entering onCreate");
        setContentView(R.layout.activity_async_alert_dialog);

        Context context = getApplicationContext();
        Bundle args = getIntent().getExtras();

        // Every extra key and its value is logged at debug level before a case is chosen.
        if (args != null) {
            Set<String> keys = args.keySet();
            for (String key : keys) {
                Log.d(logTag, "Key : " + key + " --- Value : " + args.get(key));
            }
        }

        // Order matters: if several flags are set, only the first matching dialog is shown. With
        // no extras at all there is nothing to show.
        if (args == null) {
            finish();
        } else if (args.getBoolean("isVpnNotificationRequired", false)) {
            Log.d(logTag, "Received VPN create message");
            showVpnConfigDialog();
        } else if (args.getBoolean("ReauthRequired", false)) {
            Log.d(logTag, "Received VPN reauth message");
            showReauthDialog(context);
        } else if (args.getBoolean("lockdownRequired", false)) {
            Log.d(logTag, "Received provision lockdown message");
            showLockdownDialog();
        } else if (args.getBoolean("install certs", false)) {
            Log.d(logTag, "Installing certificates");
            // Both counters are zeroed before installCerts, so checkCertsDone compares counts from
            // this launch only.
            certCount = 0;
            installedCertCount = 0;
            installCerts();
        } else {
            finish();//close the activity.
        }
    }
}
