/*
 * Provisions the device from the parsed policy file and returns a status string, where
 * "Provision-Success" means success and any other text names the first failure. provision checks
 * the container license and, for remote provisioning, the connected access point and the heartbeat
 * value before it runs the device path; provisionLocal and provisionRemotely skip those checks and
 * turn on container handling. The device path can download changed certificates and apps first,
 * then applies the policy and reports SUCCESS or FAIL to the web portal. Applying the policy
 * switches the app lists and firewall on, saves settings to shared preferences, then pushes
 * wallpaper, Wi-Fi, admin and VPN settings in that order.
 */
package com.valtalio.dynamic_defense.install;

import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.R;
import com.valtalio.dynamic_defense.admin.PasswordVault;
import com.valtalio.dynamic_defense.policies.PolicyManager;
import com.valtalio.dynamic_defense.devicepolicy.VpnProfileManager;
import com.valtalio.dynamic_defense.devicepolicy.WifiPolicyManager;
import com.valtalio.dynamic_defense.license.LicenseClient;
import com.valtalio.dynamic_defense.license.ServerClient;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.receivers.AdminReceiver;
import com.valtalio.dynamic_defense.security.ActionDispatcher;
import com.valtalio.dynamic_defense.security.FirewallRules;
import com.valtalio.dynamic_defense.security.policy.Blacklist;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.valtalio.dynamic_defense.security.policy.Whitelist;
import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.InstalledFileStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Provisioner
{
  private static final String LOG_TAG = Provisioner.class.getSimpleName();
  /**
   * These are the values stored under the isProvisioned preference; a missing key reads as
   * UNPROVISIONED.
   */
  public static final Integer PROVISIONED = Integer.valueOf(1);
  public static final Integer UNPROVISIONED = Integer.valueOf(0);
  
  /**
   * Each later check runs only while status is still null, so the status holds the first failure
   * found, or the result of provisionDevice or provisionPolicy.
   */
  public static String provision(Context context)
  {
    PolicyXmlHandler policy = null;
    String status = "Invalid Policy";
    try
    {
      policy = new PolicyXmlHandler(context);
      // Clearing status marks the policy as loaded; a parse failure keeps the default message and
      // skips every later step.
      status = null;
    }
    catch (Exception e)
    {
      // status stays "Invalid Policy"
    }
    // Home provisioning skips the license check, and the null test on status comes before policy
    // is read, so a failed parse never dereferences it.
    if ((!AppGlobals.isHomeProvision(context)) && (status == null) && (!AppGlobals.isLicenseValid(policy.getKnoxContainer(), policy.isContainerEnabled()))) {
      status = "Policy does not contain a valid knox container license.";
    }
    if (status == null) {
      if (AppGlobals.isRemoteProvision(context))
      {
        PolicyList apList = policy.getWifiRestRules();
        WifiManager wm = (WifiManager)context.getSystemService("wifi");
        // The access-point check runs only when the policy's Wi-Fi list is enabled and Wi-Fi is
        // on; having no connection info or an empty SSID lets provisioning go on.
        if ((apList.isEnabled()) && (wm.isWifiEnabled()))
        {
          WifiInfo info = wm.getConnectionInfo();
          if ((info != null) && (info.getSSID().length() != 0))
          {
            String ssid = info.getSSID().trim();
            // WifiInfo wraps UTF-8 SSIDs in double quotes, so "lab" becomes lab before the list
            // lookup; the last character is taken to be the closing quote.
            if (ssid.charAt(0) == '"') {
              ssid = ssid.substring(1, ssid.length() - 1);
            }
            if (!apList.getEntries().contains(ssid)) {
              return "Cannot apply policy on invalid access point.";
            }
          }
        }
        else
        {
          // This is also logged when the list is enabled but Wi-Fi is off.
          Log.d(LOG_TAG, "Wifi Restrictions disabled.");
        }
        // A negative heartbeat interval is rejected, and zero is accepted.
        if (policy.getHeartbeatInterval() < 0) {
          status = "Invalid heartbeat timer in policy";
        } else {
          // Passing false means nothing is downloaded, and the VPN step only records whether the
          // container needs a VPN.
          status = provisionDevice(context, policy, false);
        }
      }
      else
      {
        // Non-remote provisioning applies the policy without contacting the portal.
        status = provisionPolicy(context, policy, false);
      }
    }
    return status;
  }
  
  /**
   * Downloads only the policy files that InstalledFileStore reports as changed, then syncs and
   * installs them; it returns Provision-Success or an error message.
   */
  private static String downloadAndInstall(Context context, PolicyXmlHandler policy)
  {
    String status = null;
    
    String[] policyCerts = policy.getCertRules().toArray();
    String[] policyApps = policy.getAppRules().toArray();
    String[] policyAppsContainer = policy.getContainerAppRules().toArray();
    
    List<String> fileList = new ArrayList();
    List<String> appList = new ArrayList();
    List<String> appListContainer = new ArrayList();
    for (String file : policyCerts) {
      if (InstalledFileStore.isFileChanged(context, file, "certs/", false)) {
        fileList.add(file);
      }
    }
    for (String file : policyApps) {
      if (InstalledFileStore.isFileChanged(context, file, "applications/", false)) {
        appList.add(file);
      }
    }
    if (policy.isContainerEnabled()) {
      for (String file : policyAppsContainer) {
        if (InstalledFileStore.isFileChanged(context, file, "applications/", true)) {
          appListContainer.add(file);
        }
      }
    }
    // An app that changed for both device and container is removed from the container list so it
    // is downloaded once: device [a, b] and container [b, c] leave container [c].
    Iterator<String> containerIterator = appListContainer.iterator();
    while (containerIterator.hasNext()) {
      String container = containerIterator.next();
      if (appList.contains(container))
      {
        Log.d(LOG_TAG, "already downloading under device: " + container);
        containerIterator.remove();
      }
    }
    // When the container is disabled, null rather than an empty array is passed for container
    // apps.
    String[] appListArrayContainer = null;
    if (policy.isContainerEnabled()) {
      appListArrayContainer = appListContainer.toArray(new String[appListContainer.size()]);
    }
    ServerClient server = new ServerClient(context);
    // Any server reply other than SUCCESS, compared without regard to case, stops the process
    // before anything is installed.
    if (!server.downloadFiles(fileList.toArray(new String[fileList.size()]), appList.toArray(new String[appList.size()]), appListArrayContainer).equalsIgnoreCase("SUCCESS"))
    {
      status = "Error downloading files specified in policy";
    }
    else
    {
      // The sync gets the full policy list, while installCertFiles gets only the files that were
      // downloaded.
      CertInstaller.syncCerts(context, policyCerts);
      CertInstaller.installCertFiles(context, fileList);
      try
      {
        ApkInstaller.syncApks(context, policyApps, false);
        if (policy.isContainerEnabled()) {
          ApkInstaller.syncApks(context, policyAppsContainer, true);
        } else {
          // Without a container, ApkInstaller.markAppsDone is called with true in place of the
          // container sync.
          ApkInstaller.markAppsDone(context, true);
        }
        status = "Provision-Success";
      }
      catch (NullPointerException e)
      {
        Log.e(LOG_TAG, "setupConfigs: " + e);
        status = "Error installing applications from portal";
      }
    }
    return status;
  }
  
  /**
   * Only the container variant downloads first; a download failure returns before the policy is
   * applied or the portal is told anything.
   */
  private static String provisionDevice(Context context, PolicyXmlHandler policy, boolean provisionContainer)
  {
    String status = null;
    
    LicenseClient license = new LicenseClient(context);
    
    if (provisionContainer)
    {
      status = downloadAndInstall(context, policy);
      if (!status.equals("Provision-Success")) {
        return status;
      }
    }
    status = provisionPolicy(context, policy, provisionContainer);
    // The portal receives only SUCCESS or FAIL; if that report fails, its message replaces the
    // status even after a successful provision.
    if (!license.sendStatus((status.equals("Provision-Success")) ? "SUCCESS" : "FAIL")) {
      status = "Failed sending status to web portal";
    }
    return status;
  }
  
  /**
   * Shared by provisionLocal and provisionRemotely; unlike provision it runs no license,
   * access-point or heartbeat checks and always turns container handling on.
   */
  private static String provisionWith(Context context, boolean remote)
  {
    String status = "Invalid Policy";
    
    PolicyXmlHandler policy = null;
    try
    {
      policy = new PolicyXmlHandler(context);
    }
    catch (Exception e)
    {
      return status;
    }
    if (remote) {
      status = provisionDevice(context, policy, true);
    } else {
      status = provisionPolicy(context, policy, true);
    }
    return status;
  }
  
  /**
   * Synchronized on the class together with isProvisioned; apply writes to disk asynchronously but
   * updates the in-memory preferences at once.
   */
  public static synchronized void setProvisionedState(Context context, int id)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putInt("isProvisioned", id).apply();
  }
  
  /**
   * Blocks the calling thread, for 30 seconds after it enables an SSID whitelist or 500 ms
   * otherwise, so it must not run on the main thread; only the toast goes to the main looper.
   */
  private static void applyWifiRestrictions(PolicyXmlHandler policy, Context context)
  {
    PolicyList apList = policy.getWifiRestRules();
    // The restriction flag is set from the policy on every call, so a disabled list turns the
    // restriction off.
    WifiPolicyManager.setWifiSsidRestriction(context, apList.isEnabled());
    if (apList.isEnabled())
    {
      WifiPolicyManager.addWifiSsidWhitelist(context, apList.getEntries());
      Handler toast = new Handler(Looper.getMainLooper());
      toast.post(new WifiRestrictionToast(context));
      try
      {
        Thread.sleep(30000L);
      }
      catch (Exception e)
      {
        Log.e(LOG_TAG, e.getMessage());
      }
    }
    else
    {
      try
      {
        Thread.sleep(500L);
      }
      catch (Exception e)
      {
        Log.e(LOG_TAG, e.getMessage());
      }
    }
  }
  
  public static String provisionLocal(Context context)
  {
    return provisionWith(context, false);
  }
  
  private static String provisionPolicy(Context context, PolicyXmlHandler policy, boolean provisionContainer)
  {
    String status = null;
    // Having both a whitelist and a blacklist enabled is rejected before anything on the device
    // changes.
    if (!AppGlobals.hasPolicyFile(context)) {
      Log.e(LOG_TAG, "Policy not available");
      status = "Policy file not found";
    } else if (Whitelist.isWhitelistEnabled(context, false)) {
      if (Blacklist.isBlacklistEnabled(context, false)) {
        status = "Whitelist and blacklist cannot be used together";
      }
    }
    if (status == null) {
      // Each step runs only if the one before it returned true, and the status names the first one
      // that returned false.
      if (!Blacklist.enableInstalledApps(context, false)) {
        status = "Failure reseting application states";
      } else if (!Blacklist.setDeviceBlacklistEnabled(context)) {
        status = "Failure activating blacklist";
      } else if (!Whitelist.setDeviceWhitelistEnabled(context)) {
        status = "Failure activating whitelist";
      } else if (!FirewallRules.applyDevice(context)) {
        status = "Failure activating firewall";
      } else {
        saveAuditSettings(policy, context);
        saveKnoxSettings(policy, context);
        // Password hashes are stored only when hasSaltAndHash reports that the policy carries
        // them.
        if (policy.hasSaltAndHash())
        {
          PasswordVault passwordVault = new PasswordVault(context);
          passwordVault.storeHashes(policy.getSalt(), policy.getHash());
        }
        PolicyManager.initPolicies(context);
        
        applyWallpaper(context, provisionContainer);
        // This call can block for up to 30 seconds.
        applyWifiRestrictions(policy, context);
        applyAdminPolicy(policy, context);
        
        // The overall result is whatever applyVpnSettings returns, so a VPN failure is the only
        // error that can come after this point.
        status = applyVpnSettings(context, policy, provisionContainer);
      }
    }
    return status;
  }
  
  /**
   * Skipped for container provisioning and when INSTALL_WALLPAPER_KEY is false, with a missing key
   * counting as true; failures are logged and ignored.
   */
  private static void applyWallpaper(Context context, boolean provisionContainer)
  {
    if (!provisionContainer)
    {
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
      if (pref.getBoolean("INSTALL_WALLPAPER_KEY", true)) {
        try
        {
          WallpaperManager.getInstance(context).setStream(context.getResources().openRawResource(R.raw.wallpaper_low));
        }
        catch (IOException e)
        {
          Log.e(LOG_TAG, "applyWallpaper: " + e);
        }
      }
    }
  }
  
  private static void applyAdminPolicy(PolicyXmlHandler policy, Context context)
  {
    String pLife = "Life " + policy.getPassLife();
    String pHist = "Hist " + policy.getPassHistory();
    String pFail = "Fail " + policy.getPassMaxFail();
    String pToutL = "Timeout " + policy.getScreenTimeout();
    
    Log.d(LOG_TAG, "Applying policy: " + pLife + ", " + pHist + ", " + pFail + ", " + pToutL);
    
    DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService("device_policy");
    ComponentName adminReceiver = new ComponentName(context, AdminReceiver.class);
    dpm.setMaximumFailedPasswordsForWipe(adminReceiver, policy.getPassMaxFail());
    // The screen timeout is in minutes and is converted to milliseconds: 5 gives 300000.
    dpm.setMaximumTimeToLock(adminReceiver, policy.getScreenTimeout() * 1000 * 60);
    dpm.setPasswordHistoryLength(adminReceiver, policy.getPassHistory());
    // The password life is in days and is converted to milliseconds in long arithmetic: 90 gives
    // 7776000000.
    dpm.setPasswordExpirationTimeout(adminReceiver, policy.getPassLife() * 86400L * 1000L);
  }
  
  public static String provisionRemotely(Context context)
  {
    if (AppGlobals.isRemoteProvision(context)) {
      return provisionWith(context, true);
    }
    // A device that is not set for remote provisioning gets this message and no provisioning
    // attempt.
    return "not remotely provisioned";
  }
  
  /**
   * Works in two phases: a non-container pass records in container-vpn-required whether the vendor
   * settings enable a VPN, and a container pass reads that flag to build and push the VPN profile.
   * Both paths disable container data through ActionDispatcher first. When neither a container
   * pass nor a container policy applies, the flag is left as it was.
   */
  private static String applyVpnSettings(Context context, PolicyXmlHandler policy, boolean containerAllowed)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    if (containerAllowed) {
      if (prefs.getBoolean("container-vpn-required", false))
      {
        ActionDispatcher.disableContainerData(context);
        if (!new VpnProfileManager(context, policy.getVendorSettings(), policy.getPerContainerAppRules().toArray(), policy.getVendorParams()).updateVpn()) {
          return "Failure configuring VPN";
        }
      }
    } else if (policy.isContainerEnabled()) {
      // The vendor settings must hold an enabled entry, and its value is compared with true
      // without regard to case.
      if (((String)policy.getVendorSettings().get("enabled")).equalsIgnoreCase("true"))
      {
        ActionDispatcher.disableContainerData(context);
        edit.putBoolean("container-vpn-required", true);
      }
      else
      {
        edit.putBoolean("container-vpn-required", false);
      }
    }
    // Only the non-container branch puts anything into this editor; the early VPN failure return
    // has nothing pending.
    edit.apply();
    return "Provision-Success";
  }
  
  /**
   * Writes only when auditing is enabled, so a later policy with auditing off leaves the earlier
   * values in place, including AUDIT_ENABLED true.
   */
  private static void saveAuditSettings(PolicyXmlHandler policy, Context context)
  {
    if (policy.isAuditEnabled())
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor edit = prefs.edit();
      edit.putInt("AUDIT_SIZE", policy.getLogSize());
      edit.putInt("AUDIT_LIMIT", policy.getFileCount());
      edit.putString("AUDOT_BEHAV", policy.getBehavior());
      edit.putBoolean("AUDIT_ENABLED", policy.isAuditEnabled());
      edit.apply();
    }
  }
  
  private static void saveKnoxSettings(PolicyXmlHandler policy, Context context)
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor edit = prefs.edit();
    // Set on every provision to match the policy's container flag.
    edit.putBoolean("knox-container-exists", policy.isContainerEnabled());
    edit.apply();
  }
  
  public static synchronized boolean isProvisioned(Context context)
  {
    // True only when the preference holds 1; a missing key reads as 0.
    return PROVISIONED.intValue() == PreferenceManager.getDefaultSharedPreferences(context).getInt("isProvisioned", UNPROVISIONED.intValue());
  }
}
