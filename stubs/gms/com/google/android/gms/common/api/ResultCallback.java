package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: the callback that receives a PendingResult's result.
 */
public interface ResultCallback<R> {
    void onResult(R result);
}
