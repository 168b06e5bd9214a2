/*
 * Runnable that runs one slow attestation round through the receiver's scheduler, keeping that
 * work off the broadcast thread.
 */
package com.valtalio.dynamic_defense.security;

class AttestTask implements Runnable {

    final SlowAttestReceiver receiver;

    AttestTask(SlowAttestReceiver rcvr) {
        this.receiver=rcvr;
    }

    @Override
    public void run() {
        receiver.scheduler.scheduleAttestation();
    }
}
