/*
 * Runs the device's periodic local attestation and keeps its pass/fail flags in the default shared
 * preferences. startScheduling prepares either a JobScheduler job (API 21–22) or an AlarmManager
 * broadcast, then fires one run at once through AttestationTimerReceiver. Each run goes through
 * performAttestation, which calls runLocalAttestation under the shared semaphore and then
 * reschedules for 60 seconds later. A run marks the local state healthy, then checks root, policy
 * signature, device settings, container apps and firewall, USB tethering and debugging, and
 * records a pass or fail verdict in the audit history. The static setters and readers let other
 * code read and reset the flags, and stopScheduling must follow startScheduling.
 */
package com.valtalio.dynamic_defense.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.valtalio.dynamic_defense.install.ApkInstaller;
import com.valtalio.dynamic_defense.license.RemoteLogger;
import com.valtalio.dynamic_defense.policies.PolicyEntry;
import com.valtalio.dynamic_defense.policies.PolicyLabels;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.policies.PolicySecurity;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.monitor.ProcessChecker;
import com.valtalio.dynamic_defense.security.policy.Blacklist;
import com.valtalio.dynamic_defense.security.policy.PackageScanner;
import com.valtalio.dynamic_defense.security.policy.Whitelist;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.EddJobScheduler;
import com.valtalio.dynamic_defense.util.MessageType;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The Local Attestation Monitor runs the security checks of this device on a timer.
 * Each run happens on its own thread, started by the AttestationTimerReceiver.
 * <p>
 * The health states kept in the shared preferences are:
 * <p>
 * &emsp;<i>Local State</i> - set to healthy at the start of every run.
 * <p>
 * &emsp;<i>Fault State</i> - reset together with the security state.
 * <p>
 * &emsp;<i>Security State</i> - set to unhealthy whenever the local or fault state fails.
 */

public class LocalAttestationMonitor {
    private final String TAG = LocalAttestationMonitor.class.getSimpleName();

    // Application environment to monitor
    private static MonitorService monitorService;

    // The computed state of this environment
    private PolicyXmlHandler policyHandler = null;

    /**
     * Supplied by the caller, so runs of this monitor wait on any other holder of the same
     * semaphore; each exit path of runLocalAttestation that acquired it releases it.
     */
    private Semaphore attestationLock;

    // Timer initialization fields
    private AttestationTimerReceiver timerReceiver;
    /**
     * Only one timer group is filled by startScheduling, chosen by SDK level; the other stays null
     * and is still passed to AppGlobals.scheduleAlarm.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private JobScheduler jobScheduler;
    private JobInfo jobInfo;

    /**
     * Creates the LocalAttestationMonitor on this environment of the given monitor service.
     *
     * @param serviceToMonitor monitor to use in the background
     */
    public LocalAttestationMonitor(MonitorService serviceToMonitor, Semaphore lock) {
        // monitorService is static, so constructing another monitor replaces the service used by
        // every instance and by the static recordAttestationResult.
        monitorService = serviceToMonitor;
        attestationLock = lock;

        // Turn off Package Scanner protection
        PackageScanner.setProtection(monitorService.getApplicationContext(), false);

        // Initialize the Root Checker
        RootChecker.initialize(serviceToMonitor);

        // The timer is set up later in startScheduling
        timerReceiver = null;
        alarmManager = null;
        alarmIntent = null;
        policyHandler = null;
        jobScheduler = null;
        jobInfo = null;
    }

    /**
     * Stores the local flag and, on false, also clears the overall security flag and broadcasts
     * AppGlobals.statusUpdateAction; a true value never sets the security flag back, which only
     * resetHealthStatus does.
     */
    public static void setLocalHealthStatus(Context context, boolean status) {
        // writes status of local to shared preferences under key:
        //      StateMonitor.LocalHealthStatus
        // if local status is not healthy (ie returned false), then security manager is unhealthy

        // false means failure, true means pass
        // if true, could still mean unhealthy due to another state

        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferenceManager.edit();
        // This first apply commits the local flag alone; the same editor is applied again below to
        // commit the security flag added after it.
        editor.putBoolean("StateMonitor.LocalHealthStatus", status).apply();

        if(!status) {
            // if no longer healthy, sends a broadcast and updates health status
            editor.putBoolean("SecurityManager.HealthStatus", false);
            // send broadcast
            Intent i = new Intent(AppGlobals.statusUpdateAction);
            context.sendBroadcast(i);
        }
        editor.apply();
    }

    /**
     * A missing key reads as true, so a device that was never evaluated counts as healthy.
     */
    public static boolean isSecurityHealthy(Context context) {
        // reads security health status under key: SecurityManager.HealthStatus

        // false means failure, true means pass

        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean status = preferenceManager.getBoolean("SecurityManager.HealthStatus", true);
        return status;
    }

    /**
     * Same pattern as setLocalHealthStatus for the fault flag: false also clears the security flag
     * and broadcasts, true writes only the fault flag.
     */
    public static void setFaultHealthStatus(Context context, boolean status) {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = preferenceManager.edit();
        editor.putBoolean("StateMonitor.FaultHealthStatus", status).apply();

        if(!status) {// if no longer healthy
            editor.putBoolean("SecurityManager.HealthStatus", false);
            // send broadcast
            Intent i = new Intent(AppGlobals.statusUpdateAction);
            context.sendBroadcast(i);
        }
        editor.apply();
    }

    /**
     * Combines only the local and fault flags and ignores the stored security flag; both default
     * to true, so missing keys count as passed. recordAttestationResult uses this for its verdict.
     */
    public static boolean isLocalAndFaultHealthy(Context context) {
        SharedPreferences preferenceManager =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean local = preferenceManager.getBoolean("StateMonitor.LocalHealthStatus", true);
        boolean fault = preferenceManager.getBoolean("StateMonitor.FaultHealthStatus", true);

        return local && fault;
    }

    /**
     * Clears the fault and security flags, then the root and throttle state; the local flag is
     * left alone because every run sets it to true at its start. setFaultHealthStatus(true) sends
     * no broadcast, but setSecurityHealthStatus always does, so listeners are told once.
     */
    public static void resetHealthStatus (Context context) {
        setFaultHealthStatus(context, true);
        setSecurityHealthStatus(context, true);
        RootChecker.clearFlags();
        MonitorService.clearThrottle();
    }

    /**
     * Unlike the other setters this writes any value and always broadcasts; it is the only path
     * that can turn the security flag back to true.
     */
    private static void setSecurityHealthStatus(Context context, boolean status) {
        SharedPreferences prefer =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = prefer.edit();
        editor.putBoolean("SecurityManager.HealthStatus", status);
        editor.apply();
        // send broadcast
        Intent i = new Intent(AppGlobals.statusUpdateAction);
        context.sendBroadcast(i);
    }

    /**
     * One attestation pass. It blocks on the shared semaphore, so overlapping timer or job firings
     * run one after another instead of in parallel. The local flag is set healthy first so a
     * failure stored by an earlier pass does not carry into this one; the fault and security flags
     * carry over until resetHealthStatus.
     */
    private void runLocalAttestation(){
        // Retrieve the top-level context
        Context topContext = monitorService.getApplicationContext();

        RemoteLogger remoteLog = new RemoteLogger(topContext);

        // acquire semaphore
        boolean acquired = false;
        // acquired guards the catch block, so no permit is released when acquire itself was
        // interrupted.
        try {
            attestationLock.acquire();
            acquired = true;
            setLocalHealthStatus(topContext, true);

            // Queued and full logs are offered for sending on every pass, before any check runs.
            remoteLog.sendQueueIfDue();
            remoteLog.sendFullLogsIfDue();

            // Check for root
            RootChecker.checkRoot(monitorService);

            // Verify signature - if it fails, stop this run
            if (!PolicySecurity.verifyPolicySignature(topContext)) {
                // A failed signature ends the pass before the policy is loaded and before
                // recordAttestationResult, so no history entry is written for it.
                Log.e(TAG, "Could not verify signature, stopping the monitors.");
                attestationLock.release();
                return;
            }

            // On home-provisioned devices, unknown-source installs enabled (value 1) raise root
            // caution; ADB is only read when that setting is off, so at most one caution report is
            // made here per pass.
            if(AppGlobals.isHomeProvision(topContext)) {
                // Check functionality of unknown sources installation
                int unknownEnabled = Settings.Secure.getInt(topContext.getContentResolver(),
                        Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
                if (unknownEnabled == 1) {
                    RootChecker.setRootCaution(true);
                    monitorService.reportWithFlag("Root Caution", null, true);
                } else {
                    // check adb
                    int adbEnabled = Settings.Global.getInt(topContext.getContentResolver(),
                            Settings.Global.ADB_ENABLED, 0);
                    if (adbEnabled == 1) {
                        RootChecker.setRootCaution(true);
                        monitorService.reportWithFlag("Root Caution", null, true);
                    }
                }
            }

            try{
                // Kept in a field because checkAppStates reads it without a null check; it must be
                // assigned before performChecks runs.
                policyHandler = new PolicyXmlHandler(topContext);
            }
            catch (Exception e){
                // skip to unlocking thread since policy cannot exist
                attestationLock.release();
                // The pass ends here without a history entry.
                return;
            }

            // Go through the steps to check the environment
            performChecks(topContext);

            // The verdict is written only after all checks, so faults reported during
            // performChecks are reflected in it.
            recordAttestationResult(topContext);

            attestationLock.release();
        } catch (Exception e) {
            // Any runtime failure lands here, skipping recordAttestationResult and the remaining
            // checks of this pass.
            Log.e(TAG, "Error running local attestation: "+e.getMessage());
            if (acquired)
                attestationLock.release();
        }
    }

    /**
     * Appends a line such as "<timestamp> - Passed" to the audit history. The pattern gives
     * weekday, day, month, year, 24-hour time and zone offset in the default locale and time zone.
     * The verdict comes from the local and fault flags only, then a status broadcast goes out
     * through the service.
     */
    private static void recordAttestationResult(Context topContext) {
        String timeStamp = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z").format(new Date());
        String status;
        if(isLocalAndFaultHealthy(topContext)) {
            status = timeStamp + " - Passed";
        }
        else {
            status = timeStamp + " - Failed";
        }
        AuditLogManager.getInstance(topContext).addToHistory(status);

        Intent i = new Intent(AppGlobals.statusUpdateAction);
        monitorService.sendBroadcast(i);
    }

    /**
     * Runs only while the container is locked (see performChecks). Feature states are checked
     * first, then every installed app name from ApkInstaller is tested against both lists
     * independently: an app that is blacklisted and also violates the whitelist is reported twice
     * and uninstall is requested twice.
     */
    private void checkContainerViolations() throws InterruptedException {
        Context topContext = monitorService.getApplicationContext();

        // Enforce the "container features" from the XML file.
        checkAppStates();

        // check for container violations
        // get list of installed apks from ApkInstaller to check for blacklists and whitelists
        List<String> apkList =
                ApkInstaller.listInstalledApkNames(topContext, true);
        for (String apkName : apkList) {
            // if one whitelist violation and one blacklist violation, will report both violations

            // check whitelisting of apk
            if (Whitelist.isWhitelistEnabled(topContext, true) &&
                    Whitelist.isWhitelistViolation(topContext, apkName, true)) {
                monitorService.reportContainerFault("Container Whitelist Violation", apkName, true);
                ApkInstaller.uninstallApp(topContext, apkName, true);

            }

            // check blacklisting of apk
            if (Blacklist.isBlacklistEnabled(topContext, true) &&
                    Blacklist.isBlacklisted(topContext, apkName, true)) {
                monitorService.reportContainerFault("Container Blacklist Violation", apkName, true);
                ApkInstaller.uninstallApp(topContext, apkName, true);
            }
        }

        // lock container protection
        PackageScanner.setProtection(topContext, true);

        // getFirewallState returns null when there is nothing to report; any non-null string
        // becomes the fault's details.
        String faultDetails;
        // report a firewall violation if the firewall state has details
        if ((faultDetails = FirewallRules.getFirewallState(topContext)) != null) {
            monitorService.reportContainerFault
                    ("Container Firewall Violation", faultDetails, true);
        }
    }

    /**
     * Container checks need both a container and a locked state, while the package scan and USB
     * checks run on every pass. An InterruptedException from the container checks is logged and
     * skips the scan and USB checks; other exceptions propagate to runLocalAttestation.
     */
    private void performChecks(Context topContext) {
        // Verify state of the container policy, if the container is available
        try {
            if (ContainerUtils.hasKnoxContainer()) {

                // Check the policy enforcement state
                if (ContainerUtils.isLocked(topContext)) {
                    // Checks the container features to match container features from policy
                    //   as well as the Firewall and Blacklist/Whitelist policies
                    checkContainerViolations();

                } else {
                    Log.v(TAG, "Container not locked yet");
                }
            }

            PackageScanner.startInstalledApps(monitorService.getApplicationContext());

            // Check for USB tethering
            checkUsbConnections();

        } catch (InterruptedException e) {
            // Report exception
            Log.e(TAG, "Exception in timer thread: " + e);
        }
    }

    /**
     * Each interface whose display name contains "rndis" and is up is reported separately, so two
     * matching interfaces produce two reports. A SocketException only skips the tethering check;
     * the debugging check below still runs.
     */
    private void checkUsbConnections() {
        // Checks for USB tethering
        try {
            List<NetworkInterface> interfaces =
                    Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intrface : interfaces) {
                if (intrface.getDisplayName().contains("rndis") && intrface.isUp()) {
                    monitorService.reportWithFlag("USB Tethering Connected", null, true);
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "isUSBTetherActive: " + e);
        }

        // Checks for USB Debugging
        if (ProcessChecker.isProcessRunning("/sbin/adbd")) {
            // Debugging is detected by the adbd process running, independent of the ADB setting
            // read in runLocalAttestation.
            monitorService.reportWithFlag("USB Debugging Enabled", null,true);
        }
    }

    /**
     * Checks the policy to enable and disable apps in the XML file and runs through them,
     *      based on that XML policy
     */
    private void checkAppStates() {
        // policyHandler is only assigned in runLocalAttestation, so this must run after that
        // assignment in the same pass.
        List<PolicyEntry> features = policyHandler.getContainerFeatures();
        for (PolicyEntry feature : features) {
            // The policy name is mapped to its enabled label, which serves for both lookups and as
            // the reported fault name.
            String name = PolicyLabels.getEnabledLabel(feature.getPolicyName());
            Context topContext = monitorService.getApplicationContext();

            boolean hasPolicyState = PolicyManager.isPolicyEnabledByName(topContext, name, true);
            // A fault is reported only when the policy state by name is true but
            // isPolicyEnabledByName returns false; every other combination is silent.
            if (PolicyManager.getPolicyStateByName(topContext, name, true)) {
                if (!hasPolicyState) {
                    monitorService.reportContainerFault(name, null, true);
                }
            }
        }

    }

    /**
     * Performs local attestation immediately, without waiting for the timer.
     */
    public void performAttestation() {
        // Runs synchronously on whichever thread calls it, so the reschedule with a 60000 ms delay
        // happens only after the pass, including any wait on the semaphore, has finished.
        runLocalAttestation();

        // And reschedule the alarm for the next interval
        AppGlobals.scheduleAlarm
                (alarmManager, alarmIntent, jobScheduler, jobInfo, 60000);
    }

    /** Starts scheduling the timer to perform attestation on an interval.
     *  The first check is performed immediately.
     */
    public void startScheduling() {
        // API 21 and 22 use JobScheduler; lower and newer levels use an AlarmManager broadcast to
        // the registered receiver. Only the timer objects are prepared here; the first real
        // scheduling happens in performAttestation after the immediate run triggered at the end of
        // this method, where onReceive is called directly with a null intent.
        Context topContext = monitorService.getApplicationContext();

        // Create the receiver that will perform local attestation at each timeout
        timerReceiver = new AttestationTimerReceiver(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Ensure that it is only triggered once
            if(jobScheduler != null){
                // A second call returns here, so the job is built once and no extra immediate run
                // is started.
                return;
            }

            // "jobscheduler" is the value of Context.JOB_SCHEDULER_SERVICE.
            jobScheduler =
                    (JobScheduler) topContext.getSystemService("jobscheduler");

            // set our job scheduler in eddjobscheduler to call performAttestation here later
            EddJobScheduler.localAttestor = this;

            // The LOCAL_ATTESTATION ordinal serves as the TYPE extra and as the job id, which
            // stopScheduling uses to cancel.
            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt("TYPE",
                    MessageType.LOCAL_ATTESTATION.ordinal());

            // A 60000 ms minimum latency with a 61000 ms override deadline makes the job run
            // between 60 and 61 seconds after scheduling, with no charging, network or idle
            // requirement, and it is not kept across reboots.
            jobInfo = new JobInfo.Builder(
                    MessageType.LOCAL_ATTESTATION.ordinal(), new ComponentName(topContext,
                    EddJobScheduler.class))
                    .setMinimumLatency(60000L)
                    .setOverrideDeadline(61000L)
                    .setRequiresCharging(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setRequiresDeviceIdle(false)
                    .setPersisted(false)
                    .setExtras(bundle)
                    .build();
        } else {
            // Register the end-of-timer events
            IntentFilter filter = new IntentFilter("LOCAL_ATTEST_TIMER_EVENT");
            // Registered at runtime, so the receiver is tied to this context and stopScheduling
            // must unregister it.
            topContext.registerReceiver(timerReceiver, filter);

            // AlarmManager provides access to the system alarm services.
            alarmManager =
                    (AlarmManager) topContext.getSystemService(Context.ALARM_SERVICE);

            // Create intent to be broadcast at timeout
            Intent intent = new Intent("LOCAL_ATTEST_TIMER_EVENT");
            // Request code is the LOCAL_ATTESTATION ordinal with flags 0; the action matches the
            // filter above, so the alarm reaches timerReceiver.
            alarmIntent = PendingIntent.getBroadcast(topContext,
                    MessageType.LOCAL_ATTESTATION.ordinal(), intent, 0);
        }

        // Kick off a first attestation
        timerReceiver.onReceive(topContext, null);
    }

    /** Cancels the scheduled job or alarm. */
    public void stopScheduling() {
        // Must follow startScheduling on the same SDK level, since it uses the fields that call
        // filled, which are null otherwise.
        Context topContext = monitorService.getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Cancels by the same id the job was built with.
            jobScheduler.cancel(MessageType.LOCAL_ATTESTATION.ordinal());
        }
        else {
            // Remove the alarm and turn off the PendingIntent
            topContext.unregisterReceiver(timerReceiver);
            // Uses the PendingIntent created in startScheduling, matched by its request code and
            // action.
            alarmManager.cancel(alarmIntent);
        }
    }
}
