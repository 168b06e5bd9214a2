/*
 * Keeps the context given at construction and, when run, passes it once to
 * KnoxContainerHelper.applyContainerPolicy. The thread it runs on is chosen by whoever schedules
 * it.
 */
package com.valtalio.dynamic_defense.security.container;

import android.content.Context;

import com.valtalio.dynamic_defense.devicepolicy.KnoxContainerHelper;

/**
 * Runnable behind applyContainerPolicyInBackground. It applies the Knox container policy off the
 * caller's thread.
 */
final class ContainerPolicyTask implements Runnable {
    final Context context;

    ContainerPolicyTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        KnoxContainerHelper.applyContainerPolicy(context);
    }
}
