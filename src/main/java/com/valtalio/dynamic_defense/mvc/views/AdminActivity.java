package com.valtalio.dynamic_defense.mvc.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.AdminPolicyManager;
import com.valtalio.dynamic_defense.admin.AdminPrivileges;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.AuditLogManager;
import com.valtalio.dynamic_defense.security.MonitorService;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.util.AppGlobals;

/**
 * This is the activity that controls the admin side of the app: audit log settings, the container,
 * admin privileges and the admin password.
 */
public class AdminActivity extends Activity {

    static final String logTag = AdminActivity.class.getSimpleName();
    Menu menu;
    private SharedPreferences prefs;
    boolean adminEnabled;
    private Button logSizeButton;
    private Button logCountButton;
    RadioButton stopLogsRadio;
    RadioButton rollLogsRadio;
    private Button enableButton;
    private Button disableButton;
    Button containerButton;
    private Button removeButton;
    private Button trustButton;
    private Button changePasswordButton;
    TextView logSizeText;
    TextView logCountText;
    Dialog questionDialog;
    TextView questionTitle;
    TextView questionMessage;
    Button questionAcceptButton;
    Button questionDeclineButton;
    Dialog singleTextDialog;
    TextView singleTextTitle;
    EditText singleTextInput;
    Button singleTextAcceptButton;
    private Button resetButton;
    private Button forceHeartbeatButton;

    /**
     * Shows a dialog with the given message and single button.
     */
    private void showError(String string) {
        //create an alert dialog with specified text and a button to close it
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle("An Error has occured")
                .setMessage(string)
                .setPositiveButton("Ok", new FinishClickListener(this))
                .create();
        dialog.show();
    }

    /**
     * Enable or disable all the controls in the admin panel.
     *
     * @param state the enabled state to set all controls to.
     */
    private void setControlsEnabled(boolean state) {
        // If the policy cannot be read, the method returns before touching any control, so every
        // button keeps its previous enabled state.
        boolean allowed;
        //the container button also needs a valid license from the policy
        try {
            PolicyXmlHandler policy = new PolicyXmlHandler(getApplicationContext());
            allowed = AppGlobals.isLicenseValid(policy.getKnoxContainer(), true);
        } catch (Exception e) {
            Log.d(logTag, "Exception reading policy");
            return;
        }
        // The home layout has none of these views and bindViews leaves them null, so they must
        // only be touched behind this check.
        if (!AppGlobals.isHomeProvision(getApplicationContext())) {
            //these controls only exist when not home provisioned
            logSizeButton.setEnabled(state);
            logCountButton.setEnabled(state);
            stopLogsRadio.setEnabled(state);
            rollLogsRadio.setEnabled(state);
            enableButton.setEnabled(state);
            //if the knox cont is chosen, only enable it if the license can work
            containerButton.setEnabled(state && allowed);
            resetButton.setEnabled(state);
            // The heartbeat button is only usable under remote provisioning, even with admin
            // enabled.
            forceHeartbeatButton.setEnabled(state && AppGlobals.isRemoteProvision(getApplicationContext()));
        }
        //these controls exist in every layout
        disableButton.setEnabled(state);
        removeButton.setEnabled(state);
        trustButton.setEnabled(state);
        changePasswordButton.setEnabled(state);
    }

    /**
     * A generic progress dialog for long or unknown duration tasks.
     */
    final Dialog showProgressDialog(String message) {
        Context context = getBaseContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_progress,
                null);

        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(R.string.please_wait);
        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setText(message);

        Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.show();
        return dialog;
    }

    /**
     * Bring all the views to life and attach listeners where relevant.
     */
    private void initialize() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adminEnabled = AdminPrivileges.isAdminPrivileged(getApplicationContext());
        //Ensure the monitor service is running
        Intent intent = new Intent(getApplicationContext(), MonitorService.class);
        if (findViewById(R.id.act_admin_button_disable) == null) {
            // The disabled layout holds none of the controls, so only the service is started.
            startService(intent);
            return;
        }
        createDialogs();
        bindViews();
        showAuditSettings();
        setListeners();
        if (adminEnabled) {
            // Grants privileges again even when they are already held, then enables the controls.
            enableAdmin();
        } else {
            setControlsEnabled(false);
        }
        // Started after the UI is set up, so the monitor service runs whether or not anything
        // binds to it.
        startService(intent);
    }

    /**
     * load the audit settings from {@link AuditLogManager} OR admin.
     * NB: Admin settings override the {@link AuditLogManager} settings.
     */
    private void showAuditSettings() {
        AuditLogManager auditLog = AuditLogManager.getInstance(getApplicationContext());
        //normal
        int size = auditLog.getMaxSize();
        int count = auditLog.getMaxLogs();
        String behaviour = auditLog.getRolloverBehaviour();
        //now take the admin's values if present to override the defaults
        if (adminEnabled) {
            // The admin values apply only while adminEnabled is set. For example, if
            // ADMIN_AUDIT_SIZE is stored but not ADMIN_AUDIT_LIMIT, the size comes from the pref
            // and the count stays as reported by AuditLogManager.
            size = prefs.getInt("ADMIN_AUDIT_SIZE", size);
            count = prefs.getInt("ADMIN_AUDIT_LIMIT", count);
            behaviour = prefs.getString("ADMIN_AUDOT_BEHAV", behaviour);
        }
        if (!AppGlobals.isHomeProvision(getApplicationContext())) {
            //now commit these to the UI variables.
            logSizeText.setText(Integer.toString(size));
            logCountText.setText(Integer.toString(count));
            // Any behaviour other than "roll" is shown as stop.
            if (behaviour.equals("roll")) {
                rollLogsRadio.setChecked(true);
            } else {
                //stop or anything else
                stopLogsRadio.setChecked(true);
            }
        }
    }

    /**
     * Set up the dialogs in the correct state
     */
    private void createDialogs() {
        //Question dialog
        Context context = getBaseContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_question,
                null);
        questionDialog = new Dialog(this);
        questionTitle = (TextView) layout.findViewById(R.id.title);
        questionMessage = (TextView) layout.findViewById(R.id.message);
        questionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        questionDialog.setContentView(layout);
        questionAcceptButton = (Button) layout.findViewById(R.id.accept_button);
        questionDeclineButton = (Button) layout.findViewById(R.id.decline_button);
        questionDeclineButton.setOnClickListener(new AdminDismissListener(this));

        //Single text input dialog
        layout = (LinearLayout) inflater.inflate(R.layout.dialog_single_text, null);
        singleTextTitle = (TextView) layout.findViewById(R.id.title);
        singleTextInput = (EditText) layout.findViewById(R.id.input_text);
        singleTextDialog = new Dialog(this);
        singleTextDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        singleTextDialog.setContentView(layout);
        singleTextAcceptButton = (Button) layout.findViewById(R.id.accept_button);
        Button declineButton = (Button) layout.findViewById(R.id.decline_button);
        declineButton.setOnClickListener(new DismissListener(this));
    }

    /**
     * Fetch each interactive views from layout and get them ready to use.
     */
    private void bindViews() {
        if (!AppGlobals.isHomeProvision(getApplicationContext())) {
            //logsize Viewer
            logSizeButton = (Button) findViewById(R.id.act_admin_button_logsize);
            if (logSizeButton == null) {
                showError("File Size Button Not Working");
            }

            //logCount Text Button
            logCountButton = (Button) findViewById(R.id.act_admin_button_logcount);
            if (logCountButton == null) {
                showError("File Limit Button Not Working");
            }

            //Stop Radio
            stopLogsRadio = (RadioButton) findViewById(R.id.act_admin_radio_stop_logs);
            if (stopLogsRadio == null) {
                showError("Stop Radio Button Not Working");
            }

            //Rollover Radio
            rollLogsRadio = (RadioButton) findViewById(R.id.act_admin_radio_roll_logs);
            if (rollLogsRadio == null) {
                showError("Roll Over Radio Button Not Working");
            }

            //Admin Enable Button
            enableButton = (Button) findViewById(R.id.act_admin_button_enable);
            if (enableButton == null) {
                showError("Save Admin Button Not Working");
            }

            //File Size Text Viewer
            logSizeText = (TextView) findViewById(R.id.act_admin_input_logsize);
            if (logSizeText == null) {
                showError("File Size Text View Not Working");
            }

            //File Limit Text Viewer
            logCountText = (TextView) findViewById(R.id.act_admin_input_logcount);
            if (logCountText == null) {
                showError("File Limit Text View Not Working");
            }

            //This should install or uninstall knox.
            containerButton = (Button) findViewById(R.id.act_admin_button_container);
            if (containerButton == null) {
                showError("Container Button Not Working");
            }
            // The label reflects container availability at bind time and is refreshed on each
            // resume.
            if (ContainerUtils.hasKnoxContainer()) {
                containerButton.setText("Uninstall Container");
            } else {
                containerButton.setText("Install Container");
            }

            resetButton = (Button) findViewById(R.id.act_admin_button_reset);
            forceHeartbeatButton = (Button) findViewById(R.id.act_admin_forceheartbeat);
        } else {
            // The home layout has none of these views; null marks them absent, and every other use
            // is guarded by the same isHomeProvision check.
            containerButton = null;
            logCountText = null;
            logSizeText = null;
            enableButton = null;
            rollLogsRadio = null;
            stopLogsRadio = null;
            logCountButton = null;
            logSizeButton = null;
            resetButton = null;
            forceHeartbeatButton = null;
        }

        //Disable Agent Button
        disableButton = (Button) findViewById(R.id.act_admin_button_disable);
        if (disableButton == null) {
            showError("Cancel Admin Button Not Working");
        }
        // Starts disabled; setControlsEnabled later decides its real state.
        disableButton.setEnabled(false);

        //Uninstall Button
        removeButton = (Button) findViewById(R.id.act_admin_button_remove);
        if (removeButton == null) {
            showError("Remove EDD Button Not Working");
        }

        //Trust Device Button
        trustButton = (Button) findViewById(R.id.act_admin_button_trust);
        if (trustButton == null) {
            showError("Trust Button Not Working");
        }

        //Admin Change Password Button
        changePasswordButton = (Button) findViewById(R.id.act_admin_button_change_pass);
        if (changePasswordButton == null) {
            showError("Change Password Button Not Working");
        }
    }

    /** Grant admin privileges and enable the controls.
     */
    private void enableAdmin() {
        // Grants privileges before enabling the controls, so setControlsEnabled runs with
        // privileges held.
        AdminPrivileges.grantAdminPrivileges(getApplicationContext());
        setControlsEnabled(true);
    }

    /**
     * Revoke admin privileges and disable the controls.
     */
    private void disableAdmin() {
        AdminPrivileges.revokeAdminPrivileges(getApplicationContext());
        setControlsEnabled(false);
    }

    /**
     * Applies the audit settings, drops admin privileges and runs provisioning behind a progress dialog.
     */
    final void provision() {
        applyAuditSettings();
        disableAdmin();

        Context context = getBaseContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_progress,
                null);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(R.string.prov_load_title);
        TextView text = (TextView) layout.findViewById(R.id.message);
        text.setText(R.string.prov_load_message);

        // Nothing here dismisses this dialog; it is handed to ProvisionTask together with the
        // activity, and the task runs on a new thread.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        new Thread(new ProvisionTask(this, dialog)).start();
    }

    /**
     * Pushes the stored audit settings to the {@link AuditLogManager}.
     */
    private void applyAuditSettings() {
        // Defaults apply when nothing is stored. With no prefs and no admin this gives size 512,
        // count 10 and behaviour "stop"; an admin with only ADMIN_AUDIT_SIZE=1024 stored gives
        // 1024, 10 and "stop".
        int size = prefs.getInt("AUDIT_SIZE", 512);
        int count = prefs.getInt("AUDIT_LIMIT", 10);
        String behaviour = prefs.getString("AUDOT_BEHAV", "stop");
        //take the admin's values if present to override the defaults
        if (adminEnabled) {
            size = prefs.getInt("ADMIN_AUDIT_SIZE", size);
            count = prefs.getInt("ADMIN_AUDIT_LIMIT", count);
            behaviour = prefs.getString("ADMIN_AUDOT_BEHAV", behaviour);
        }
        AuditLogManager auditLog = AuditLogManager.getInstance(getApplicationContext());
        auditLog.setMaxSize(size);
        auditLog.setMaxLogs(count);
        auditLog.setRolloverBehaviour(behaviour);
    }

    /**
     * Listeners are needed for all interactive views.
     */
    private void setListeners() {
        //before altering anything, open up the prefs for editing
        SharedPreferences.Editor edit = prefs.edit();

        if (!AppGlobals.isHomeProvision(getApplicationContext())) {
            //buttons to adjust the logging parameters
            logSizeButton.setOnClickListener(new AuditSizeClickListener(this, edit));
            logCountButton.setOnClickListener(new AuditLimitClickListener(this, edit));
            rollLogsRadio.setOnClickListener(new AuditRollClickListener(this, edit));
            stopLogsRadio.setOnClickListener(new AuditStopClickListener(this, edit));
            enableButton.setOnClickListener(new AdminSaveListener(this));
            //The container button will uninstall the container if installed or will install it if not
            containerButton.setOnClickListener(new ContainerToggleListener(this));
            //Force a heartbeat
            forceHeartbeatButton.setOnClickListener(new HeartbeatListener(this));

            resetButton.setOnClickListener(new ResetClickListener(this));
        }
        disableButton.setOnClickListener(new ExitAdminModeListener(this));
        trustButton.setOnClickListener(new TrustDeviceClickListener(this));
        //Change password button
        changePasswordButton.setOnClickListener(new ChangePasswordClickListener(this));
        //remove button
        removeButton.setOnClickListener(new UninstallClickListener(this));
    }

    /**
     * Asks whether the fault history should be cleared.
     */
    final void showClearHistoryDialog() {
        Context context = getBaseContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_actual_question,
                null);

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        Button yesButton = (Button) layout.findViewById(R.id.button_yes);
        Button noButton = (Button) layout.findViewById(R.id.button_no);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView title = (TextView) layout.findViewById(R.id.title);
        TextView text = (TextView) layout.findViewById(R.id.message);

        title.setText("Clear Fault History");
        text.setText("Do you want to clear the fault history?");


        yesButton.setOnClickListener(new ClearHistoryConfirmListener(this, dialog));
        noButton.setOnClickListener(new DismissAndRefreshListener(this, dialog));

        dialog.show();
    }

    /**
     * Admin application is complete and ready to finish.
     */
    public void finishAdministration() {
        // Privileges are revoked and the saved admin policy files are cleared before the screen
        // refreshes and the activity finishes.
        disableAdmin();
        AdminPolicyManager savedAdminParams = new AdminPolicyManager(getApplicationContext());
        savedAdminParams.clearPolicyFiles();
        showAuditSettings();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is chosen once, here. initialize() runs later in onResume and looks up views
        // in whichever layout was set.
        if (AppGlobals.isHomeProvision(getApplicationContext())) {
            setContentView(R.layout.activity_admin_home);
        } else if (AdminPrivileges.isAdminPrivileged(getApplicationContext())) {
            setContentView(R.layout.activity_admin);
        } else {
            setContentView(R.layout.fragment_disabled);
        }
    }

    /**
     * Every fragment has its own menu options and this one is in this layout, so add them to
     * the global menu bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        return true;
    }

    /**
     * Each menu item has a handler that handle redraw for itself, so just call that.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // && short-circuits: super is only called when handleMenuItem returns true, and false is
        // returned otherwise.
        return AppGlobals.handleMenuItem(this, this, item) && super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Updates the menu items before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        AppGlobals.updateMenu(menu, getApplicationContext());
        MenuItem admin = menu.findItem(R.id.action_administration);
        // Disabled because this activity is already the administration screen.
        admin.setEnabled(false);
        return true;
    }

    @Override
    public void onResume() {
        initialize();
        super.onResume();
    }
}
