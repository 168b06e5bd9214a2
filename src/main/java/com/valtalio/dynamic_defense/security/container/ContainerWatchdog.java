/*
 * Background loop started by ContainerManager.start that reconciles the stored container flag with
 * the live Knox container. With no live container but the flag set, it asks for one to be created
 * and tries again on the next pass; once a container exists it runs the lock sequence if
 * manager.locked is false, then stops. It ends when manager.running goes false, whether set here
 * or by stop().
 */
package com.valtalio.dynamic_defense.security.container;

import android.content.Intent;
import android.util.Log;

import com.valtalio.dynamic_defense.mvc.views.MainActivity;

class ContainerWatchdog implements Runnable {
    final ContainerManager manager;

    ContainerWatchdog(ContainerManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        int count = 0;
        while (manager.running) {
            try {
                if (!ContainerUtils.hasKnoxContainer()) {
                    if (ContainerUtils.isContainerExists(manager.context)) {
                        Log.d(manager.tag, "Create Container");
                        ContainerUtils.createContainer(manager.context);
                        Thread.sleep(10000);
                    } else {
                        manager.running = false;
                    }
                } else {
                    if (!manager.locked) {
                        Thread.sleep(10000);
                        Log.d(manager.tag, "Lock Container");
                        ContainerUtils.applyContainerPolicyInBackground(manager.context);
                        Thread.sleep(30000);
                        Intent intent = new Intent(manager.context, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        manager.context.startActivity(intent);
                    }
                    manager.running = false;
                }
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                Log.d(manager.tag, "Timer Interrupted");
            }
            count++;
            // Caps the loop at 21 passes; in the create branch each pass sleeps about 20 seconds,
            // so roughly seven minutes in all.
            if (count > 20) manager.running = false;
        }
    }
}
