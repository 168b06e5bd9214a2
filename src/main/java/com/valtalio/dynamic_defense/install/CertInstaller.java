/*
 * Manages certificates during provisioning and hands the keystore work to CertificateStore.
 * syncCerts compares the certificate names found on disk with the set saved in preferences,
 * removes the ones that have gone, and starts AsyncAlertDialogActivity when new ones appear.
 * installPendingCerts opens one password dialog per name in certificate_names. recordCertInstalled
 * shrinks that pending set and sets CERT_INSTALL_DONE once it is empty. installScep installs the
 * SCEP client certificate once, guarded by installs_complete. All progress is kept in preference
 * keys, so key names have to match wherever they are read.
 */
package com.valtalio.dynamic_defense.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.devicepolicy.CertificateStore;
import com.valtalio.dynamic_defense.mvc.views.AsyncAlertDialogActivity;
import com.valtalio.dynamic_defense.mvc.views.ProvisionActivity;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.scep.ScepClient;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.InstalledFileStore;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CertInstaller {
    static final String TAG = CertInstaller.class.getSimpleName();
    /**
     * Cancelled and cleared by cancelDialog, which installScepCertificate calls before it
     * installs.
     */
    private static AlertDialog pendingDialog = null;

    private CertInstaller() {
        // No instances, static class
    }

    /**
     * When a set is stored, the preferences' own instance is returned, so callers must not modify
     * it; saveCertFiles stores a new set instead.
     */
    public static Set<String> getSavedCertFiles(Context context) {
        Set<String> certs = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("CERT_FILES", null);
        if (certs == null) {
            Log.w(TAG, "No saved certifcates. Creating new save set.");
            certs = new HashSet<String>();
        }
        return certs;
    }

    public static void cancelDialog() {
        if (pendingDialog != null) {
            pendingDialog.cancel();
            pendingDialog = null;
        }
    }

    /**
     * Builds a dialog from dialog_single_text with a masked text field. Enter goes to
     * PasswordConfirmListener with the file and the field, and Skip goes to CancelClickListener.
     * The back key and outside taps cannot dismiss the dialog, so one of the two buttons has to be
     * pressed.
     */
    private static void showPasswordDialog(Context context, final File file) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_single_text, null);
        String filename = file.getName();
        final Dialog dialog = new Dialog(context);

        TextView messageText = (TextView)layout.findViewById(R.id.title);
        String message = String.format("Enter password for %s", filename);
        messageText.setText(message);

        final EditText inputText = (EditText)layout.findViewById(R.id.input_text);
        inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);

        Button acceptButton = (Button)layout.findViewById(R.id.accept_button);
        acceptButton.setText("Enter");
        acceptButton.setOnClickListener(new PasswordConfirmListener(file, context, filename, inputText, dialog));

        Button declineButton = (Button)layout.findViewById(R.id.decline_button);
        declineButton.setText("Skip");
        declineButton.setOnClickListener(new CancelClickListener(dialog, context, filename));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Records each file in the store under the certs group for the device target, with no info
     * value; a new store object is created for every file.
     */
    public static void installCertFiles(Context context, List<String> certFiles) {
        for (String certFile: certFiles) {
            String filename = InstalledFileStore.stripExtension(certFile);
            String extension = InstalledFileStore.getExtension(certFile);
            InstalledFileStore fileStore = new InstalledFileStore(context);
            fileStore.addFile(filename, "certs/", extension, null, false);
        }
    }

    /**
     * Replaces the whole saved set with newCerts, then logs each name.
     */
    private static void saveCertFiles(Context context, Set<String> newCerts) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putStringSet("CERT_FILES", newCerts);
        edit.apply();
        Log.v(TAG, "Saving certificates: ");
        for (String s: newCerts) {
            Log.v(TAG, "cert: " + s);
        }
    }

    /**
     * Example: saved {a.p12, b.p12} and found [b.p12, c.p12] give install [c.p12], keep {b.p12}
     * and uninstall {a.p12}, and the saved set becomes {b.p12, c.p12}. saved_certs is only read
     * here, never modified.
     */
    public static void syncCerts(Context context, String[] found_certs) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Set<String> saved_certs = getSavedCertFiles(context);
        List<String> new_certs = Arrays.asList(found_certs);
        Set<String> uninstall_certs = new HashSet<String>();
        List<String> install_certs = new ArrayList<String>();
        Set<String> kept_certs = new HashSet<String>();

        Log.v(TAG, "Sorting certs:");
        for (String cert : new_certs) {
            if (!saved_certs.contains(cert)) {
                Log.v(TAG, "Will install " + cert);
                install_certs.add(cert);
            }
        }

        for (String cert : saved_certs) {
            if (new_certs.contains(cert)) {
                Log.v(TAG, "Will keep " + cert);
                kept_certs.add(cert);
            } else {
                Log.v(TAG, "Will uninstall " + cert);
                uninstall_certs.add(cert);
            }
        }

        // Each removal calls removeCertificate, which calls CertificateStore.removeCertificate with
        // the name stripped of its extension. The result is ignored.
        for (String cert : uninstall_certs) {
            String strippedCert = InstalledFileStore.stripExtension(cert);
            removeCertificate(context, strippedCert);
        }
        // This flag is written out by one of the two apply calls below, and one of them runs on
        // every path.
        edit.putBoolean("cert uninstall done", true);

        for (String cert : install_certs) {
            kept_certs.add(cert);
        }

        // The new names are saved before any of them is installed, so the next sync treats them as
        // already known.
        saveCertFiles(context, kept_certs);

        // With nothing new to install, certs done is set and no dialog activity is started.
        if (install_certs.size() == 0) {
            edit.putBoolean("certs done", true);
            edit.apply();
            Log.v(TAG, "No new certs to install");
            return;
        }

        edit.apply();

        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity; if the activity
        // cannot be found, the method returns without reporting it.
        Intent intent = new Intent(context, AsyncAlertDialogActivity.class);
        intent.putExtra("install certs", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            return;
        }
    }

    /**
     * Guarded by installs_complete, so any later call returns true at once. The SCEP certificate
     * is installed only for remote provisioning; otherwise the flag is set without any install. On
     * failure a provisioning error is marked and the flag stays unset.
     */
    public static boolean installScep(Activity activity) {
        Context context = activity.getApplicationContext();
        boolean scepInstallSucceeded = true;
        Log.d(TAG, "Running SCEP installation thread");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean("installs_complete", false)) {
            Log.w(TAG, "SCEP has already been installed");
            return scepInstallSucceeded;
        }

        if (AppGlobals.isRemoteProvision(context)) {
            scepInstallSucceeded = installScepCertificate(context, activity);
            if (!scepInstallSucceeded) {
                ProvisionActivity.markProvisionError(context);
                return false;
            }
        }
        Log.d(TAG, "Installed SCEP certificate");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("installs_complete", true);
        editor.apply();

        return scepInstallSucceeded;
    }

    /**
     * Decodes the Base64 blob stored under scepCert and installs it under the client certificate
     * name, using the keystore type from CertificateStore and a fixed password. The stored blob is
     * then removed whether or not the install succeeded.
     */
    private static boolean installScepCertificate(Context context, Activity activity) {
        Log.v(TAG, "Installing SCEP certificate.");
        cancelDialog();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        byte[] blob = Base64.decode(sharedPreferences.getString("scepCert", ""), Base64.NO_WRAP);

        String type = getKeystoreType();
        boolean success = true;

        if (!installCert(activity, ScepClient.CLIENT_CERT_NAME, type, blob, "secret")) {
            Log.e(TAG, "Failed installing SCEP certificate.");
            success = false;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("scepCert");
        editor.apply();

        return success;
    }
    public static boolean removeCertificate(Context context, String certName) {
        return CertificateStore.removeCertificate(context, certName);
    }

    public static boolean installCert(Context context, String certName, String certType, byte[] cert, String password) {

        // Returns false when credential storage is not enabled or the store throws a
        // SecurityException; otherwise it returns the store's own result.
        if (CertificateStore.isCredentialStorageEnabled(context)) {
            try {
                return CertificateStore.installCertificate(context,
                        certType,
                        cert,
                        certName,
                        password);
            } catch(SecurityException e) {
                Log.e(TAG, "SecurityException (don't have permissions): " + e);
            }
        }

        return false;
    }

    /**
     * Returns null if the file is missing or cannot be read; if the stream was opened, it is
     * closed in every case.
     */
    public static byte[] readFileBytes(File file) {
        byte[] fileBytes = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            fileBytes = IOUtils.toByteArray(fis);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found " + file.toString());
        } catch (IOException e) {
            Log.e(TAG, "Exception while reading file " + e);
        } finally {
            if (fis != null)
            {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "toByteArray: " + e);
                }
            }
        }
        return fileBytes;
    }

    public static String getKeystoreType() {
        return CertificateStore.getKeystoreType();
    }

    public static String getCertFormat(File file) {
        return CertificateStore.getCertFormat(file);
    }

    /**
     * Example: with pending {a.pfx, b.pfx} and count 0, recording a.pfx with status true leaves
     * {b.pfx} and count 1. Recording b.pfx with false then empties the set and sets
     * CERT_INSTALL_DONE, with the count still 1. Nothing is written when no pending set exists.
     */
    static void recordCertInstalled(Context context, String file, boolean status) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Set<String> certNames = sharedPreferences.getStringSet("certificate_names", null);
        int certCount = sharedPreferences.getInt("CERTS_INSTALLED", 0);
        if (certNames == null) {
            return;
        }
        // A copy: the preferences' own set must not be changed in place.
        certNames = new HashSet<String>(certNames);
        certNames.remove(file);
        editor.putStringSet("certificate_names", certNames);
        if (status) {
            editor.putInt("CERTS_INSTALLED", ++certCount);
        }
        if (certNames.size() == 0) {
            editor.putBoolean("CERT_INSTALL_DONE", true);
        }
        editor.apply();
    }

    public static boolean clearCertificates(Context context) {
        return CertificateStore.clearCertificates(context);
    }

    /**
     * Returns the user cert name, then the CA cert name. Both stay empty strings unless the
     * container is enabled, the vendor setting enabled parses as true, and the type is SSL, or
     * IPSec with certificate auth. A missing setting key puts null in that slot.
     */
    static String[] getVpnCertNames(SharedPreferences sp, PolicyXmlHandler policy){
        boolean containerEnabled = policy.isContainerEnabled();
        String[] vpnCertFiles = { "", "" };
        if (containerEnabled){
            Map<String, String> containerSettings = policy.getVendorSettings();
            SharedPreferences.Editor edit = sp.edit();
            String enabled = containerSettings.get("enabled");
            boolean enabledValue = Boolean.parseBoolean(enabled);
            Log.d(TAG, "VPN Enbabled : " + enabledValue);
            // Stored for every container policy, true or false, before the type is checked.
            edit.putBoolean("container-vpn-required", enabledValue);
            edit.apply();
            if (enabledValue) {
                String type = containerSettings.get("type");
                String auth_type = containerSettings.get("auth_type");
                boolean ssl = false;
                boolean ipsec = false;
                boolean cert = false;
                if (type != null) {
                    ssl = type.equalsIgnoreCase("SSL");
                    ipsec = type.equalsIgnoreCase("IPSec");
                }
                if (auth_type != null) {
                    cert = auth_type.equalsIgnoreCase("Certificates");
                }

                // Matching ignores case, so type ipsec with auth_type Certificates selects the
                // certs. IPSec with any other auth type leaves both slots empty, while SSL selects
                // them whatever the auth type.
                if (ssl || (ipsec && cert)){
                    vpnCertFiles[0] = containerSettings.get("user_cert");
                    vpnCertFiles[1] = containerSettings.get("ca_cert");
                }
            }
        }
        return vpnCertFiles;
    }

    /**
     * Runs CertSortTask on a new thread and returns at once.
     */
    public static void startCertSorter(Context context) {
        Log.d(TAG, "Running cert sorter thread");
        new Thread(new CertSortTask(context)).start();
    }

    public static void installPendingCerts(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Log.d(TAG, "Checking for certs to install");

        if (isCertInstallDone(context)) {
            Log.d(TAG, "Certificate install already complete");
            return;
        }

        String dtvDir = AppGlobals.valtalioDirectory;
        String certsDir = dtvDir + "certs/";
        Set<String> certNames = sharedPreferences.getStringSet("certificate_names", null);
        // A missing or empty pending set counts as done, so CERT_INSTALL_DONE is set and no dialog
        // opens.
        if (certNames == null || certNames.size() == 0) {
            Log.d(TAG, "No certificates to install");
            sharedPreferences.edit().putBoolean("CERT_INSTALL_DONE", true).apply();
            return;
        }

        for (String certFile: certNames) {
            File file = new File(certsDir + certFile);
            // A missing file stops the loop: the failure toast is posted to the main thread, a
            // provisioning error is marked, and no more dialogs open, though dialogs already shown
            // for earlier names stay up.
            if (!file.exists()) {
                Log.e(TAG, "Failed finding certificate file to install.");
                new Handler(Looper.getMainLooper()).post(new InstallFailureToast(context));
                ProvisionActivity.markProvisionError(context);
                return;
            }
            // show does not wait for an answer, so with several names one dialog opens per file in
            // the same pass.
            showPasswordDialog(context, file);
        }
    }

    public static boolean isCertSortingDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cert_sorting_done", false);
    }

    /**
     * Set by recordCertInstalled when its pending set empties, or by installPendingCerts when
     * there is nothing to install.
     */
    public static boolean isCertInstallDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("CERT_INSTALL_DONE", false);
    }
}
