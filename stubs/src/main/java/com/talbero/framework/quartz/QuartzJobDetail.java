package com.talbero.framework.quartz;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.Job;
import org.quartz.Trigger;
import org.quartz.impl.JobDetailImpl;

/**
 * Stand-in for the host platform's scheduled-job description: Quartz's job detail keeping what is set.
 * Scheduling itself is the host's and not part of this build.
 */
public class QuartzJobDetail extends JobDetailImpl {

    private Trigger _trigger;
    private boolean _jobClustered;
    private String _executionNode;
    private Boolean _scheduled;

    /**
     * @param inName the job's name
     * @param inJobClass the job's class
     */
    public QuartzJobDetail(@NotNull final String inName, @NotNull final Class<? extends Job> inJobClass) {
        super(inName, null, inJobClass);
    }

    /**
     * @param inName the job's name
     * @param inGroup the job's group
     * @param inJobClass the job's class
     */
    public QuartzJobDetail(@NotNull final String inName, @Nullable final String inGroup, @NotNull final Class<? extends Job> inJobClass) {
        super(inName, inGroup, inJobClass);
    }

    /** @return the job's trigger */
    public Trigger getTrigger() {
        return _trigger;
    }

    /** @param inTrigger the job's trigger */
    public void setTrigger(final Trigger inTrigger) {
        _trigger = inTrigger;
    }

    /** @param inJobClustered whether the job runs once in the cluster */
    public void setJobClustered(final boolean inJobClustered) {
        _jobClustered = inJobClustered;
    }

    /** @param inExecutionNode the node the job runs on */
    public void setExecutionNode(final String inExecutionNode) {
        _executionNode = inExecutionNode;
    }

    /** @param inScheduled whether the job has been scheduled */
    public void setScheduled(final Boolean inScheduled) {
        _scheduled = inScheduled;
    }

    /** @return whether the job has been scheduled */
    public boolean isJobScheduled() {
        return Boolean.TRUE.equals(_scheduled);
    }

    /** Sets a parameter of the job. */
    public void setJobParm(@NotNull final String inKey, @Nullable final Object inValue) {
        getJobDataMap().put(inKey, inValue);
    }

    /** @return a parameter of the job, or null */
    public Object getJobParmValue(@NotNull final String inKey) {
        return getJobDataMap().get(inKey);
    }

    /** Runs the job now. */
    public void fire() {
        throw new UnsupportedOperationException("host scheduler is not available");
    }

    /** Removes the job from the scheduler. */
    public boolean deleteJob() throws DeleteJobException {
        throw new UnsupportedOperationException("host scheduler is not available");
    }
}
