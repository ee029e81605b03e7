package com.talbero.control.simulation.automation.event;

/**
 * SimZupSchedulerEventType.
 */
public interface SimZupSchedulerEventType {

}
