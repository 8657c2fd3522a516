/*
 * Runs the job that CloudPush schedules: CloudPush.background is called on a new thread, and its
 * result decides whether the job is retried.
 */
package fr.alveren.pilot;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class CloudPushJob extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> jobFinished(params, CloudPush.background(getApplicationContext())), "Alveren-push-registration").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        return true;
    }
}
