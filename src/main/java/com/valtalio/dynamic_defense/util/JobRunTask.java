/*
 * Runs one EddJobScheduler job off the main thread, then reports it finished on the main thread
 * without rescheduling. The TYPE extra selects local or slow attestation, and a type that already
 * ran less than 30 seconds ago is skipped.
 */
package com.valtalio.dynamic_defense.util;

import android.app.job.JobParameters;
import android.os.AsyncTask;
import android.os.PersistableBundle;
import android.util.Log;

class JobRunTask extends AsyncTask {

    final EddJobScheduler scheduler;

    JobRunTask(EddJobScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected JobParameters checkAndRunJob(JobParameters... jobParameters) {
        PersistableBundle extras = jobParameters[0].getExtras();
        int type = extras.getInt("TYPE");

        // The window counts from the last run that went ahead, because skipped runs do not update
        // the time; for example, runs at 0 s, 20 s and 35 s run, skip and run.
        if (scheduler.lastRunTimes.containsKey(type)) {
            long lastRun = scheduler.lastRunTimes.get(type);
            if ((System.currentTimeMillis() - lastRun) < 30 * 1000) {
                Log.d(scheduler.logTag, "Runs too close together, skipping...");
                return jobParameters[0];
            }
        }
        scheduler.lastRunTimes.put(type, System.currentTimeMillis());

        // perform message tasks based on their filters.
        if (MessageType.LOCAL_ATTESTATION.ordinal() == type) {
            // With a null manager the job's work is dropped, although the run time has already
            // been recorded.
            if (scheduler.localAttestor != null) {
                scheduler.localAttestor.performAttestation();
            }
        } else if (MessageType.SLOW_ATTESTATION.ordinal() == type) {
            if (scheduler.slowAttestor != null) {
                scheduler.slowAttestor.scheduleAttestation();
            }
        }
        return jobParameters[0];
    }

    protected void finishJob(JobParameters jobParameters) {
        // DONE, signal finish.
        scheduler.jobFinished(jobParameters, false);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkAndRunJob((JobParameters[]) params);
    }

    @Override
    protected void onPostExecute(Object jobParameters) {
        finishJob((JobParameters) jobParameters);
    }
}
