package com.talbero.control.simulation.automation.event;

/**
 * Event type names for AHT repositioning.
 */
public interface SimAhtRepositionEventType {
    /**
     * Completion of AHT reposition event.
     */
    public static final String AHT_REPOSITION_COMPLETE = "AHT_REPOSITION_COMPLETE";
}
