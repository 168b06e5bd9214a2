/*
 * Loads the device or container firewall section of the policy through PolicyXmlHandler and drives
 * FirewallHelper to apply, clear, reapply or log those rules. Every static entry point parses the
 * policy afresh, and returns false or does nothing if parsing throws. applyFirewall picks applying
 * or clearing by the enabled flag and stores that choice in a shared preference; reapplyFirewall
 * applies without checking the flag. intToIp and cidrToRange turn a CIDR block into the start-end
 * address text that addPortalRules adds to a rule list.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtalio.dynamic_defense.devicepolicy.FirewallHelper;
import com.valtalio.dynamic_defense.policy.PolicyXmlHandler;
import com.valtalio.dynamic_defense.security.policy.PolicyList;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Firewall policy read from the policy XML, for the device (create) or the container
 * (createForContainer).
 */
public class FirewallRules extends PolicyList {
    private static final String tag = FirewallRules.class.getSimpleName();

    protected FirewallRules () {
        super();
    }

    /**
     * If the policy cannot be read, entries and enabled keep their PolicyList defaults.
     */
    private FirewallRules (Context ctx, boolean forContainer) {
        PolicyXmlHandler handler = null;
        try {
            handler = new PolicyXmlHandler(ctx);
        } catch (Exception e) {
            Log.e(tag, "Exception Reading Policy");
            return;
        }
        // forContainer picks the container section. Both inherited fields are taken from the same
        // section, so entries and enabled always agree.
        if (forContainer) {
            entries = handler.getContainerFirewallRules().getEntries();
            enabled = handler.getContainerFirewallRules().isEnabled();
        } else {
            entries = handler.getFirewallRules().getEntries();
            enabled = handler.getFirewallRules().isEnabled();
        }
    }

    public static FirewallRules create(Context ctx) {
        return new FirewallRules(ctx, false);
    }

    /**
     * Formats a 32-bit address as a dotted quad, most significant octet first; for example,
     * 0x0A010203 gives 10.1.2.3.
     */
    protected static String intToIp(int ip) {
        String res = "";
        int mask = 0xff000000;
        for (int i = 0; i < 4; i++) {
            // The unsigned shift keeps the octet positive even though the mask, and any address
            // whose top bit is set, are negative ints. With >> an octet of 128 or more would come
            // out negative.
            int part = (ip & mask) >>> (24 - (8 * i));
            res += String.valueOf(part) + ".";
            mask = mask >>> 8;
        }
        // Drops the trailing dot that the loop leaves after the fourth octet.
        return res.substring(0, res.length() - 1);
    }

    protected static String cidrToRange(String cidr) {
        String res = cidr;
        try {
            String[] tokens = cidr.split("\\/");
            long prefix = Integer.valueOf(tokens[1]);
            String ip = tokens[0];

            if (prefix > 32 || prefix < 8) {
                Log.e(tag, "Invalid subnet in firewall rules");
                res = null;
            } else {
                int mask = 0;
                // Sets the top prefix bits one at a time. At i = 0 this is 1 << 31, the sign bit,
                // which is harmless because only the bit pattern is used.
                for (int i = 0; i < prefix; i++) {
                    mask = mask | (1 << (31 - i));
                }

                tokens = ip.split("\\.");
                int rawip = 0;
                // Each octet is shifted into its byte position and ORed in, first octet highest.
                // With fewer than four octets the low bytes stay zero.
                for (int i = 0; i < tokens.length; i++) {
                    rawip = rawip | (Integer.valueOf(tokens[i]) << (24 - (i * 8)));
                }

                int start = rawip & mask;
                // ~mask has ones only in the host bits, so ORing fills them and yields the block's
                // last address. For a /32, start and end are equal.
                int end = rawip | (~mask);

                res = intToIp(start) + "-" + intToIp(end);
            }
        } catch (Exception e) {
            Log.e(tag, "Subnet Error: " + e);
        }
        return res;
    }

    /**
     * Adds entries to rawEntries and returns that same list. Only the first resolved address of
     * the registration host is added, on port 443. The port 53 entry and the fixed /16 range are
     * added even if the lookup fails.
     */
    protected static List addPortalRules(PolicyXmlHandler handler,
                                         List rawEntries) {
        String serverUrl = handler.getRegServer();
        if (serverUrl.startsWith("https://")) {
            serverUrl = serverUrl.substring(8);
        }
        try {
            // Performs a DNS lookup, which blocks the calling thread until it resolves or fails.
            InetAddress[] addrs = InetAddress.getAllByName(serverUrl);
            if (addrs.length > 0) {
                rawEntries.add(addrs[0].getHostAddress() + ":443;*");
            }
        } catch (UnknownHostException e) {
            Log.e(tag, "Unable to find Portal's DNS lookup" + e );
        }
        rawEntries.add("*:53;*");
        // The start-end text from cidrToRange takes the address position of an entry in the same
        // address:port;* form as the entries above.
        rawEntries.add(cidrToRange("74.125.0.0/16") + ":*;*");
        return rawEntries;
    }

    /**
     * Parses the policy again on every call, and answers false when it cannot be read, so an
     * unreadable policy counts as disabled.
     */
    public static boolean isEnabled(Context ctx, boolean forContainer) {
        PolicyXmlHandler handler = null;
        try {
            handler = new PolicyXmlHandler(ctx);
        } catch (Exception e) {
            Log.e(tag, "Exception Reading Policy");
            return false;
        }
        return forContainer ? handler.getContainerFirewallRules().isEnabled() :
            handler.getFirewallRules().isEnabled();
    }

    public static FirewallRules createForContainer(Context ctx) {
        return new FirewallRules(ctx, true);
    }

    /**
     * The preference records the result for whichever of device or container was applied last,
     * because both write the same key.
     */
    public static boolean applyFirewall(Context ctx, boolean container) {
        PolicyXmlHandler handler = null;
        try {
            handler = new PolicyXmlHandler(ctx);
        } catch (Exception e) {
            Log.e(tag, "Exception Reading Policy");
            return false;
        }
        boolean res = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // isEnabled parses the policy a second time; the rules themselves are applied from the
        // handler built above.
        if (isEnabled(ctx, container)) {
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            prefs.edit().putBoolean("device-firewall-enabled?", true).apply();
            res = FirewallHelper.applyRules(ctx, handler, false, container);
        } else {
            prefs.edit().putBoolean("device-firewall-enabled?", false).apply();
            // A disabled firewall is cleared rather than left in place, and the result of clearing
            // is what this method returns.
            res = FirewallHelper.clearRules(ctx, container);
        }
        return res;
    }

    public static void reapplyFirewall(Context ctx, boolean container) {
        PolicyXmlHandler handler = null;
        try {
            handler = new PolicyXmlHandler(ctx);
        } catch (Exception e) {
            Log.e(tag, "Exception Reading Policy");
            return;
        }
        // Applies with true as the third argument whatever the enabled flag says. The boolean
        // result is discarded, and the preference is left untouched.
        FirewallHelper.applyRules(ctx, handler, true, container);
    }

    public static boolean applyDevice(Context ctx) {
        return applyFirewall(ctx, false);
    }

    public static boolean applyContainer(Context ctx) {
        return applyFirewall(ctx, true);
    }

    protected static String getFirewallState(Context ctx) {
        return FirewallHelper.getBlockedRule(ctx);
    }

    protected static void logFirewallRules(Context ctx) {
        FirewallHelper.logRules(ctx);
    }
}
