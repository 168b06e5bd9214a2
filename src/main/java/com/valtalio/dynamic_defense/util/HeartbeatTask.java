package com.valtalio.dynamic_defense.util;

import android.app.job.JobParameters;
import android.os.AsyncTask;
import android.util.Log;

class HeartbeatTask extends AsyncTask<JobParameters, Object, JobParameters> {
    final HeartbeatJobScheduler jobScheduler;

    HeartbeatTask(HeartbeatJobScheduler jobScheduler) {
        this.jobScheduler = jobScheduler;
    }

    protected JobParameters runHeartbeat(JobParameters... params) {
        // A value of -1 means no heartbeat has run yet. Otherwise runs closer than 30000 ms (30 s)
        // apart are skipped.
        if (HeartbeatJobScheduler.lastHeartbeatTime != -1L && System.currentTimeMillis() - HeartbeatJobScheduler.lastHeartbeatTime < 30000L) {
            Log.d(this.jobScheduler.logTag, "Runs too close together, skipping...");
        } else {
            // The time is stored before sending, so a failing send still blocks retries for 30
            // seconds.
            HeartbeatJobScheduler.lastHeartbeatTime = System.currentTimeMillis();
            HeartbeatJobScheduler.heartbeatManager.rescheduleHeartbeat();
        }

        // Hands the job parameters on to onPostExecute. An empty params array throws here.
        return params[0];
    }

    protected void finishJob(JobParameters params) {
        // Passing false tells the job scheduler not to reschedule this job.
        this.jobScheduler.jobFinished(params, false);
    }

    protected JobParameters doInBackground(JobParameters[] params) {
        return this.runHeartbeat(params);
    }

    /**
     * AsyncTask runs this on the main thread after doInBackground returns, so the job finishes
     * only after the heartbeat step.
     */
    protected void onPostExecute(JobParameters params) {
        this.finishJob(params);
    }
}
