/*
 * Receives the slow attestation timer broadcast and runs the scheduler's round on a new thread so
 * onReceive returns at once; the intent is never read.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SlowAttestReceiver extends WakefulBroadcastReceiver {
    final SlowAttestationScheduler scheduler;

    public SlowAttestReceiver(SlowAttestationScheduler scheduler) {
        this.scheduler=scheduler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Thread attestTask = new Thread(new AttestTask(this));
        attestTask.start();
    }
}
