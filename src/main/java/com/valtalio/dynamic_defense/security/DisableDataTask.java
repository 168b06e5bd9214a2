/*
 * Runnable that keeps the context and mode given at construction. When run, it reapplies the
 * firewall for the container or the device through FirewallRules and then logs the resulting
 * rules.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;

final class DisableDataTask implements Runnable {
    final Context context;
    final boolean container_mode;

    DisableDataTask(Context context, boolean container_mode) {
        this.context = context;
        this.container_mode = container_mode;
    }

    @Override
    public void run() {
        // container_mode selects which firewall set is reapplied. logFirewallRules always runs
        // afterward.
        FirewallRules.reapplyFirewall(context, container_mode);
        FirewallRules.logFirewallRules(context);
    }

}
