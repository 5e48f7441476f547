/* Stand-in for the platform (kd.bos): only what this module calls; not the platform's code. */
package kd.bos.schedule.api;

import java.util.Map;

/** A job to dispatch: which task class to run, for whom, with which params. */
public class JobInfo {

    private long runByUserId;
    private String appId;
    private String number;
    private JobType jobType;
    private Map<String, Object> params;
    private String taskClassname;
    private boolean runConcurrently;

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public boolean isRunConcurrently() {
        return runConcurrently;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }
}
