package com.talbero.framework.quartz;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/** Stand-in for the host platform's base of interruptable Quartz jobs: only what this module calls and overrides. */
public abstract class InterruptableQuartzJobBean implements InterruptableJob {

    private volatile boolean _interrupted;

    @Override
    public void execute(final JobExecutionContext inContext) throws JobExecutionException {
        executeInternal(inContext);
    }

    /** Does the job's work. */
    protected abstract void executeInternal(JobExecutionContext inContext) throws JobExecutionException;

    /** @return whether the job may be interrupted */
    public boolean isInterruptable() {
        return false;
    }

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        if (!isInterruptable()) {
            throw new UnableToInterruptJobException(getClass().getName() + " is not interruptable");
        }
        _interrupted = true;
    }

    /** @return whether the job has been interrupted */
    protected boolean isInterrupted() {
        return _interrupted;
    }
}
