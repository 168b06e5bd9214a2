package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: the result callback (ResultCallback), under the obfuscated
 * name the app uses; a(R) is onResult(R).
 */
public interface x<R> {
    void a(R result);
}
