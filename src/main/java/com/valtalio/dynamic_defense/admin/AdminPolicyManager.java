/*
 * Keeps admin policy edits as small text files in an "admin" folder under the app's files
 * directory, merges them with the current XML policy, and writes the combined policy out through
 * PolicyWriter. Edits are saved per list or setting, and saveChanges later reads them back. Any
 * file that is missing falls back to the matching value from PolicyXmlHandler, and the edit files
 * are deleted once the write succeeds. verifyPolicy checks a received payload (an optional PEM
 * certificate, a signature line, then policy XML) against the CA certificate, the signature and
 * the XML validator before storing it. applyPolicy then provisions the device and blocks until
 * certificate and app installs report done through shared preference flags.
 */
package com.valtalio.dynamic_defense.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.valtalio.dynamic_defense.policies.PolicyEntry;
import com.valtalio.dynamic_defense.policies.PolicySecurity;
import com.valtalio.dynamic_defense.install.Provisioner;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.mvc.controllers.MonitorConnection;
import com.valtalio.dynamic_defense.mvc.controllers.ReportFaultTask;
import com.valtalio.dynamic_defense.policy.PolicyWriter;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.scep.ScepClient;
import com.valtalio.dynamic_defense.security.FirewallRules;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.Blacklist;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.security.policy.Whitelist;
import com.valtalio.dynamic_defense.util.PasswordManagementValues;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Reads, updates and writes the admin policy files kept on the device, applies the policy,
 * and verifies the signature and contents of policies received from the portal.
 */
public class AdminPolicyManager {
    /**
     * Used for file paths, shared preferences, the main looper for toasts, and every helper that
     * needs a Context.
     */
    Context context;

    // Log Tag
    private final String logTag = AdminPolicyManager.class.getSimpleName();

    // Directory in which all admin policy file exist.
    private String adminDir;


    // CONSTRUCTORS
    public AdminPolicyManager(Context context) {
        this.context = context;
        // Ends with a slash, so every file name below is simply appended, giving paths such as
        // ".../admin/device-policy.cfg".
        adminDir = context.getFilesDir().toString() + "/admin/";

        // Make sure the directory structure necessary exists.
        File adminDirectory = new File(adminDir + "create");
        // "create" is never written; the file only supplies a parent, which is the admin directory
        // itself, so mkdirs creates that folder and any missing parents. A failure is only logged,
        // so later reads and writes in this class fail one by one and are logged there.
        if (!adminDirectory.getParentFile().exists()
                && !adminDirectory.getParentFile().mkdirs()) {
            Log.e(logTag, "AdminPolicyManager: Failed to make admin directory");
        }
    } // End AdminPolicyManager Constructor


    // This method will delete an admin file based on name
    private void deleteAdminFile(String fileName) {
        // The name must include its "device-" or "contain-" prefix, because this method adds only
        // the directory.
        String fullFileName = adminDir + fileName;

        File target = new File(fullFileName);

        // A file that is already missing counts as success; only a failed delete of a file that
        // exists is logged.
        if (target.exists() && !target.delete()) {
            Log.e(logTag, "deleteFile: Error deleting admin file");
        }
    } // End deleteAdminFile


    // Waits until the device and container apps are done installing.
    private void waitForApps() {
        Log.v(logTag, "Waiting for apps to install");

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Polls once a second with no timeout, so this returns only after both flags are true in
        // the default preferences. Setting them is left to the code that does the device and
        // container installs; while either flag stays false the calling thread stays blocked.
        while (!pref.getBoolean("device_applications_done", false) ||
                !pref.getBoolean("container_applications_done", false)) {
            Log.v(logTag, "device apps done: " + pref.getBoolean("device_applications_done", false));
            Log.v(logTag, "container apps done: " + pref.getBoolean("container_applications_done", false));
            try {
                Thread.sleep(1000);
                Log.v(logTag, "Waiting for apps to get done");
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop simply goes on polling, so interrupting the
                // thread does not end the wait.
                Log.e(logTag, "waitForApps : " + e);
            } // End try/catch
        } // End while

        // Reset both done flags for next time.
        SharedPreferences.Editor prefEdit = pref.edit();
        // Clearing both flags means the next wait needs fresh signals; without this, a later
        // waitForApps would return at once on the old true values.
        prefEdit.putBoolean("container_applications_done", false);
        prefEdit.putBoolean("device_applications_done", false);
        prefEdit.apply();

        Log.v(logTag, "apps done");
    } // End waitForApps


    // Are we done installing certs
    private void waitForCerts() {
        Log.v(logTag, "Waiting for certs to install");

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Same polling rule as waitForApps: both the install flag and the uninstall flag must be
        // true, checked each second with no timeout.
        while (!pref.getBoolean("certs done", false) ||
                !pref.getBoolean("cert uninstall done", false)) {
            Log.v(logTag, "cert installs done: " + pref.getBoolean("certs done", false));
            Log.v(logTag, "cert uninstalls done: " + pref.getBoolean("cert uninstall done", false));
            try {
                Thread.sleep(1000);
                Log.v(logTag, "Waiting for certs to get done");
            } catch (InterruptedException e) {
                Log.e(logTag, "waitForCerts: " + e);
            } // End try/catch
        } // End while

        // Reset cert done flags for next time.
        SharedPreferences.Editor prefEdit = pref.edit();
        // Resetting here keeps a finished cert round from satisfying the wait of the next remote
        // policy.
        prefEdit.putBoolean("certs done", false);
        prefEdit.putBoolean("cert uninstall done", false);
        prefEdit.apply();

        Log.v(logTag, "certs done");
    } // End waitForCerts


    /**
     * Applies the saved policy.
     *
     * @param isRemote true to provision from the policy received from the portal
     * @return Success or reason for failure
     */
    public String applyPolicy(boolean isRemote) {
        // Blocks with sleeps and polling loops, for more than 30 seconds on a successful remote
        // run, so it must not be called on the main thread; the toasts are posted to the main
        // looper instead.
        Log.v(logTag, "Applying policy, remote " + isRemote);

        // A local apply first merges the pending admin edits into the written policy, so
        // provisionLocal sees them; a remote apply uses the policy that verifyPolicy already
        // wrote.
        if (!isRemote) {
            saveChanges();
        } // End if

        // Clear everything before install.
        ContainerUtils.clearLocked(context);
        // The short pause comes after clearLocked and before provisioning starts; a failed sleep
        // is only logged.
        try {
            Thread.sleep(200);
        } catch (Exception e) {
            Log.e(logTag, "applyPolicy: " + e);
        } // End try/catch

        // Holds either "Provision-Success" or the failure reason returned by the Provisioner, and
        // that value is returned to the caller.
        String success;

        /*
         * Run the provisioning, using local or remote policies.
         */
        if (isRemote) {
            success = Provisioner.provisionRemotely(context);
        } else {
            success = Provisioner.provisionLocal(context);
        } // End if

        /*
         * Finish up the process of provisioning.
         */
        if (!success.equalsIgnoreCase("Provision-Success")) {
            Log.e(logTag, "Configuration Failed: " + success);
        } else {
            // A two-second pause after a successful provision, whether local or remote.
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                Log.e(logTag, "applyPolicy: " + e);
            } // End try/catch

            // Show a toast after the certs and apps are done installing
            if (isRemote) {
                // Certificates are awaited before apps; each wait also resets its own flags, and
                // only after both are done is the success toast posted.
                waitForCerts();
                waitForApps();
                // A Handler on the main looper is used so the toast is shown from the UI thread
                // while this thread goes on sleeping.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new PolicySuccessToast(this));

                // A successful remote apply holds the calling thread for a further 30 seconds
                // before returning.
                try {
                    // Sleep 30 seconds
                    Thread.sleep(30000);
                } catch (Exception e) {
                    Log.e(logTag, "applyPolicy: " + e);
                } // End try/catch
            } // End if

            // Return success on this operation.
            success = "Provision-Success";
        } // End if

        // Pass along the message to applyPolicy caller
        return success;
    } // End applyPolicy


    /**
     * Builds a complete policy from the pending edits plus the current XML policy and writes it.
     * Each saved edit that is missing comes back as null and is replaced by the XML value, so an
     * untouched setting keeps its current value.
     */
    public void saveChanges() {
        // The get methods return null when no edit file exists (or it can't be read), and that
        // null is what selects the XML fallback below.
        List<PolicyEntry> devicePolicy = getPolicy(false);
        List<PolicyEntry> containerPolicy = getPolicy(true);
        PolicyList deviceWhitelist = getPolicyList("whitelist.cfg", false);
        PolicyList deviceBlacklist = getPolicyList("blacklist.cfg", false);
        PolicyList deviceFirewall = getPolicyList("firewall.cfg", false);
        PolicyList wifiRestrictions = getPolicyList("ssid.cfg", false);
        PolicyList containerWhitelist = getPolicyList("whitelist.cfg", true);
        PolicyList containerBlacklist = getPolicyList("blacklist.cfg", true);
        PolicyList containerFirewall = getPolicyList("firewall.cfg", true);
        PasswordManagementValues passwordMgmtCfg = getPwMgmtValues();

        PolicyXmlHandler xmlHandler;
        PolicyList vpnApps = null;
        Map<String, String> vpnStrings = null;
        PolicyList certs;
        PolicyList apps;

        try {
            xmlHandler = new PolicyXmlHandler(context);
        } catch (Exception e) {
            Log.e(logTag, "saveChanges: " + e);
            return;
        } // End try/catch

        // Certificate and app rules are never edited here, so they always come from the current
        // XML policy.
        apps = xmlHandler.getAppRules();
        certs = xmlHandler.getCertRules();

        // Each list falls back on its own, so a device whitelist edit with no blacklist edit
        // writes the edited whitelist and the XML blacklist.
        if (devicePolicy == null) {
            Log.v(logTag, "device Policy not found");
            devicePolicy = xmlHandler.getFeatures();
        } // End if

        if (deviceWhitelist == null) {
            Log.v(logTag, "whitelist not found");
            deviceWhitelist = xmlHandler.getWhitelistRules();
        } // End if

        if (deviceBlacklist == null) {
            Log.v(logTag, "blacklist not found");
            deviceBlacklist = xmlHandler.getBlacklistRules();
        } // End if

        if (deviceFirewall == null) {
            Log.v(logTag, "firewall not found");
            deviceFirewall = xmlHandler.getFirewallRules();
        } // End if

        if (containerPolicy == null) {
            Log.v(logTag, "container Policy not found");
            containerPolicy = xmlHandler.getContainerFeatures();
        } // End if

        if (containerWhitelist == null) {
            Log.v(logTag, "whitelist not found");
            containerWhitelist = xmlHandler.getContainerWhitelistRules();
        } // End if

        if (containerBlacklist == null) {
            Log.v(logTag, "blacklist not found");
            containerBlacklist = xmlHandler.getContainerBlacklistRules();
        } // End if

        if (containerFirewall == null) {
            Log.v(logTag, "firewall not found");
            containerFirewall = xmlHandler.getContainerFirewallRules();
        } // End if

        // vpnApps and vpnStrings start as null above, so they are filled from the XML
        // per-container app rules and vendor settings.
        if (vpnApps == null) {
            Log.v(logTag, "vpn apps not found");
            vpnApps = xmlHandler.getPerContainerAppRules();
        } // End if

        if (vpnStrings == null) {
            Log.v(logTag, "VPN not found, using default config");
            vpnStrings = xmlHandler.getVendorSettings();
        } // End if

        // PolicyWriter receives an empty list rather than null when the XML has no cert or app
        // rules.
        if (certs == null) {
            Log.v(logTag, "No certs from portal found, using empty list");
            certs = new PolicyList();
        } // End if

        if (apps == null) {
            Log.v(logTag, "No apps from portal found, using empty list");
            apps = new PolicyList();
        } // End if

        if (wifiRestrictions == null) {
            wifiRestrictions = xmlHandler.getWifiRestRules();
        } // End if

        // With no saved password file, all four values are taken from the XML, in the same order
        // the file uses: life, history, max fail, screen timeout.
        if (passwordMgmtCfg == null) {
            passwordMgmtCfg = new PasswordManagementValues(
                    xmlHandler.getPassLife(),
                    xmlHandler.getPassHistory(),
                    xmlHandler.getPassMaxFail(),
                    xmlHandler.getScreenTimeout());
        } // End if

        // On any write error the method returns before clearPolicyFiles, so the pending edit files
        // stay on disk and a later saveChanges can try again.
        PolicyWriter polWriter;
        try {
            polWriter = new PolicyWriter(context);
            polWriter.writePolicy(
                    devicePolicy,
                    containerPolicy,
                    deviceWhitelist,
                    deviceBlacklist,
                    deviceFirewall,
                    vpnStrings,
                    vpnApps,
                    containerWhitelist,
                    containerBlacklist,
                    containerFirewall,
                    certs,
                    apps,
                    wifiRestrictions,
                    passwordMgmtCfg);
        } catch (Exception e) {
            Log.e(logTag, "Exception Writing XML: " + e);
            return;
        } // End try/catch

        // Runs only after a successful write; deleting the edit files makes later reads fall back
        // to the freshly written XML.
        clearPolicyFiles();
    } // End saveChanges


    // This method is used to write out the contents of a PolicyList to a Policy List File.
    public void savePolicyList(PolicyList policyList, String policyListName,
            boolean isContainerPolicy) {
        String fullFileName;

        // The prefix keeps device and container copies of the same list apart, for example
        // "device-whitelist.cfg" and "contain-whitelist.cfg"; getPolicyList builds the same names.
        if (isContainerPolicy) {
            fullFileName = adminDir + "contain-" + policyListName;
        } else {
            fullFileName = adminDir + "device-" + policyListName;
        } // End if

        File target = new File(fullFileName);
        BufferedWriter writer = null;
        try {
            FileWriter fWriter = new FileWriter(target);
            writer = new BufferedWriter(fWriter);
            // File format read back by getPolicyList: first line "true" or "false" for the enabled
            // state, then one entry per line. A list that is disabled and empty becomes the single
            // line "false".
            List<String> entries = policyList.getEntries();

            // Write out the list enabled value, and then each entry.
            writer.write(String.valueOf(policyList.isEnabled()));
            writer.newLine();

            // Entries are written as they are, so an entry holding a line break would be read back
            // as two entries.
            for (String line : entries) {
                writer.write(line);
                writer.newLine();
            } // End for

            writer.flush();
        } catch (Exception e) {
            // Errors are only logged at debug level, and a failed write can leave the file partly
            // written.
            Log.d(logTag, "savePolicyList: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception k) {
                    Log.e(logTag, "savePolicyList has leaked file writer");
                } // End try/catch
            } // End if
        } // End try-finally
    }// End savePolicyList


    // Saves the values of the current config to a file.
    public void savePwMgmtValues(PasswordManagementValues passwordMgmt) {
        String fullFileName;

        // Password values are device-only, so there is one file with no container copy.
        fullFileName = adminDir + "device-pw_mgmt.cfg";

        File target = new File(fullFileName);
        BufferedWriter writer = null;
        try {
            FileWriter fWriter = new FileWriter(target);
            writer = new BufferedWriter(fWriter);

            // Four integers, one per line, in this order; getPwMgmtValues reads them by position,
            // so the order must stay the same in both methods.
            writer.write(String.valueOf(passwordMgmt.passLife));
            writer.newLine();

            writer.write(String.valueOf(passwordMgmt.passHistory));
            writer.newLine();

            writer.write(String.valueOf(passwordMgmt.passMaxFail));
            writer.newLine();

            writer.write(String.valueOf(passwordMgmt.screenTimeout));
            writer.newLine();

            writer.flush();
        } catch (Exception e) {
            Log.d(logTag, "savePwMgmtValues: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception k) {
                    // Do nothing.
                } // End try/catch
            }
        } // End try-finally
    } // End savePwMgmtValues


    /**
     * Clear the whitelist / blacklist counterpart of the given list.
     *
     * @param counterPartFileName The list whose counterpart gets cleared.
     * @param isContainerPolicy   True/False on whether or not we're a container policy
     */
    public void clearCounterpart(String counterPartFileName, boolean isContainerPolicy) {
        // A whitelist and a blacklist are kept from both being active in the same scope. Saving
        // one writes an empty, disabled copy of the other, and any other name does nothing. The
        // comparison ignores case.
        if (counterPartFileName.equalsIgnoreCase("whitelist.cfg")) {
            writeEmptyList("blacklist.cfg", isContainerPolicy);
        } else if (counterPartFileName.equalsIgnoreCase("blacklist.cfg")) {
            writeEmptyList("whitelist.cfg", isContainerPolicy);
        } // End if
    } // End clearCounterpart


    // This method is used to write out the contents of a policy to a Policy List File.
    public void savePolicy(List<PolicyEntry> policy, boolean isContainerPolicy) {
        String policyFileName;

        if (isContainerPolicy) {
            policyFileName = adminDir + "contain-" + "policy.cfg";
        } else {
            policyFileName = adminDir + "device-" + "policy.cfg";
        } // End if

        File target = new File(policyFileName);
        BufferedWriter writer = null;
        try {
            FileWriter fWriter = new FileWriter(target);
            writer = new BufferedWriter(fWriter);
            // Write out each entry as name-value.
            for (PolicyEntry entry : policy) {
                // Each line is "name-enabled", for example "camera-true", which getPolicy splits
                // on the hyphen. A name that itself holds a hyphen would be read back split at
                // that hyphen.
                writer.write(entry.getPolicyName() + "-" + entry.isEnabled());
                writer.newLine();
            } // End for
            writer.flush();
        } catch (IOException e) {
            Log.e(logTag, "savePolicy: " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception k) {
                    Log.e(logTag, "savePolicy has leaked file reader");
                } // End try/catch
            }
        } // End try-finally
    } // End savePolicy


    /**
     * Returns true only when the certificate is accepted, the signature matches the policy text
     * and the XML validator reports no error. When readyToApply is set, the remote apply must also
     * succeed. Remote payloads carry a PEM certificate first; local ones start directly with the
     * signature line and use the stored remote certificate.
     */
    public boolean verifyPolicy(String inPolicy, boolean readyToApply,
            boolean isRemotePolicy) {
        boolean success = true;
        int policyIndex = 0;

        // Create this thing...
        Scanner policyScanner = new Scanner(inPolicy);
        Certificate certificate = null;

        // The first thing we have to do is grab the certificate...
        if (isRemotePolicy) {
            // A remote payload that does not begin with the PEM header is rejected at once, with
            // no toast and no status sent.
            if (!inPolicy.startsWith("-----BEGIN CERTIFICATE-----")) {
                Log.e(logTag, "Did not receive certificate from the server.");
                success = false;
                return success;
            } else {
                StringBuilder certificateBuilder = new StringBuilder();
                // Reads lines up to and including the END marker; if no END line exists, the whole
                // payload is taken as certificate, nothing is left for the signature, and the
                // method returns false.
                for (; policyScanner.hasNextLine(); ) {
                    String line = policyScanner.nextLine();
                    // policyIndex tracks the character offset of the next line, counting one
                    // character per line break. Example: a 27-character header, one 64-character
                    // body line and a 25-character footer give 28 + 65 + 26 = 119. This holds for
                    // payloads whose lines end in a single newline.
                    policyIndex += line.length() + 1;
                    certificateBuilder.append(line).append("\n");

                    if (line.startsWith("-----END CERTIFICATE-----")) {
                        break;
                    } // End if
                } // End for


                // Try and parse the certificate. Only a certificate issued by the portal's CA,
                // downloaded at registration, is trusted.
                try {
                    // The received certificate must be signed by the CA certificate stored at
                    // ScepClient.certPath. Any parse, read or verify error sets certificate to
                    // null, which later makes the method return false.
                    certificate = PolicySecurity
                            .parseCertificate(certificateBuilder.toString());
                    certificate.verify(PolicySecurity.parseCertificate(org.apache.commons.io.FileUtils
                            .readFileToString(new File(context.getFilesDir() + ScepClient.certPath), "UTF-8"))
                            .getPublicKey());
                } catch (Exception e) {
                    Log.e(logTag, "Invalid certificate from server: " + e);
                    certificate = null;
                } // End try/catch
            } // End if
        } else {
            // A locally held policy is checked against the certificate installed from an earlier
            // accepted remote policy; with none, certificate is null and verification fails.
            certificate = PolicySecurity.getRemoteCert(context);
        }

        // The signature must be the line right after the certificate (or the first line for local
        // input); a payload without it fails.
        if (certificate != null && policyScanner.hasNextLine()) {
            // Now that we have the certificate we can get the signature.
            String policySig = policyScanner.nextLine();
            // Continuing the example, an 88-character signature line adds 89, so the policy text
            // begins at offset 208 and runs to the end of the payload.
            policyIndex += 1 + policySig.length();

            // Grab the policy text out of the payload
            String policyText = inPolicy.substring(policyIndex);
            // The Scanner is not needed after this point, because the policy text is taken by
            // offset rather than line by line.
            policyScanner.close();

            // Get the remote certificates public key.
            PublicKey publicKey = certificate.getPublicKey();

            try {
                // The signature covers the exact bytes after the signature line, in the platform
                // default charset. The key is passed as Base64 of its encoded form along with its
                // algorithm name.
                if (!PolicySecurity.verifySignature(policyText.getBytes(), policySig,
                        Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP),
                        publicKey.getAlgorithm())) {
                    Log.e(logTag, "Policy check failed.");
                    success = false;
                    // A fault report is started on a new thread only when a non-remote policy
                    // fails the signature check. A remote failure only logs and returns false.
                    if (!isRemotePolicy) {
                        MonitorConnection monitorConn = MonitorConnection.bind(context);
                        new Thread(new ReportFaultTask(monitorConn, context, "Remote Policy Signature Invalid")).start();
                    } // End if
                    return success;
                } // End if
            } catch (Exception e) {
                Log.e(logTag, "Policy check problem", e);
                success = false;
                return success;
            } // End try

            // At this point we have verified the policy. Now its time to run
            // the validator and check the policy contents.
            String errMsg = PolicyXmlHandler.validatePolicyXml(context, policyText);

            // A non-null message means the XML failed validation. The user sees it in a toast and
            // the portal receives "FAIL", and nothing is stored.
            if (errMsg != null) {
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new PolicyFailureToast(this, errMsg));
                success = false;
                // This message goes to the portal...
                Log.v(logTag, "Sending fail...");
                LicenseClient licC = new LicenseClient(context);
                // Send fail status back to license portal
                licC.sendStatus("FAIL");
            } else {
                // Policy is validated, save and move on...
                PolicySecurity.installCertificate(context, certificate);
                // The certificate is installed first, then the signature is stored, then the raw
                // text is written. That way a later local check through getRemoteCert verifies
                // this same text with this same certificate.
                PolicySecurity.setPolicySignature(context, policySig);
                PolicyWriter polWriter = new PolicyWriter(context);
                polWriter.writeRawPolicy(policyText);
                // When readyToApply is false, the policy is only stored and true is returned,
                // leaving the apply to a later call.
                if (readyToApply) {
                    String whatResponse = applyPolicy(true);

                    // Any result other than the exact success string is shown in a reject toast,
                    // and verification reports false even though the policy was already stored.
                    if (!whatResponse.equals("Provision-Success")) {
                        success = false;
                        Handler mainHandler = new Handler(context.getMainLooper());
                        mainHandler.post(new PolicyRejectToast(this, whatResponse));
                        return success;
                    } // End if
                }
            } // End if
        } else {
            success = false;
        }

        // Return the result of verification.
        return success;
    } // End verifyPolicy


    // This method is used to read out the contents of a policy to a Policy List File.
    public List<PolicyEntry> getPolicy(boolean isContainerPolicy) {
        // Returns null, not an empty list, when the file is missing or a read fails; saveChanges
        // treats null as "no pending edit". An existing but empty file gives an empty list.
        List<PolicyEntry> policy = new ArrayList<PolicyEntry>();

        // Create the name of the policy file
        String policyFileName;

        if (isContainerPolicy) {
            policyFileName = adminDir + "contain-" + "policy.cfg";
        } else {
            policyFileName = adminDir + "device-" + "policy.cfg";
        } // End if


        File source = new File(policyFileName);
        BufferedReader reader = null;
        if (!source.exists()) {
            policy = null;
        } else {
            try {
                FileReader fReader = new FileReader(source);
                reader = new BufferedReader(fReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    // "camera-true" splits into ["camera", "true"]; lines with no hyphen give one
                    // piece and are skipped.
                    String[] entry = line.split("-");

                    if (entry.length > 1) {
                        policy.add(new PolicyEntry(entry[0], entry[1]));
                    } // End if
                } // End while
            } catch (IOException e) {
                // Any entries read before the error are dropped, and null is returned instead.
                Log.e(logTag, "getPolicy: " + e);
                policy = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception k) {
                        Log.e(logTag, "getPolicy has leaked file reader");
                    } // End try/catch
                }
            } // End try-finally
        } // End if


        return policy;
    } // End getPolicy


    // This method will delete the policy files on disk and reset the list enabled flags and
    // the reload flags.
    public void clearPolicyFiles() {
        // Delete the device and container policy files.
        deleteAdminFile("device-policy.cfg");
        // All ten edit files are removed whether or not they exist, including the password file,
        // so every later get call returns null until new edits are saved.
        deleteAdminFile("contain-policy.cfg");
        deleteAdminFile("device-whitelist.cfg");
        deleteAdminFile("device-blacklist.cfg");
        deleteAdminFile("device-firewall.cfg");
        deleteAdminFile("device-ssid.cfg");
        deleteAdminFile("device-pw_mgmt.cfg");
        deleteAdminFile("contain-whitelist.cfg");
        deleteAdminFile("contain-blacklist.cfg");
        deleteAdminFile("contain-firewall.cfg");

        PolicyXmlHandler xmlHandler;
        try {
            xmlHandler = new PolicyXmlHandler(context);
        } catch (Exception e) {
            return;
        }

        // If PolicyXmlHandler could not be built, the method has already returned and none of
        // these preferences are updated.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefEdit = pref.edit();

        // Save whether or not the policy lists are enabled.
        // First Device Settings
        prefEdit.putBoolean("device-firewall-enabled?", FirewallRules.isEnabled(context, false));
        prefEdit.putBoolean("device-blacklist-enabled?", Blacklist.isBlacklistEnabled(context, false));
        prefEdit.putBoolean("device-whitelist-enabled?", Whitelist.isWhitelistEnabled(context, false));
        // These flags mark the SSID and password data for reload, since their backing files were
        // just deleted.
        prefEdit.putBoolean("SsidTab.ReloadSsidData", true); // Flags the data for reload
        prefEdit.putBoolean("PwMgmtTab.ReloadPwMgmtData", true);

        // If we even allow a container, then it's settings
        if (xmlHandler.isContainerEnabled()) {
            // Container enabled states are cached only when the XML allows a container; otherwise
            // any older container values are left in the preferences unchanged.
            prefEdit.putBoolean("container-firewall-enabled?", FirewallRules.isEnabled(context, true));
            prefEdit.putBoolean("container-blacklist-enabled?", Blacklist.isBlacklistEnabled(context, true));
            prefEdit.putBoolean("container-whitelist-enabled?", Whitelist.isWhitelistEnabled(context, true));
        } // End if

        prefEdit.apply();
    } // End clearPolicyFiles


    // This method is used to write out an empty policy list.
    public void writeEmptyList(String policyListName, boolean isContainer) {
        // Write out an empty list
        PolicyList emptyList = new PolicyList();
        // We should disable this list as well.
        emptyList.setEnabled(false);
        // The written file is the single line "false", which getPolicyList reads back as a
        // disabled empty list rather than null. saveChanges therefore writes this empty list
        // instead of falling back to the XML list.
        savePolicyList(emptyList, policyListName, isContainer);
    } // End writeEmptyList


    /**
     * Returns null when the file is missing, empty or unreadable. Otherwise it returns a list
     * whose enabled state comes from the first line and whose entries come from the remaining
     * lines, in file order.
     */
    public PolicyList getPolicyList(String listName, boolean isContainerPolicy) {
        PolicyList policyList = null;

        // Create the name of the policy file
        String fullFileName;

        if (isContainerPolicy) {
            fullFileName = adminDir + "contain-" + listName;
        } else {
            fullFileName = adminDir + "device-" + listName;
        } // End if

        File source = new File(fullFileName);

        // A missing file leaves policyList null, which tells saveChanges to use the XML value.
        if (source.exists()) {
            policyList = new PolicyList();

            BufferedReader reader = null;
            try {
                FileReader fReader = new FileReader(source);
                reader = new BufferedReader(fReader);
                String line;

                // Only "true", in any case, enables the list; "false" or any other text disables
                // it.
                if ((line = reader.readLine()) != null) {
                    // If the value contained in the string representation of the list state equals
                    // true, then we need to make the policy list enabled.
                    if (line.equalsIgnoreCase("true")) {
                        policyList.setEnabled(true);
                    } else {
                        policyList.setEnabled(false);
                    } // End if
                } else {
                    // A file with no lines at all gives null, the same as a missing file.
                    reader.close();
                    return null;
                } // End if

                // Blank lines are added as entries too, since every remaining line is kept as it
                // is.
                while ((line = reader.readLine()) != null) {
                    policyList.addEntry(line);
                } // End while
            } catch (Exception e) {
                Log.e(logTag, "getPolicyList: " + e);
                // Entries read before the error are discarded; the caller sees null, as if no file
                // existed.
                policyList = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception k) {
                        Log.e(logTag, "getPolicyList has leaked file reader");
                    } // End try/catch
                }
            } // End try-finally
        } // End if

        // return the list.
        return policyList;
    } // End getPolicyList


    // This method reads the password management values from their file
    public PasswordManagementValues getPwMgmtValues() {
        // Returns null unless the file exists and its first four lines all parse as integers. A
        // missing line returns null, and a bad number throws NumberFormatException, which the
        // catch turns into null.
        PasswordManagementValues passwordMgmtCfg = null;

        // Retrieve the password management values from file, if they exist.
        final String fullFileName = adminDir + "device-pw_mgmt.cfg";
        File source = new File(fullFileName);

        if (source.exists()) {
            passwordMgmtCfg = new PasswordManagementValues();

            BufferedReader reader = null;
            try {
                FileReader fReader = new FileReader(source);
                reader = new BufferedReader(fReader);
                String line;

                // Read the four values, one per line.
                if ((line = reader.readLine()) != null) {
                    // Positions match savePwMgmtValues: line one is the password life, then
                    // history, max failures and screen timeout.
                    passwordMgmtCfg.passLife = Integer.parseInt(line);
                } else {
                    reader.close();
                    return null;
                } // End if

                if ((line = reader.readLine()) != null) {
                    passwordMgmtCfg.passHistory = Integer.parseInt(line);
                } else {
                    reader.close();
                    return null;
                } // End if

                if ((line = reader.readLine()) != null) {
                    passwordMgmtCfg.passMaxFail = Integer.parseInt(line);
                } else {
                    reader.close();
                    return null;
                } // End if

                if ((line = reader.readLine()) != null) {
                    passwordMgmtCfg.screenTimeout = Integer.parseInt(line);
                } else {
                    reader.close();
                    return null;
                } // End if
            } catch (Exception e) {
                // On a parse error, values set before it are dropped along with the object.
                Log.e(logTag, "getPwMgmtValues: " + e.getMessage());
                passwordMgmtCfg = null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception k) {
                        // Do nothing.
                    } // End try/catch
                }
            } // End try-finally
        } // End if

        // Return this thing...
        return passwordMgmtCfg;
    } // End getPwMgmtValues


    // Deletes the saved password management file.
    public void deletePwMgmtFile() {
        // After this, getPwMgmtValues returns null, and the next saveChanges takes the password
        // values from the XML.
        deleteAdminFile("device-pw_mgmt.cfg");
    } // End deletePwMgmtFile

} // End AdminPolicyManager
