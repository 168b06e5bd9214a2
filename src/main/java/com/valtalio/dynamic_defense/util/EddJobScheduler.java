package com.valtalio.dynamic_defense.util;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.valtalio.dynamic_defense.security.LocalAttestationMonitor;
import com.valtalio.dynamic_defense.security.SlowAttestationScheduler;

import java.util.HashMap;

/**
 * Job service for the attestation jobs. The job kind comes from the int extra "TYPE", which
 * JobRunTask matches against MessageType ordinals.
 */
public class EddJobScheduler extends JobService {

    final String logTag = EddJobScheduler.class.getSimpleName();

    // references to the managers run by the jobs.
    public static LocalAttestationMonitor localAttestor = null;
    /**
     * Static so JobRunTask can reach them. While one is null, jobs of its kind still run and
     * finish but do nothing.
     */
    public static SlowAttestationScheduler slowAttestor = null;

    // last run time per job type; runs too close in time are skipped.
    static HashMap<Integer, Long> lastRunTimes = new HashMap<>();

    /**
     * @param params    Parameters specifying info about this job, including the optional
     *                  extras configured with
     *                  {JobInfo.Builder# setExtras(android.os.PersistableBundle)}. This object
     *                  serves to identify this specific running job instance when calling
     *                  {JobService#jobFinished(JobParameters, boolean)}.
     * @return True if your service needs to process the work (on a separate thread). False if
     * there's no more work to be done for this job.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // The work runs off the main thread. jobFinished is called from the task's onPostExecute
        // once it ends.
        new JobRunTask(this).execute(new JobParameters[]{params});
        // True keeps the job held until that jobFinished call.
        return true;
    }

    /**
     * @param params Parameters specifying info about this job.
     * @return True to indicate to the JobManager whether you'd like to reschedule this job based
     * on the retry criteria provided at job creation-time. False to drop the job. Regardless
     * of the value returned, your job must stop executing.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // A job stopped by the system is dropped, not rescheduled.
        return false;
    }

}
