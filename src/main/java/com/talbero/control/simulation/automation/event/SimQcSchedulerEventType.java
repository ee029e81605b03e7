package com.talbero.control.simulation.automation.event;

/**
 * SimQcSchedulerEventType.
 */
public interface SimQcSchedulerEventType {

}
