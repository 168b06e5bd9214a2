/*
 * Static pass-throughs from the install package to DeviceAdminHelper, each forwarding its
 * arguments unchanged and returning the helper's result.
 */
package com.valtalio.dynamic_defense.install;

import android.app.Activity;
import android.content.Context;

import com.valtalio.dynamic_defense.devicepolicy.DeviceAdminHelper;

public class DeviceAdminFacade
{
  public static void showAdminPrompt(Activity activity, Context context)
  {
    DeviceAdminHelper.showAdminPrompt(activity, context);
  }
  
  public static void setAdminRemovable(Context context, boolean removable)
  {
    DeviceAdminHelper.setAdminRemovable(context, removable);
  }
  
  public static boolean isAdminActive(Context context)
  {
    return DeviceAdminHelper.isAdminActive(context);
  }
  
  public static void removeAdmin(Context context)
  {
    DeviceAdminHelper.removeAdmin(context);
  }
  
  /**
   * The result comes from DeviceAdminHelper.isKnoxPolicyActive, called with the same flag.
   */
  public static boolean setWifiRestricted(Context context, boolean restrictWifi)
  {
    return DeviceAdminHelper.isKnoxPolicyActive(context, restrictWifi);
  }
  
  /**
   * Forwards to DeviceAdminHelper.checkLicenses.
   */
  public static void resetPolicy(Context context)
  {
    DeviceAdminHelper.checkLicenses(context);
  }
  
  /**
   * Returns what DeviceAdminHelper.isContainerActivated reports.
   */
  public static boolean hasPolicy(Context context)
  {
    return DeviceAdminHelper.isContainerActivated(context);
  }
}
