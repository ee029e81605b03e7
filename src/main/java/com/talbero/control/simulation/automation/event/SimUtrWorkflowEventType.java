package com.talbero.control.simulation.automation.event;

/**
 * The event-type constants of the UTR workflow events of the automation simulation; gathered in {@link SimAutomationEventType}.
 */
public interface SimUtrWorkflowEventType {
}
