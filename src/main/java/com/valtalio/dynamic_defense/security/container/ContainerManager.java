package com.valtalio.dynamic_defense.security.container;

import android.content.Context;

public class ContainerManager {
    final String tag = ContainerManager.class.getSimpleName();
    boolean running = false;
    boolean locked = false;
    Context context;

    /**
     * locked is seeded from the stored lock flag. The watchdog runs its lock sequence
     * only while it is false.
     */
    public ContainerManager(Context context) {
        this.context = context;
        locked = ContainerUtils.isLocked(context);
    }

    /**
     * Starts the watchdog only if the stored container flag is set or the helper reports a
     * container.
     */
    public void start() {
        if (ContainerUtils.isContainerExists(context) || ContainerUtils.hasKnoxContainer()) {
            running = true;
            new Thread(new ContainerWatchdog(this)).start();
        }
    }

    public void stop() {
        this.running = false;
    }
}
