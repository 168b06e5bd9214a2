/*
 * Runs a SafetyNet attestation about once an hour for the monitor service. start sets up a timer
 * (JobScheduler on API 21 and 22, a registered receiver plus AlarmManager otherwise) and runs a
 * first round at once; each round attests while holding the shared semaphore, then re-arms the
 * timer for another 60 minutes through AppGlobals.scheduleAlarm. stop cancels whichever timer
 * start set up, so it must come after start.
 */
package com.valtalio.dynamic_defense.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.valtalio.dynamic_defense.util.AppGlobals;
import com.valtalio.dynamic_defense.util.EddJobScheduler;
import com.valtalio.dynamic_defense.util.MessageType;

import java.util.concurrent.Semaphore;

public class SlowAttestationScheduler {
    /**
     * Held in a static field, so constructing another scheduler replaces it for every instance.
     */
    private static MonitorService service;
    private final String tag = SlowAttestationScheduler.class.getSimpleName();
    /**
     * Shared with the caller; a round attests only while holding a permit, so it does not overlap
     * other holders of the same semaphore.
     */
    private Semaphore semaphore;

    private JobScheduler jobScheduler;
    private AlarmManager alarmManager;

    SafetyNetAttester attestor;
    private SlowAttestReceiver receiver;

    private PendingIntent pendingIntent;
    private JobInfo jobInfo;

    public SlowAttestationScheduler(MonitorService srvc, Semaphore sem) {
        service=srvc;
        semaphore=sem;
        attestor = new SafetyNetAttester(service);
        jobScheduler = null;
        receiver = null;
        alarmManager = null;
        pendingIntent = null;
        jobInfo = null;
    }

    /**
     * attest is skipped once root is already flagged. If acquire is interrupted, acquired stays
     * false and nothing is released.
     */
    private void runAttestation() {
        boolean acquired = false;
        try {
            semaphore.acquire();
            acquired = true;
            if (!RootChecker.isRootDetected())
                attestor.attest();
            semaphore.release();
        }
        catch (InterruptedException e) {
            attestor.disconnect();
            if (acquired)
                try {
                    semaphore.release();
                }
                catch (Exception e2) {
                    Log.v(tag, e2.getMessage());
                }
        }
    }

    /**
     * Runs the round on the calling thread first, then re-arms for 60 * 60000 ms, one hour; only
     * the pair set in start (job or alarm) is non-null here.
     */
    public void scheduleAttestation() {
        runAttestation();
        AppGlobals.scheduleAlarm(alarmManager, pendingIntent, jobScheduler, jobInfo, 60 * 60000);
    }

    public void start() {
        final Context context = service.getApplicationContext();
        receiver = new SlowAttestReceiver(this);
        // API 21 and 22 use JobScheduler; older versions and API 23 and up use a registered
        // receiver with an AlarmManager broadcast whose request code is the SLOW_ATTESTATION
        // ordinal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            receiver = new SlowAttestReceiver(this);
            IntentFilter slowFilter = new IntentFilter("SLOW_ATTEST_TIMER_EVENT");
            context.registerReceiver(receiver, slowFilter);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("SLOW_ATTEST_TIMER_EVENT");
            pendingIntent = PendingIntent.getBroadcast(
                    context, MessageType.SLOW_ATTESTATION.ordinal(), intent, 0
            );
        }
        else {
            // Returns early if a job scheduler is already set, which also skips the immediate
            // first round below.
            if (jobScheduler!=null)
                return;
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The job service reaches this scheduler through the static field set here.
            EddJobScheduler.slowAttestor=this;
            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt("TYPE", MessageType.SLOW_ATTESTATION.ordinal());
            // The job waits at least one hour and has a one-second window before its deadline; it
            // is not persisted across reboots and needs no network, charging or idle state.
            jobInfo = new JobInfo.Builder(MessageType.SLOW_ATTESTATION.ordinal(),
                    new ComponentName(context, EddJobScheduler.class))
                    .setMinimumLatency(60*60000)
                    .setOverrideDeadline(60*60000+1000)
                    .setRequiresCharging(false)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setRequiresDeviceIdle(false)
                    .setPersisted(false)
                    .setExtras(bundle)
                    .build();
        }

        // Calling onReceive directly starts the first round right away on a new thread instead of
        // waiting an hour.
        receiver.onReceive(context, null);
    }

    public void stop() {
        final Context context = service.getApplicationContext();

        // Must mirror the API split in start, and start must have run first, since jobScheduler,
        // receiver, alarmManager and pendingIntent are set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            jobScheduler.cancel(MessageType.SLOW_ATTESTATION.ordinal());
        else {
            context.unregisterReceiver(receiver);
            alarmManager.cancel(pendingIntent);
        }
    }
}
