package com.valtalio.dynamic_defense.security;

import android.content.Context;

final class ContainerDataTask implements Runnable {

    final boolean enabled;
    final Context context;

    ContainerDataTask(boolean enabled, Context context) {
        this.enabled = enabled;
        this.context = context;
    }

    @Override
    public void run() {
        // true applies the container policy and false the device policy. logFirewallRules runs after
        // either.
        if(enabled) {
            FirewallRules.applyContainer(context);
        }
        else {
            FirewallRules.applyDevice(context);
        }
        FirewallRules.logFirewallRules(context);

    }
}
