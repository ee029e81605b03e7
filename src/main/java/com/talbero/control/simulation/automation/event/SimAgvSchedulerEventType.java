package com.talbero.control.simulation.automation.event;

/**
 * SimAgvSchedulerEventType.
 */
public interface SimAgvSchedulerEventType {

}
