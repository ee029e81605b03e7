package com.talbero.control.simulation.automation.event;

/**
 * SimAgvWorkflowEventType.
 */
public interface SimAgvWorkflowEventType {

}
