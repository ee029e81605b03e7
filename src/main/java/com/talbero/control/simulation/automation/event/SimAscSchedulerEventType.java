package com.talbero.control.simulation.automation.event;

/**
 * The event-type constants of the ASC scheduler events of the automation simulation; gathered in {@link SimAutomationEventType}.
 */
public interface SimAscSchedulerEventType {
}
