// Stand-in for the Samsung Knox framework: the device's policies, kept in memory for the process.
package android.app.enterprise;

import android.content.Context;
import android.util.Log;

/**
 * Hands out the device-wide policies. Their state is static, so every instance reads back what
 * another one set.
 */
public class EnterpriseDeviceManager {
    private static final String TAG = EnterpriseDeviceManager.class.getSimpleName();

    private static final ApplicationPolicy APPLICATIONS = new ApplicationPolicy();
    private static final SecurityPolicy SECURITY = new SecurityPolicy();
    private static final PasswordPolicy PASSWORD = new PasswordPolicy();
    private static final FirewallPolicy FIREWALL = new FirewallPolicy();
    private static final MiscPolicy MISC = new MiscPolicy();
    private static final RestrictionPolicy RESTRICTION = new RestrictionPolicy();
    private static final LocationPolicy LOCATION = new LocationPolicy();
    private static final PhoneRestrictionPolicy PHONE = new PhoneRestrictionPolicy();
    private static final DateTimePolicy DATE_TIME = new DateTimePolicy();
    private static final WifiPolicy WIFI = new WifiPolicy();

    private final Context context;

    public EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    public boolean setAdminRemovable(boolean removable) {
        // Always true and changes nothing; Knox sets whether the admin can be removed.
        return true;
    }

    public void reboot(String reason) {
        // Only logs; Knox reboots the device.
        Log.i(TAG, "reboot: " + reason);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return APPLICATIONS.with(context);
    }

    public SecurityPolicy getSecurityPolicy() {
        return SECURITY;
    }

    public PasswordPolicy getPasswordPolicy() {
        return PASSWORD;
    }

    public FirewallPolicy getFirewallPolicy() {
        return FIREWALL;
    }

    public MiscPolicy getMiscPolicy() {
        return MISC;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return RESTRICTION;
    }

    public LocationPolicy getLocationPolicy() {
        return LOCATION;
    }

    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() {
        return PHONE;
    }

    public DateTimePolicy getDateTimePolicy() {
        return DATE_TIME;
    }

    public WifiPolicy getWifiPolicy() {
        return WIFI;
    }
}
