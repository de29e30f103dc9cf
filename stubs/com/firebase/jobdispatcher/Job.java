// Stand-in for Firebase JobDispatcher's Job: a tag and the JobService class that runs it. No Google services.
package com.firebase.jobdispatcher;

/**
 * Keeps only the tag and service; the library's Job also carries a trigger, constraints and
 * extras.
 */
public final class Job implements JobParameters {
    private final String service;
    private final String tag;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getService() {
        return service;
    }

    public static final class Builder {
        private String service;
        private String tag;

        public Builder setService(Class<? extends JobService> serviceClass) {
            service = serviceClass.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
