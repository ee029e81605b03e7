package com.talbero.control.simulation.automation.event;

/**
 * SimQcWorkflowEventType.
 */
public interface SimQcWorkflowEventType {

}
