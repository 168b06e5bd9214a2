/*
 * Classifies the certificates listed in the policy's cert rules once, before they are installed.
 * It loads the policy, asks CertInstaller for the VPN user and CA certificate names, moves those
 * two files to internal storage, skips duplicate names and collects every other name. Results go
 * to the default shared preferences, and the cert_sorting_done flag makes any later run return at
 * once. A missing certificate file stops the run, marks a provisioning error and posts a toast to
 * the main thread.
 */
package com.valtalio.dynamic_defense.install;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.mvc.views.ProvisionActivity;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.InstalledFileStore;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

final class CertSortTask implements Runnable {
    final Context context;

    CertSortTask(Context context) {
        this.context = context;
    }

    public void run() {
        int totalCerts = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The flag is written only after a full pass, so a run that stopped on a bad policy or a
        // missing file is tried again next time.
        if (prefs.getBoolean("cert_sorting_done", false)) {
            Log.w(CertInstaller.TAG, "Certificate sorting already done");
            return;
        }
        int vpnCertsMoved = 0;
        Set<String> certNames = new HashSet();
        PolicyXmlHandler policyHandler = null;
        try {
            policyHandler = new PolicyXmlHandler(this.context);
        } catch (Exception e) {
            ProvisionActivity.markProvisionError(this.context);
            Log.e(CertInstaller.TAG, "Error reading from Policy.xml");
            e.printStackTrace();
            return;
        }
        String[] vpnCertNames = CertInstaller.getVpnCertNames(prefs, policyHandler);
        String vpnUserCert = vpnCertNames[0];
        String vpnCaCert = vpnCertNames[1];
        Log.d(CertInstaller.TAG, "User cert: " + vpnUserCert + "\tCA cert: " + vpnCaCert);
        PolicyList certNameList = new PolicyList();
        List<String> certPolicy = (List<String>) policyHandler.getCertRules().getEntries();
        Iterator<String> iterator = certPolicy.iterator();
        while (iterator.hasNext()) {
            String displayName = iterator.next();
            // The lookup under certs/ and all name comparisons use the name returned by
            // InstalledFileStore.stripExtension, not the display name from the policy.
            String certName = InstalledFileStore.stripExtension(displayName);
            certNameList.addEntry(certName);
            File certFile = new File(AppGlobals.valtalioDirectory + "certs/" + certName);
            if (!certFile.exists()) {
                Log.e(CertInstaller.TAG, "Certificate file does not exist: " + certName);
                ProvisionActivity.markProvisionError(this.context);
                // The toast is posted to the main looper so that it shows on the UI thread,
                // whichever thread runs this task.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new MissingCertToast(this,certName));
                return;
            } else if (certName.equalsIgnoreCase(vpnUserCert) || certName.equalsIgnoreCase(vpnCaCert)) {
                AppGlobals.moveToInternal(this.context, certFile);
                vpnCertsMoved++;
                if (!certFile.delete()) {
                    Log.e(CertInstaller.TAG, certName + " not deleted after moved.");
                }
            } else if (certNames.contains(certName)) {
                Log.w(CertInstaller.TAG, "Duplicate certificate: " + certName);
            } else {
                certNames.add(certName);
                totalCerts++;
                // total_certs is stored after each new name, so the saved count reflects progress
                // even if a later entry ends the run.
                prefs.edit().putInt("total_certs", totalCerts).apply();
            }
        }
        Log.d(CertInstaller.TAG, "Performing cleanup");
        // This point is reached only when every listed file exists; the three results are saved in
        // one asynchronous apply.
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("cert_sorting_done", true);
        edit.putInt("vpn_certs_moved", vpnCertsMoved);
        edit.putStringSet("certificate_names", certNames);
        edit.apply();
    }
}
