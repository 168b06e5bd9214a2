// Stand-in for the Samsung Knox framework: the Wi-Fi SSID whitelist and its restriction switch.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the whitelisted SSIDs and the restriction switch, and reads them back.
 */
public class WifiPolicy {
    private final List<String> whiteList = new ArrayList<>();
    private boolean restrictionActive;

    /**
     * defaultBlackList is ignored here; in Knox, true also blacklists every SSID that is not on
     * the whitelist.
     */
    public boolean addWifiSsidsToWhiteList(List<String> ssids, boolean defaultBlackList) {
        whiteList.addAll(ssids);
        return true;
    }

    /**
     * Stand-in glue: the SSIDs as plain strings (the real call returns WifiControlInfo entries).
     */
    public List<String> getWifiSsidsFromWhiteLists() {
        return new ArrayList<>(whiteList);
    }

    public boolean activateWifiSsidRestriction(boolean activate) {
        restrictionActive = activate;
        return true;
    }

    public boolean isWifiSsidRestrictionActive() {
        return restrictionActive;
    }
}
