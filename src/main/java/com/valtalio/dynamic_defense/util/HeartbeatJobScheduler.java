package com.valtalio.dynamic_defense.util;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.valtalio.dynamic_defense.license.HeartbeatManager;

/**
 * Job service for heartbeat runs. Each run is handed to HeartbeatTask off the main thread.
 */
public class HeartbeatJobScheduler extends JobService {

    final String logTag = HeartbeatJobScheduler.class.getSimpleName();

    // reference to the manager run by the job.
    public static HeartbeatManager heartbeatManager = null;

    // time of the last heartbeat; runs too close in time are not allowed.
    static long lastHeartbeatTime = -1;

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
        // The parameters are passed on so the task can release the job when it ends.
        new HeartbeatTask(this).execute(new JobParameters[]{params});
        // True keeps the job held until the task reports it finished.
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
        // A stopped heartbeat job is dropped, not rescheduled.
        return false;
    }
}
