package com.google.android.gms.common;

/**
 * Stand-in for Google Play services: the outcome of connecting a GoogleApiClient. The stand-in
 * only ever produces SUCCESS.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
