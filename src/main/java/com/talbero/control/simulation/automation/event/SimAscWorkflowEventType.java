package com.talbero.control.simulation.automation.event;

/**
 * SimAscWorkflowEventType.
 */
public interface SimAscWorkflowEventType {

}
