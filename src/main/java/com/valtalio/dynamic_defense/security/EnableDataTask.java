/*
 * Runnable that applies the container or the device firewall policy through FirewallRules and then
 * logs the rules. Unlike DisableDataTask, its constructor takes the mode before the context.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;

final class EnableDataTask implements Runnable {

    final boolean container_mode;
    final Context context;

    EnableDataTask(boolean container_mode, Context context) {
        this.container_mode = container_mode;
        this.context = context;
    }

    @Override
    public void run() {
        // true applies the container policy and false the device policy. logFirewallRules runs after
        // either.
        if(container_mode) {
            FirewallRules.applyContainer(context);
        }
        else {
            FirewallRules.applyDevice(context);
        }
        FirewallRules.logFirewallRules(context);

    }
}
