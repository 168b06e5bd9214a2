// Stand-in for the Samsung Knox framework: premium (IPSec) VPN profiles of one container.
package com.sec.enterprise.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A profile added for the whole container has no package list of its own; addVpnProfileToApp
 * adds single packages to a profile.
 */
public class ContainerVpnPolicy {
    private final Map<String, List<String>> profilePackages = new HashMap<>();

    public boolean addVpnProfile(String profileName) {
        profilePackages.putIfAbsent(profileName, new ArrayList<String>());
        return true;
    }

    public boolean addVpnProfileToApp(String packageName, String profileName) {
        addVpnProfile(profileName);
        profilePackages.get(profileName).add(packageName);
        return true;
    }

    /**
     * Null for an unknown profile.
     */
    public String[] getAllPackagesForProfile(String profileName) {
        List<String> packages = profilePackages.get(profileName);
        return packages == null ? null : packages.toArray(new String[0]);
    }
}
