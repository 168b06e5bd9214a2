/*
 * These tests cover two parts of the attestation flow. The hourly scheduler runs an attestation,
 * clears the failure count after a pass and sets an alarm about an hour ahead that repeats the
 * cycle. The attester checks a token's nonce and package (a mismatch is INVALID) and its integrity
 * claims (false is FAIL). Two FAIL results in a row report root and reset the count, while INVALID
 * results leave the count alone. Root flags are process-wide, so they are cleared before every
 * test.
 */
package com.valtalio.dynamic_defense.security;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.valtalio.dynamic_defense.Fixtures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SafetyNet attestation through the Play services stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetTest {

    @Before
    public void clearRootFlag() {
        // Clears the process-wide root flags so a root report from one test cannot carry into the
        // next.
        RootChecker.clearFlags();
    }

    @Test
    public void hourlyAttestationPassesAndResetsTheAttempts() throws Exception {
        // Created but not started, so only the scheduler drives attestation here.
        MonitorService service = Robolectric.buildService(MonitorService.class).create().get();
        SlowAttestationScheduler scheduler = new SlowAttestationScheduler(service, new Semaphore(1));
        // A failure is recorded beforehand, so the drop to 0 below shows that the pass cleared it.
        scheduler.attestor.attempts = 1; // one FAIL before

        scheduler.start();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        // The next alarm is scheduled after the count is cleared, so once it appears the count can
        // be checked.
        assertTrue(Fixtures.waitFor(() -> alarms.peekNextScheduledAlarm() != null));
        assertEquals(0, scheduler.attestor.attempts);
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // More than 59 minutes ahead: the next run is about an hour away.
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 59 * 60000);

        // An hour later the alarm's broadcast runs it again through SlowAttestReceiver and AttestTask.
        scheduler.attestor.attempts = 1;
        // Sending the alarm's PendingIntent runs the next cycle now instead of an hour later.
        next.operation.send();
        assertTrue(Fixtures.waitFor(() -> scheduler.attestor.attempts == 0 && alarms.peekNextScheduledAlarm() != null));
        assertFalse(RootChecker.isRootDetected());
    }

    @Test
    public void onlyAnInvalidImageFailsAndTwoFailsReportRoot() throws Exception {
        Fixtures.provisioned();
        MonitorService service = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1).get();
        SafetyNetAttester attester = new SafetyNetAttester(service);
        String pkg = service.getPackageName();

        // A wrong nonce or a wrong package is INVALID regardless of the integrity claims; only a
        // matching token with false claims is FAIL.
        assertEquals(AttestationResult.INVALID, attester.verifyAttestation(attester.parseToken(jws("other", pkg, true)), "n1"));
        assertEquals(AttestationResult.INVALID, attester.verifyAttestation(attester.parseToken(jws("n1", "com.other", true)), "n1"));
        assertEquals(AttestationResult.FAIL, attester.verifyAttestation(attester.parseToken(jws("n1", pkg, false)), "n1"));
        assertEquals(AttestationResult.PASS, attester.verifyAttestation(attester.parseToken(jws("n1", pkg, true)), "n1"));

        new SafetyNetCallback(attester, "n1").onResult(result(jws("n1", pkg, false)));
        // The first FAIL counts 1 and does not yet report root.
        assertEquals(1, attester.attempts);
        assertFalse(RootChecker.isRootDetected());
        // INVALID leaves the count at 1, so the next FAIL is the second in a row.
        new SafetyNetCallback(attester, "n1").onResult(result(jws("n1", "com.other", true)));
        new SafetyNetCallback(attester, "n1").onResult(result(jws("n1", pkg, false)));

        assertTrue(RootChecker.isRootDetected());
        // Reporting root resets the count to 0.
        assertEquals(0, attester.attempts);
        String faults = PreferenceManager.getDefaultSharedPreferences(service)
                .getString("MonitorActivity.FaultHistory", "");
        assertTrue(faults, faults.contains("Device Fault: Root Detected"));
        // The sample policy's root_detected action.
        assertTrue(((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked());
    }

    /** A JWS as SafetyNet sends it; the image is valid when both integrity claims hold. */
    private static String jws(String nonce, String pkg, boolean imageValid) {
        // The claims are joined as raw text without escaping, so a nonce or package holding a
        // quote would break the JSON.
        String claims = "{\"nonce\":\"" + nonce + "\",\"apkPackageName\":\"" + pkg
                + "\",\"ctsProfileMatch\":" + imageValid + ",\"basicIntegrity\":" + imageValid + "}";
        // URL-safe alphabet, no padding and no line breaks, the base64url form that JWS segments
        // use.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.getBytes(), flags) + ".c2ln";
    }

    private static SafetyNetApi.AttestationResult result(final String jws) {
        // Hands the callback a result that carries the given token, as Play services would deliver
        // it.
        return new SafetyNetApi.AttestationResult() {
            public Status getStatus() {
                return new Status(true);
            }

            public String getJwsResult() {
                return jws;
            }
        };
    }
}
