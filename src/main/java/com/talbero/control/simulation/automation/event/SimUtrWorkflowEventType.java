package com.talbero.control.simulation.automation.event;

/**
 * SimUtrWorkflowEventType.
 */
public interface SimUtrWorkflowEventType {

}
