package com.talbero.control.simulation.automation.event;

/**
 * SimCarmgWorkflowEventType.
 */
public interface SimCarmgWorkflowEventType {

}
