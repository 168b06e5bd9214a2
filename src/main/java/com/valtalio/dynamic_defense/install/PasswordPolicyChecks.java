/*
 * Checks the device lock screen against the policy's lock-screen setting through
 * DevicePolicyManager, and forwards two Knox calls to KnoxHelper. Both password checks load the
 * policy with PolicyXmlHandler and return false if it fails to load. They set the admin's required
 * password quality and then ask whether the current password meets it. So each call leaves a
 * quality requirement in force as a side effect.
 */
package com.valtalio.dynamic_defense.install;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.KnoxHelper;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.receivers.AdminReceiver;

public class PasswordPolicyChecks
{
  private static final String LOG_TAG = PasswordPolicyChecks.class.getSimpleName();
  
  public static boolean checkSecurityPolicy(Context context)
  {
    return KnoxHelper.checkSecurityPolicy(context);
  }
  
  public static void enableStorageEncryption(Context context)
  {
    KnoxHelper.enableStorageEncryption(context);
  }
  
  public static boolean checkPassword(Context context)
  {
    PolicyXmlHandler policy = null;
    try
    {
      policy = new PolicyXmlHandler(context);
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG, "checkPassword: " + e);
      return false;
    }
    String requiredQuality = policy.getLockScreen();
    // No lock-screen entry in the policy means there is no requirement, so the password counts as
    // sufficient.
    if (requiredQuality == null) {
      return true;
    }
    DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService("device_policy");
    // The rules are set for the AdminReceiver component, which DevicePolicyManager requires to be
    // an active device admin for these calls.
    ComponentName cn = new ComponentName(context, AdminReceiver.class);
    // Any value other than "pin" demands alphanumeric.
    if (requiredQuality.equals("pin")) {
      dpm.setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
    } else {
      dpm.setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
    }
    return dpm.isActivePasswordSufficient();
  }
  
  public static boolean checkPasswordDowngradeable(Context context)
  {
    PolicyXmlHandler policy = null;
    try
    {
      policy = new PolicyXmlHandler(context);
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG, "checkPasswordDowngradeable: " + e);
      return false;
    }
    String requiredQuality = policy.getLockScreen();
    // Without a lock-screen entry there is nothing to downgrade.
    if (requiredQuality == null) {
      return false;
    }
    DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService("device_policy");
    ComponentName cn = new ComponentName(context, AdminReceiver.class);
    if (requiredQuality.equals("pin"))
    {
      // This probes with the stricter alphanumeric quality: a current password that passes it is
      // stronger than the numeric level the pin policy asks for.
      dpm.setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
      if (dpm.isActivePasswordSufficient())
      {
        Log.d(LOG_TAG, "Password is alphanumeric and can be numeric");
        dpm.setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        return true;
      }
      // In both branches the quality ends at numeric, the level that matches the pin policy.
      dpm.setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
    }
    return false;
  }
}
