package com.talbero.control.simulation.automation.event;

/**
 * SimAgvRepositionEventType.
 */
public interface SimAgvRepositionEventType {

}
