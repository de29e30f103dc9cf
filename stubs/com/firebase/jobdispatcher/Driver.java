// Stand-in for Firebase JobDispatcher's Driver: something that runs scheduled jobs. No Google services.
package com.firebase.jobdispatcher;

public interface Driver {
    int schedule(Job job);
}
