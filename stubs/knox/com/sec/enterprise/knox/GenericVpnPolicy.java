// Stand-in for the Samsung Knox framework: SSL VPN profiles run by a vendor's VPN client.
package com.sec.enterprise.knox;

import com.sec.enterprise.knox.container.KnoxContainerManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance per vendor client and container. Profiles are kept by the profileName in their
 * JSON; status codes are 0 for OK and -1 for an unknown profile or container.
 */
public class GenericVpnPolicy {
    private final Map<String, String> profiles = new HashMap<>();
    private final Map<String, List<String>> profilePackages = new HashMap<>();

    GenericVpnPolicy() {
    }

    public int createVpnProfile(String profileJson) {
        try {
            String name = new JSONObject(profileJson).getJSONObject("KNOX_VPN_PARAMETERS")
                    .getJSONObject("profile_attribute").getString("profileName");
            profiles.put(name, profileJson);
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }

    /**
     * The profile's JSON, or null when there is no such profile.
     */
    public String getVpnProfile(String profileName) {
        return profiles.get(profileName);
    }

    /**
     * enable is ignored and nothing connects here; Knox starts or stops the profile's VPN
     * connection.
     */
    public int activateVpnProfile(String profileName, boolean enable) {
        return profiles.containsKey(profileName) ? 0 : -1;
    }

    public int removeVpnProfile(String profileName) {
        profilePackages.remove(profileName);
        return profiles.remove(profileName) != null ? 0 : -1;
    }

    /**
     * Neither the PKCS#12 data nor the password is kept here; Knox installs the certificate for
     * the profile.
     */
    public boolean setUserCertificate(String profileName, byte[] pkcs12, String password) {
        return profiles.containsKey(profileName) && pkcs12 != null;
    }

    /**
     * mode is ignored here, where Knox records it for the profile.
     */
    public int setVpnModeOfOperation(String profileName, int mode) {
        return profiles.containsKey(profileName) ? 0 : -1;
    }

    public int addAllContainerPackagesToVpn(int containerId, String profileName) {
        KnoxContainerManager container = EnterpriseKnoxManager.getInstance().getKnoxContainerManager(null, containerId);
        if (container == null) {
            return -1;
        }
        return addContainerPackagesToVpn(containerId,
                container.getApplicationPolicy().getInstalledApplicationsIDList(), profileName);
    }

    public int addContainerPackagesToVpn(int containerId, String[] packageNames, String profileName) {
        if (!profiles.containsKey(profileName)) {
            return -1;
        }
        profilePackages.putIfAbsent(profileName, new ArrayList<String>());
        profilePackages.get(profileName).addAll(Arrays.asList(packageNames));
        return 0;
    }

    /**
     * Null for an unknown profile.
     */
    public String[] getAllContainerPackagesInVpnProfile(int containerId, String profileName) {
        if (!profiles.containsKey(profileName)) {
            return null;
        }
        List<String> packages = profilePackages.get(profileName);
        return packages == null ? new String[0] : packages.toArray(new String[0]);
    }
}
