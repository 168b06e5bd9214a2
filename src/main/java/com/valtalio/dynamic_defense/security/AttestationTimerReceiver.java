/*
 * Turns each timer broadcast, or a direct call, into a new thread running the owning monitor's
 * attestation.
 */
package com.valtalio.dynamic_defense.security;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/*
 * This class is a Broadcast Receiver that starts AttestationRunnable on a new thread when
 * the timer expires.
 * */

public class AttestationTimerReceiver extends WakefulBroadcastReceiver {
    final LocalAttestationMonitor owner;

    public AttestationTimerReceiver(LocalAttestationMonitor lam) {
        owner = lam;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored, so a null intent works.
        new Thread(new AttestationRunnable(this)).start();
    }
}
