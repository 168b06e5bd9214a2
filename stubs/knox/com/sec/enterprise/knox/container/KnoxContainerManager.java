// Stand-in for the Samsung Knox framework: Knox containers, each with its own policies.
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.FirewallPolicy;
import android.app.enterprise.LocationPolicy;
import android.app.enterprise.MiscPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.content.Context;

import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Containers live for the process. createContainer makes one at once and returns its id (from
 * 100 up); without an active container licence it throws SecurityException, and for a type never
 * added it answers -1005 (no configuration type). The type "knox-b2b" is there from the start.
 */
public class KnoxContainerManager {
    private static final Map<Integer, KnoxContainerManager> CONTAINERS = new LinkedHashMap<>();
    private static final Map<String, KnoxConfigurationType> TYPES = new HashMap<>();
    private static int nextId = 100;

    static {
        TYPES.put("knox-b2b", new KnoxConfigurationType("knox-b2b"));
    }

    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
    private final FirewallPolicy firewallPolicy = new FirewallPolicy();
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final MiscPolicy miscPolicy = new MiscPolicy();
    private final LocationPolicy locationPolicy = new LocationPolicy();
    private final RCPPolicy rcpPolicy = new RCPPolicy();

    private KnoxContainerManager() {
    }

    public static synchronized KnoxConfigurationType getConfigurationTypeByName(String name) {
        return TYPES.get(name);
    }

    public static synchronized boolean addConfigurationType(Context context, KnoxConfigurationType type) {
        TYPES.put(type.name, type);
        return true;
    }

    /**
     * Here the container exists as soon as this returns; Knox answers with a request id and
     * reports the creation later by broadcast.
     */
    public static synchronized int createContainer(String typeName) {
        if (!KnoxEnterpriseLicenseManager.isLicenseActive()) {
            throw new SecurityException("Knox container licence is not active");
        }
        if (!TYPES.containsKey(typeName)) {
            return -1005;
        }
        int id = nextId++;
        CONTAINERS.put(id, new KnoxContainerManager());
        return id;
    }

    public static synchronized List<Integer> getContainers() {
        return new ArrayList<>(CONTAINERS.keySet());
    }

    /**
     * 0 when the container was removed, -1 for an unknown id.
     */
    public static synchronized int removeContainer(int containerId) {
        return CONTAINERS.remove(containerId) != null ? 0 : -1;
    }

    /**
     * Stand-in glue for EnterpriseKnoxManager.getKnoxContainerManager: null for an unknown id.
     */
    public static synchronized KnoxContainerManager find(int containerId) {
        return CONTAINERS.get(containerId);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }

    public FirewallPolicy getFirewallPolicy() {
        return firewallPolicy;
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return restrictionPolicy;
    }

    public MiscPolicy getMiscPolicy() {
        return miscPolicy;
    }

    public LocationPolicy getLocationPolicy() {
        return locationPolicy;
    }

    public RCPPolicy getRCPPolicy() {
        return rcpPolicy;
    }

    /**
     * lock and unlock change nothing here and return true; Knox locks or unlocks the container.
     */
    public boolean lock() {
        return true;
    }

    public boolean unlock() {
        return true;
    }
}
