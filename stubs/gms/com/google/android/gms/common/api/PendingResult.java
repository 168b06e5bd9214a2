package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: a result of a Play services call. The stand-in has the
 * result at once, so setResultCallback calls back on the calling thread.
 */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
