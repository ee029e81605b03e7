package com.talbero.control.simulation.automation.event;

/**
 * SimCarmgSchedulerEventType.
 */
public interface SimCarmgSchedulerEventType {

}
