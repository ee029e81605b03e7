package com.talbero.control.simulation.automation.event;

/**
 * SimUtrSchedulerEventType.
 */
public interface SimUtrSchedulerEventType {

}
