package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services: the SafetyNet entry points.
 */
public class SafetyNet {

    public static final Api API = new Api();

    public static final SafetyNetApi SafetyNetApi = new SafetyNetApi();
}
