// Stand-in for Firebase JobDispatcher's JobService: on ACTION_EXECUTE it runs onStartJob with the
// job's tag; the job ends when onStartJob returns false or jobFinished is called (a reschedule
// starts it again at once). No Google services.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = new Job.Builder().setService(getClass()).setTag(intent.getStringExtra(EXTRA_TAG)).build();
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            startService(new Intent(ACTION_EXECUTE).setClassName(this, job.getService()).putExtra(EXTRA_TAG, job.getTag()));
        } else {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
