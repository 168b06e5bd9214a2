package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services: the SafetyNet attestation result, under the obfuscated name
 * the app uses; a() is getStatus() and b() is getJwsResult().
 */
public interface d {
    Status a();

    String b();
}
