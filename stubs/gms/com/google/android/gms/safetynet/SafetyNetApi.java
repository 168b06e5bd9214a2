package com.google.android.gms.safetynet;

import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for Google Play services: SafetyNet attestation. attest answers at once with a JWS
 * whose claims carry the given nonce (base64, as SafetyNet sends it), the calling app's package
 * and the device state as this host is: the device counts as rooted only when an su binary exists
 * in one of the standard places. There is no Google key here, so the third part of the token is
 * a plain marker, not a signature.
 */
public class SafetyNetApi {

    static final String[] suPaths = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
            "/vendor/bin/su", "/su/bin/su"
    };

    public interface AttestationResult {
        Status getStatus();

        String getJwsResult();
    }

    public PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce) {
        boolean rooted = false;
        for (String path : suPaths) {
            rooted |= new File(path).exists();
        }
        final String jws;
        try {
            JSONObject claims = new JSONObject();
            claims.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
            claims.put("timestampMs", System.currentTimeMillis());
            claims.put("apkPackageName", client.getContext().getPackageName());
            claims.put("ctsProfileMatch", !rooted);
            claims.put("basicIntegrity", !rooted);
            jws = encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + "."
                    + encode("unsigned");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return new PendingResult<AttestationResult>(new AttestationResult() {
            @Override
            public Status getStatus() {
                // Always a success here; the real call can report a failed status, for example
                // without network.
                return new Status(true);
            }

            @Override
            public String getJwsResult() {
                return jws;
            }
        });
    }

    static String encode(String text) {
        return Base64.encodeToString(text.getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
