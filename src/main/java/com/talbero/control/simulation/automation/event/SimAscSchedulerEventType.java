package com.talbero.control.simulation.automation.event;

/**
 * SimAscSchedulerEventType.
 */
public interface SimAscSchedulerEventType {

}
