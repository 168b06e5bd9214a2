/*
 * Holds the nonce, the package name and two integrity flags read from an attestation's JSON
 * claims. Call parse first: until then the getters return null and false.
 */
package com.valtalio.dynamic_defense.security;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The claims of a SafetyNet attestation (the decoded JWS payload) that SafetyNetAttester checks:
 * the nonce, the package that asked, and whether the device image passed.
 */
class AttestationStatement {

    /**
     * Read only for its logTag, when parse logs a failure.
     */
    final SafetyNetAttester attestor;
    private String nonce;
    private String apkPackageName;
    private boolean ctsProfileMatch;
    private boolean basicIntegrity;

    AttestationStatement(SafetyNetAttester attestor) {
        this.attestor = attestor;
    }

    /**
     * Reads the claims from their JSON text. Missing claims read as null or false.
     *
     * @return false if the text is not a JSON object
     */
    boolean parse(String claimsJson) {
        try {
            JSONObject claims = new JSONObject(claimsJson);
            // The null fallback keeps an absent claim null rather than empty, so a caller can tell
            // a missing nonce from an empty one.
            nonce = claims.optString("nonce", null);
            apkPackageName = claims.optString("apkPackageName", null);
            // optBoolean yields false for a missing or non-boolean value, so an absent flag makes
            // isImageValid fail.
            ctsProfileMatch = claims.optBoolean("ctsProfileMatch");
            basicIntegrity = claims.optBoolean("basicIntegrity");
            return true;
        } catch (JSONException e) {
            Log.v(attestor.logTag, "Invalid attestation claims: " + e.getMessage());
            return false;
        }
    }

    String getNonce() {
        return nonce;
    }

    String getApkPackageName() {
        return apkPackageName;
    }

    /**
     * Both flags must be true. For example, basicIntegrity true with ctsProfileMatch false returns
     * false.
     */
    boolean isImageValid() {
        return ctsProfileMatch && basicIntegrity;
    }
}
