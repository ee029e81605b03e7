package com.talbero.control.simulation.automation.event;

/**
 * SimOtrSchedulerEventType.
 */
public interface SimOtrSchedulerEventType {

}
