package com.valtalio.dynamic_defense.security.container;

import android.content.Context;

import com.valtalio.dynamic_defense.devicepolicy.KnoxContainerHelper;

/**
 * Runnable behind disableContainerInBackground. It applies the Knox container policy off the
 * caller's thread.
 */
final class ContainerDisabler implements Runnable {
    final Context context;

    ContainerDisabler(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        KnoxContainerHelper.applyContainerPolicy(context);
    }
}
