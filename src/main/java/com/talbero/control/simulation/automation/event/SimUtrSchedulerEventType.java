package com.talbero.control.simulation.automation.event;

/**
 * The event-type constants of the UTR scheduler events of the automation simulation; gathered in {@link SimAutomationEventType}.
 */
public interface SimUtrSchedulerEventType {
}
