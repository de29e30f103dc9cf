/*
 * Job target for the Firebase dispatcher: onStartJob only logs and returns false, meaning no work
 * remains, and onStopJob returns false, so a stopped job is not retried.
 */
package com.pelterel.firebase;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class SipJobService extends JobService {
    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        return false;
    }
}
