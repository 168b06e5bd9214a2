/*
 * Handles the answer to one SafetyNet attestation request: checks the status and signed token, has
 * the attester parse and verify it against this request's nonce, and counts failures on the shared
 * attester. Two FAIL results without a PASS between them mark root as detected and report it to
 * the service; INVALID neither counts nor resets. The attester's responseSignal is released on
 * every path, including early returns and exceptions.
 */
package com.valtalio.dynamic_defense.security;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.safetynet.SafetyNetApi;

class SafetyNetCallback implements ResultCallback<SafetyNetApi.AttestationResult> {

    final SafetyNetAttester attestor;
    final String nonce;

    SafetyNetCallback(SafetyNetAttester attestor, String nonce) {
        this.attestor=attestor;
        this.nonce=nonce;
    }

    /**
     * Process the SafetyNet Attestation result.
     *
     * @param result The result of attestation
     */
    @Override
    public void onResult(SafetyNetApi.AttestationResult result) {
        try {
            // A failed call or an empty token is logged and dropped without counting toward
            // attempts; the finally block still releases the signal.
            if (!result.getStatus().isSuccess()) {
                Log.w(attestor.logTag, "Error performing Safety Net check.");
                return;
            }
            String jwsResult = result.getJwsResult();
            if (TextUtils.isEmpty(jwsResult)) {
                Log.w(attestor.logTag, "Error performing Safety Net check.");
                return;
            }
            // parse the JWS result
            final AttestationStatement jwsObject = attestor.parseToken(jwsResult);

            // verify the parsed result against the nonce
            AttestationResult attestationResult = attestor.verifyAttestation(jwsObject, nonce);
            if (attestationResult==AttestationResult.FAIL) {
                Log.e(attestor.logTag, "Attestation failed.");
                RootChecker.logDebug("Safety Net Attestation failed.", attestor.debugFilePath);
                // attempts lives on the attester, so it carries across callbacks. Example: a FAIL
                // sets it to 1, an INVALID leaves it at 1, the next FAIL reaches 2, which flags
                // root, reports it and resets the count to 0.
                attestor.attempts++;
                if (attestor.attempts >= 2) {
                    RootChecker.setRootDetected(true);
                    attestor.service.reportWithFlag("Root Detected", null, true);
                    attestor.attempts = 0;
                }
            }
            else if (attestationResult==AttestationResult.INVALID) {
                Log.v(attestor.logTag, "Safety Net Attestation was invalid.");
                RootChecker.logDebug("Safety Net Attestation was invalid.", attestor.debugFilePath);
            } else {
                Log.v(attestor.logTag, "Safety Net Attestation passed.");
                RootChecker.logDebug("Safety Net Attestation passed.", attestor.debugFilePath);
                attestor.attempts=0;
            }
        }
        catch (Exception e) {
            Log.e(attestor.logTag, "Failed parsing safety net message: " + e.getMessage());
        }
        finally {
            attestor.responseSignal.release();
        }
    }
}
