/*
 * Builds and installs iptables allow and deny rules through the Knox firewall policy, either for
 * the device or inside the Knox container. applyRules installs one catch-all deny rule and an
 * allow list made from policy-list entries, plus the portal rules on the device only, and then
 * turns the iptables option on. clearRules empties both lists and turns the option off.
 * getFirewallPolicy picks the device or container policy object for every method. getBlockedRule
 * compares container policy entries with the allow list, using the same entry format that
 * applyRules writes.
 */
package com.valtalio.dynamic_defense.devicepolicy;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.FirewallPolicy;
import android.content.Context;
import android.util.Log;

import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.FirewallRules;
import com.valtalio.dynamic_defense.security.container.ContainerUtils;
import com.valtalio.dynamic_defense.security.policy.PolicyList;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending FirewallRules lets cidrToRange be called unqualified; the private constructor prevents
 * instances.
 */
public class FirewallHelper extends FirewallRules {

    private static final String TAG = FirewallHelper.class.getSimpleName();

    private FirewallHelper() {
        // non initializable helper class
    }

    /**
     * Returns false when no firewall policy is found (no container, or no container manager) or
     * when either rule list is rejected. The iptables option is turned on only after the lists are
     * accepted. forceDisable leaves the entry list empty, so only portal rules are allowed on the
     * device and nothing is allowed in a container. isContainer picks both the target policy and
     * the source of the entries.
     */
    public static boolean applyRules(Context context, PolicyXmlHandler handler, boolean forceDisable, boolean isContainer) {

        boolean result = true;
        FirewallPolicy fPolicy = getFirewallPolicy(context, isContainer);
        if (fPolicy == null) {
            result = false;
        } else {
            List<String> allow = new ArrayList<>();
            List<String> blocked = new ArrayList<>();

            // Existing rules are cleared first, so each call replaces the previous lists instead
            // of adding to them.
            fPolicy.cleanIptablesAllowRules();
            fPolicy.cleanIptablesDenyRules();

            List<String> entries = null;

            if (forceDisable) {
                // allow nothing but the portal
                entries = new ArrayList<>();
                if (!isContainer) {
                    allow = FirewallRules.addPortalRules(handler, allow);
                }
            } else {
                // apply the rules from policy lists
                if (isContainer) {
                    entries = FirewallRules.createForContainer(context).getEntries();
                } else {
                    entries = FirewallRules.create(context).getEntries();
                    allow = FirewallRules.addPortalRules(handler, allow);
                }
            }

            // The all-wildcard deny rule matches everything; the allow list built below holds the
            // exceptions.
            blocked.add("*:*;*");

            for (String allowed : entries) {
                if (allowed.contains("/")) {
                    allowed = cidrToRange(allowed);
                }
                if (allowed != null) {
                    allowed += ":*;*";
                    Log.i(TAG, allowed);
                    allow.add(allowed);
                }
            }
            if (!fPolicy.setIptablesDenyRules(blocked)) {
                result = false;
            } else if (allow.size() > 0 && !fPolicy.setIptablesAllowRules(allow)) {
                result = false;
            } else {
                fPolicy.setIptablesOption(true);
            }
        }

        return result;
    }

    /**
     * Returns false only when no firewall policy object is found. Otherwise it empties both lists
     * and disables iptables, ignoring what the clean calls return.
     */
    public static boolean clearRules(Context context, boolean isContainer) {

        boolean result = true;
        FirewallPolicy fPolicy = getFirewallPolicy(context, isContainer);
        if (fPolicy == null) {
            result = false;
        } else {
            fPolicy.cleanIptablesAllowRules();
            fPolicy.cleanIptablesDenyRules();
            fPolicy.setIptablesOption(false);
        }

        return result;
    }

    /**
     * Returns null when a container is requested but none exists or its manager is null;
     * applyRules and clearRules treat null as failure.
     */
    private static FirewallPolicy getFirewallPolicy(Context context, boolean isContainer) {

        FirewallPolicy result = null;
        if (!isContainer) {
            EnterpriseDeviceManager manager = new EnterpriseDeviceManager(context);
            result = manager.getFirewallPolicy();
        } else {
            // for a container use
            if (ContainerUtils.hasKnoxContainer()) {
                // The value from getContainerId serves as the container id.
                int containerId = ContainerUtils.getContainerId();
                EnterpriseKnoxManager emanager = EnterpriseKnoxManager.getInstance();
                KnoxContainerManager kManager = emanager.getKnoxContainerManager(context, containerId);
                if (kManager != null) {
                    result = kManager.getFirewallPolicy();
                }
            }
        }
        return result;
    }

    /**
     * Reads only the device policy, not the container one. It logs the option flag, notes an empty
     * allow or deny list, and logs each combined rule at verbose level.
     */
    public static void logRules(Context context) {

        FirewallPolicy policy = getFirewallPolicy(context, false);

        List<String> allowList = policy.getIptablesAllowRules();
        List<String> denyList = policy.getIptablesDenyRules();
        List<String> rules = policy.getIptablesRules();
        boolean option = policy.getIptablesOption();

        Log.v(TAG, "options: " + option);

        if (allowList.size() < 1) {
            Log.v(TAG, "No Allow Rules");
        }
        if (denyList.size() < 1) {
            Log.v(TAG, "No Deny Rules");
        }

        for (String rule : rules) {
            Log.v(TAG, "Rules: " + rule);
        }
    }

    /**
     * Runs only when FirewallRules reports the container firewall enabled. Each entry is converted
     * the way applyRules converts it before the lookup, but the unconverted entry is returned.
     * Entries whose CIDR conversion gives null are skipped, matching applyRules, which never adds
     * them.
     */
    public static String getBlockedRule(Context context) {
        String result = null;
        if (FirewallRules.isEnabled(context, true)) {
            FirewallPolicy policy = getFirewallPolicy(context, true);
            PolicyList containerRules = FirewallRules.createForContainer(context);
            List<String> rules = policy.getIptablesAllowRules();
            for (String rule : (List<String>) containerRules.getEntries()) {
                // The first policy rule, in the form applyRules gives it, that the container
                // allow list lacks. Null when the container firewall is off or every rule is set.
                String allowed = rule.contains("/") ? cidrToRange(rule) : rule;
                if (allowed != null && !rules.contains(allowed + ":*;*")) {
                    result = rule;
                    break;
                }
            }
        }
        return result;
    }
}
