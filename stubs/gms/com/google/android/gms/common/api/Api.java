package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: names an API added to a GoogleApiClient (SafetyNet.API).
 */
public class Api {
}
