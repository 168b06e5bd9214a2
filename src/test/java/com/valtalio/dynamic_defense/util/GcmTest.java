/*
 * Checks three GCM paths: a registration whose id reaches both preferences and the portal's
 * record, a registration that cannot reach the portal while other background work still finishes,
 * and a pushed message that makes the app send one more heartbeat. Each test gets its own portal
 * over a new temporary folder, and the assertions read that portal's record from the folder.
 */
package com.valtalio.dynamic_defense.util;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valtalio.dynamic_defense.Fixtures;
import com.valtalio.dynamic_defense.license.HeartbeatManager;
import com.valtalio.dynamic_defense.mvc.controllers.GcmIntentService;
import com.valtalio.dynamic_defense.policies.KnoxKeyFetchTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GCM through the Play services stand-in, against the portal stand-in. Both jobs run only for a
 * remote provisioning, which lies behind the portal's licence check: Fixtures.remoteProvisioned
 * sets the state a granted one leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so no test sees another
     * test's portal record.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PortalServer portal;
    private Application context;

    @Before
    public void remoteProvisioned() throws Exception {
        context = (Application) Fixtures.context();
        // The portal must be running before Fixtures.remoteProvisioned, which is handed it.
        portal = Fixtures.startPortal(tmp.getRoot());
        Fixtures.remoteProvisioned(portal);
    }

    @After
    public void stopPortal() throws Exception {
        // The offline test has already stopped the portal, so stop runs twice there and must not
        // throw for that test to pass.
        portal.stop();
    }

    private int heartbeats() {
        // n occurrences of the heartbeat request split the record into n + 1 pieces, and the -1
        // limit keeps trailing empty pieces, so an occurrence at the very end still counts; two
        // heartbeats give three pieces, hence 2.
        return Fixtures.portalRecord(tmp.getRoot()).split("/device/heartbeat ", -1).length - 1;
    }

    @Test
    public void refreshRegistrationSendsTheIdToThePortal() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        new GcmRegistrar(context).refreshRegistration();

        // Polled because the id may be stored only after refreshRegistration returns; an empty
        // string counts as not yet stored.
        assertTrue(Fixtures.waitFor(() -> !prefs.getString("gcm_registration_id", "").isEmpty()));
        String id = prefs.getString("gcm_registration_id", "");
        // The portal must have received exactly the id that was stored locally.
        assertTrue(Fixtures.portalRecord(tmp.getRoot()).contains("/device/gcm_id gcmRegId=" + id + " uuid=unknown"));
        assertEquals(1, prefs.getInt("gcm_app_version", 0));
    }

    @Test
    public void aRegistrationThatKeepsFailingLeavesOtherTasksRunning() throws Exception {
        // Offline: the id cannot reach the portal, so the registration keeps retrying.
        portal.stop();
        // The fetch below gets 30 seconds; if it were held up behind this registration's retries,
        // get would throw TimeoutException and fail the test.
        new GcmRegistrar(context).refreshRegistration();

        // The app's other background tasks still run, e.g. the Knox key fetch (MainActivity waits
        // for it); the licensing host cannot be reached here.
        assertNull(new KnoxKeyFetchTask().execute().get(30, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void aPushEndsInAHeartbeat() throws Exception {
        // As MonitorService starts it; the first heartbeat goes out at once and sets the alarm.
        new HeartbeatManager(context).startHeartbeat();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertTrue(Fixtures.waitFor(() -> alarms.peekNextScheduledAlarm() != null));
        // This is the baseline for the final wait, so the push must add exactly one heartbeat.
        assertEquals(1, heartbeats());

        // A GCM receive broadcast addressed to this app's package with a message extra, as a
        // pushed message arrives.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context.getPackageName()).putExtra("message", "wake up"));
        // Runs the pending broadcast on the main looper so the receiver can start its service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start but does not run the service, so the test creates it with
        // the same intent and delivers one start command.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);

        assertTrue(Fixtures.waitFor(() -> heartbeats() == 2));
    }
}
