/*
 * Runs a device integrity attestation through the SafetyNet API. attest connects the client, lets
 * requestAttestation send a random nonce and register a SafetyNetCallback, and then blocks on a
 * semaphore until a permit is released before disconnecting. parseToken turns a returned JWS into
 * an AttestationStatement, and verifyAttestation rates it by nonce, package name and image
 * validity. disconnect drains leftover permits so a later attest waits for its own release.
 */
package com.valtalio.dynamic_defense.security;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;

import java.security.SecureRandom;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * An attestor that uses the SafetyNet API to check the device's integrity.
 *
 */
public class SafetyNetAttester{
    MonitorService service;
    private GoogleApiClient apiClient;
    Semaphore responseSignal;
    final String logTag = SafetyNetAttester.class.getSimpleName();
    static final String debugFilePath =
            Environment.getExternalStorageDirectory().getPath() + "/edd_safety_debug.txt";
    int attempts;

    public SafetyNetAttester(MonitorService service) {
        attempts = 0;
        this.service = service;
        // Starts with zero permits, so the acquire in attest blocks until some release arrives.
        this.responseSignal = new Semaphore(0);
        this.apiClient = new GoogleApiClient.Builder(this.service)
                .addApi(SafetyNet.API)
                .build();
    }

    /**
     * Requires exactly three dot-separated parts. It returns null otherwise, or when the decoded
     * claims fail to parse.
     */
    final AttestationStatement parseToken(String jws) {
        String[] jwtParts = jws.split("\\.");
        AttestationStatement ctsAttestation = null;
        if (jwtParts.length == 3) {
            // Only the payload is decoded; the signature is not checked here.
            String claimsStr = new String(Base64.decode(jwtParts[1], Base64.URL_SAFE));

            AttestationStatement claims = new AttestationStatement(this);
            if (claims.parse(claimsStr)) {
                ctsAttestation = claims;
            }
        }
        return ctsAttestation;
    }

    private void requestAttestation() {
        // Make a SafetyNet request.
        final String nonce;
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[16];
        random.nextBytes(randomBytes);
        // The same 16 bytes go to the service raw and to the callback as Base64 text. trim drops
        // the trailing line break that DEFAULT encoding adds.
        nonce = Base64.encodeToString(randomBytes, Base64.DEFAULT).trim();
        PendingResult<SafetyNetApi.AttestationResult> result =
                SafetyNet.SafetyNetApi.attest(
                        apiClient,
                        randomBytes);
        result.setResultCallback(new
                     SafetyNetCallback(this, nonce));
    }


    /**
     * Checks run in order: nonce, then package, then image. A wrong or missing nonce gives INVALID
     * even for a valid image, and a package other than this app's also gives INVALID. Only after
     * both pass does an invalid image give FAIL.
     */
    public AttestationResult verifyAttestation(AttestationStatement attestation, String nonce) {
        AttestationResult result;

        // Nonce matching helps the validation exclude replay attacks.
        String attestNonce = attestation.getNonce();
        if (attestNonce == null || !nonce.equals(attestNonce)) {
            Log.v(logTag, "Invalid nonce received: recv: " + attestNonce + ", Expected: " + nonce + ".");
            result = AttestationResult.INVALID;
        } else {
            String attestApk = attestation.getApkPackageName();
            if (attestApk == null ||
                    !attestApk.equals(service.getApplicationContext().getPackageName())) {
                Log.v(logTag, "Invalid package response: recvApk " + attestApk);
                result = AttestationResult.INVALID;
            } else if (!attestation.isImageValid()) {
                Log.v(logTag, "Invalid image scanned.");
                result = AttestationResult.FAIL;
            } else {
                result = AttestationResult.PASS;
            }
        }
        return result;
    }

    // Connects, requests an attestation and waits for the callback to release the semaphore.
    public void attest(){

        try {
            if (apiClient.blockingConnect(2, TimeUnit.MINUTES).isSuccess()) {

                requestAttestation();

                // Waits with no time limit, unlike the two-minute connect above.
                responseSignal.acquire();

                apiClient.disconnect();
            } else {
                Log.w(logTag, "Failed connecting to google services.");
            }
        }catch (Exception e){
            Log.d(logTag, "Failed connecting to google services.");
        }
    }

    public void disconnect() {
        if(apiClient!=null) {
            try {
                apiClient.disconnect();
            } catch (Exception e) {
                Log.v(logTag, "Failed disconnecting google api client.");
            }
        }
        // Removes any permit released after the last wait, so the next attest cannot return before
        // its own response.
        responseSignal.drainPermits();

    }
}
