package com.talbero.control.simulation.automation.event;

/**
 * SimOtrWorkflowEventType.
 */
public interface SimOtrWorkflowEventType {

}
