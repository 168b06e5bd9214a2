package com.valtalio.dynamic_defense.mvc.views.lists;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.devicepolicy.VpnProfileManager;
import com.valtalio.dynamic_defense.mvc.views.adapters.VpnDetailsAdapter;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;

import java.util.List;
import java.util.Map;

/**
 *
 * Fragment subclass that display the VPN status.
 *
 * This class displays the current status of the VPN, including the current connection
 * status and the settings that were applied.
 *
 */
public class VpnStatusFragment extends Fragment {

    // The message for tagged logs.
    private static final String logTag = VpnStatusFragment.class.getSimpleName();

    // The VPN settings.
    Map vpnSettings;

    // The status views.
    TextView authStatusView, creationStatusView;

    // The button.
    Button authButton;

    // A helper class to set up the VPN.
    VpnProfileManager vpnManager;

    // A flag for whether user authentication is required.
    boolean authRequired;
    /**
     * Refreshed from the VPN manager on each create click.
     */
    boolean certRequired;

    // The user credentials.
    String username, password;

    // The main view.
    private View view = null;

    // The context.
    private Context context;

    // The ListView that displays the VPN details.
    private ListView vpnList;

    private VpnDetailsAdapter adapter;

    // Shows the status of the VPN.
    private void showAuthStatus() {
        // Get the view objects.
        authStatusView = (TextView) view.findViewById(R.id.user_auth_status);
        creationStatusView = (TextView) view.findViewById(R.id.creation_status);

        // Set the two labels.
        if (authRequired) {
            authStatusView.setText("User authentication required.");
        } else {
            authStatusView.setText("User authentication not required.");
        }

        // The button is the only non-default option in this case.
        authButton = (Button) view.findViewById(R.id.authenticate);
        // The button stays enabled here, unlike in showStatus.
        authButton.setText("Create VPN");
    }

    /**
     * Fills the status views and disables the button, so error and result screens offer no further
     * action.
     */
    private void showStatus(String buttonText, String authInfo, String creationInfo) {
        // Get the view objects.
        authStatusView = (TextView) view.findViewById(R.id.user_auth_status);
        creationStatusView = (TextView) view.findViewById(R.id.creation_status);
        authButton = (Button) view.findViewById(R.id.authenticate);

        authStatusView.setText(authInfo);
        creationStatusView.setText(creationInfo);
        authButton.setText(buttonText);
        authButton.setEnabled(false);
    }
    /**
     * Status codes: -3 means the vendor client is missing, -2 means there is no container, -1
     * shows the disabled layout, and any other value means ready. Every non-ready case inflates
     * its own view.
     */
    private boolean checkVpnReady(LayoutInflater inflater, ViewGroup container) {
        boolean retVal = false;
        switch (vpnManager.checkVpnStatus()) {
            case -3:
                //App not installed
                view = inflater.inflate(R.layout.fragment_vpn_create, container, false);
                showStatus("Create VPN",
                        "This feature needs the " + vpnManager.getVendorPackage() + " VPN client, which isn't installed.",
                        "Missing client error");
                break;
            case -2:
                //No KNOX container
                view = inflater.inflate(R.layout.fragment_vpn_create, container, false);
                showStatus("Create VPN",
                        "You must create a KNOX container before creating a container VPN.",
                        "Container error");
                break;
            case -1:
                view = inflater.inflate(R.layout.fragment_disabled, container, false);
                break;
            default:
                retVal = true;
        }
        Log.v(logTag, "Is VPN ready to be created: " + retVal);
        return retVal;
    }

    // Shows a dialog for setting the authentication credentials.
    final void showCredentialsDialog() {

        // Show an alert dialog to get the username and password.
        Log.d(logTag, "Getting username and password for user authentication");
        // The fragment's container context is used, so this must run while the fragment is
        // attached.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("VPN User Authentication");

        // User name and password fields.
        LinearLayout dialogLayout = new LinearLayout(context);
        EditText usernameField = new EditText(context);
        EditText passwordField = new EditText(context);

        usernameField.setHint("Username");
        passwordField.setHint("Password");
        // Only the password field is masked.
        usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.addView(usernameField);
        dialogLayout.addView(passwordField);
        builder.setView(dialogLayout);

        // Cancelling re-enables the create button so the user can retry.
        builder.setPositiveButton("Authenticate", new CredentialsDialogListener(this, usernameField, passwordField))
                .setNegativeButton("Cancel", new CredentialsCancelListener(this));

        // Show the dialog.
        builder.show();
    }

    /**
     * Asks for the user and CA certificate passwords. The positive button handles them, and
     * cancelling uses its own listener.
     */
    final void showCertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("VPN Certificate Passwords");

        // User certificate and CA certificate password fields.
        LinearLayout dialogLayout = new LinearLayout(context);
        EditText userCertPassField = new EditText(context);
        EditText caCertPassField = new EditText(context);

        userCertPassField.setHint("User certificate password");
        caCertPassField.setHint("CA certficiate password");
        userCertPassField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        caCertPassField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.addView(userCertPassField);
        dialogLayout.addView(caCertPassField);
        builder.setView(dialogLayout);

        builder.setPositiveButton("OK", new CertPasswordsDialogListener(this, userCertPassField, caCertPassField))
                .setNegativeButton("Cancel", new CertCancelListener(this));

        // Show the dialog.
        builder.show();
    }

    /**
     * username and password are null until assigned, for example when no authentication was asked
     * for.
     */
    final void reportVpnResult() {
        List errors = vpnManager.collectSetupErrors(username, password, null);
        // The raw list holds boxed codes. contains(-1) matches only Integer elements. A -1
        // overrides all other results.
        if (errors.contains(-1)) {
            showStatus("VPN Error",
                    "There was an error setting the VPN connection.  Most likely this was due to some fields being " +
                            "incorrectly given or a username/password combination being wrong. " +
                            "If you're using an SSL VPN, you may need to accept the VPN client's EULA.",
                    "Error creating VPN");
        } else {
            // -2 and -3 write to the same views. When both occur, the certificate message is the
            // one left showing.
            if (errors.contains(-2)) {
                showStatus("Per-App container error",
                        "One or more apps were not added to the VPN.  The apps successfully added were" +
                                vpnManager.getContainerApps(),
                        "Container VPN packages error");
            }
            if (errors.contains(-3)) {
                showStatus("Certificates error",
                        "There was an error setting the certificates.  Either the supplied passwords were not correct" +
                                " or the files could not be found.",
                        "Error setting VPN certificates");
            }
            // Only report success when no partial error was shown.
            if (!errors.contains(-2) && !errors.contains(-3)) {
                showStatus("Success", "", "VPN Successfully Initialized");
            }
        }
    }

    /**
     * A policy read failure shows the status layout with no adapter, so the list stays empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(logTag, "Creating Tab View");
        context = container.getContext();
        PolicyXmlHandler config;
        try {
            config = new PolicyXmlHandler(context);
        } catch (Exception e) {
            //If the policy file isn't read, show this instead.
            view = inflater.inflate(R.layout.fragment_vpn_status, container, false);
            return view;
        }
        // Get the VPN settings from the policy.
        vpnSettings = config.getVendorSettings();

        // Create a VPN profile manager for the policy's VPN settings.
        Map vpnParams = config.getVendorParams();
        // Container apps come from the per-container app rules and are handed to the profile
        // manager.
        vpnManager = new VpnProfileManager(context, vpnSettings, config.getPerContainerAppRules().toArray(), vpnParams);

        // When not ready, checkVpnReady has already inflated and filled the view to return.
        if (checkVpnReady(inflater, container)) {
        String currentVpn = vpnManager.getSavedProfileName();
        int currentVpnType = vpnManager.getSavedProfileType();
        // Only for VPN type 10 is the SSL profile checked for a bind error.
        if (vpnManager.getVpnType() == 10) {
            String sslVpnProfile = vpnManager.getSslProfile();
            boolean sslBindError = false;
            if (sslVpnProfile != null) {
                // A case-insensitive "BIND ERROR" marks a failed bind.
                sslBindError = sslVpnProfile.equalsIgnoreCase("BIND ERROR");
                Log.d(logTag, "SSL BIND ERROR: " + sslBindError);
            }
            // The bind error is shown only when no profile type is saved (-1). An existing profile
            // is shown normally.
            if (currentVpnType == -1 && sslBindError == true) {
                // The VPN framework could not bind to the SSL VPN client.  Show the error.
                view = inflater.inflate(R.layout.fragment_vpn_create, container, false);
                showStatus("SSL Bind Error",
                        "The VPN framework could not bind to" +
                                "the SSL VPN client.", "");
                return view;
            }
        }

        // "none" means no profile has been created yet, so the creation screen is shown.
        if (currentVpn.equals("none")) {
            // No VPN exists yet.  Show the view for the authentication request and creation
            // status messages.  Also pass the view a button for triggering the creation.
            view = inflater.inflate(R.layout.fragment_vpn_create, container, false);

            // Must be set before showAuthStatus, which reads it.
            authRequired = vpnManager.isUserAuthEnabled();
            showAuthStatus();
            authButton.setOnClickListener(new VpnCreateClickListener(this));

        } else {

            // The VPN exists.  Show the view for the VPN profile details.
            view = inflater.inflate(R.layout.fragment_vpn_status, container, false);

            // Set the list of VPN profile details as the content of the fragment.
            vpnList = (ListView) view.findViewById(R.id.fragment_vpnlist);
            // The SSL profile is passed alongside the connection details.
            adapter = new VpnDetailsAdapter(vpnManager.getConnectionDetails(), vpnManager.getSslProfile());
            vpnList.setAdapter(adapter);

        }
        }

        return view;
    }
}
