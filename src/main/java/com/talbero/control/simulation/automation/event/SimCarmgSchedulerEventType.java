package com.talbero.control.simulation.automation.event;

/**
 * The event-type constants of the CARMG scheduler events of the automation simulation; gathered in {@link SimAutomationEventType}.
 */
public interface SimCarmgSchedulerEventType {
}
