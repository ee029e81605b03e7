package com.talbero.control.simulation.automation.event;

/**
 * The event-type constants of the zone use planner scheduler events of the automation simulation; gathered in {@link SimAutomationEventType}.
 */
public interface SimZupSchedulerEventType {
}
