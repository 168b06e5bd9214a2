// Stand-in for the Samsung Knox framework: the Wi-Fi SSID whitelist and its restriction switch.
package android.app.enterprise;

import java.util.List;

/**
 * Accepts both calls. Nothing in the code reads them back, so nothing is kept.
 */
public class WifiPolicy {
    public boolean addWifiSsidsToWhiteList(List<String> ssids, boolean defaultBlackList) {
        return true;
    }

    public boolean activateWifiSsidRestriction(boolean activate) {
        return true;
    }
}
