// Stand-in for Firebase JobDispatcher's JobParameters: what a JobService is told about its job. No Google services.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();

    String getService();
}
