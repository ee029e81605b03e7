package com.talbero.control.simulation.automation.event;

/**
 * The event-type constants of the AGV reposition events of the automation simulation; gathered in {@link SimAutomationEventType}.
 */
public interface SimAgvRepositionEventType {
}
