package com.talbero.framework.quartz;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.SchedulerRepository;

import java.util.Collections;

/**
 * Stand-in for the host platform's scheduled-job description: Quartz's job detail keeping what is set, fired on and
 * deleted from the host's running Quartz scheduler (found by its name in Quartz's scheduler repository).
 */
public class QuartzJobDetail extends JobDetailImpl {

    /** The name of the host's Quartz scheduler. */
    public static final String SCHEDULER_NAME = "ControlModule";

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

    /**
     * Puts the job, with its parameters, on the host's scheduler under its trigger, or to run now when it has none; a
     * job already stored under its name is replaced, with its trigger of the same name.
     */
    public void fire() {
        final Trigger trigger = _trigger != null ? _trigger : TriggerBuilder.newTrigger().startNow().build();
        try {
            scheduler().scheduleJob(this, Collections.singleton(trigger), true);
        } catch (SchedulerException e) {
            throw new IllegalStateException("job " + getKey() + " could not be scheduled", e);
        }
        _scheduled = Boolean.TRUE;
    }

    /**
     * Removes the job and its triggers from the host's scheduler.
     * @return whether the job was stored there
     */
    public boolean deleteJob() throws DeleteJobException {
        final boolean deleted;
        try {
            deleted = scheduler().deleteJob(getKey());
        } catch (SchedulerException e) {
            throw new DeleteJobException("job " + getKey() + " could not be deleted: " + e.getMessage());
        }
        _scheduled = Boolean.FALSE;
        return deleted;
    }

    /** @return the host's running scheduler */
    @NotNull
    private static Scheduler scheduler() {
        final Scheduler scheduler = SchedulerRepository.getInstance().lookup(SCHEDULER_NAME);
        if (scheduler == null) {
            throw new UnsupportedOperationException("host scheduler is not available");
        }
        return scheduler;
    }
}
