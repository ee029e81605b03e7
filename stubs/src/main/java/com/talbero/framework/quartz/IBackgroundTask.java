package com.talbero.framework.quartz;

import com.talbero.framework.portal.UserContext;
import org.quartz.JobExecutionContext;

/** Stand-in for the host platform's background task: only what this module implements. */
@FunctionalInterface
public interface IBackgroundTask {

    /** Does the task's work. */
    void perform(JobExecutionContext inJobExecutionContext, UserContext inContext);
}
