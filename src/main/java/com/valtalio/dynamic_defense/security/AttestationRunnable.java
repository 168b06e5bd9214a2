/*
 * Thread body that runs one attestation pass on the monitor owning the given receiver.
 */
package com.valtalio.dynamic_defense.security;

class AttestationRunnable implements Runnable {
    final AttestationTimerReceiver receiver;
    AttestationRunnable(AttestationTimerReceiver r) {
        receiver = r;
    }
    @Override
    public void run() {
        receiver.owner.performAttestation();
    }
}
