package com.talbero.control.simulation.automation.event;

/**
 * SimCheEventType.
 */
public interface SimCheEventType {

}
