/*
 * Event type names for running the ASH scheduler and for signalling that it has finished.
 */
package com.talbero.control.simulation.automation.event;

public interface SimAshSchedulerEventType {

    /**
     * Event for ASH scheduler
     */
    public static final String ASH_RUN_SCHEDULER = "ASH_RUN_SCHEDULER";

    public static final String ASH_SCHEDULER_COMPLETE = "ASH_SCHEDULER_COMPLETE";
}
