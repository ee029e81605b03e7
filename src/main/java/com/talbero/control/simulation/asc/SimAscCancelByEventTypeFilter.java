/*
 * Selects simulation events whose type equals the type given at construction, returning true for
 * each match.
 */
package com.talbero.control.simulation.asc;

import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationEventFilter;

/**
 * Event filter to filter out events by Event type
 */
public class SimAscCancelByEventTypeFilter implements ISimulationEventFilter{

    private String _eventType;

    public SimAscCancelByEventTypeFilter(String inEnventType) {
        _eventType = inEnventType;
    }

    @Override
    public boolean filter(SimulationEvent inEvent) {

        // getEventType() is dereferenced, so an event with a null type throws
        // NullPointerException.
        if (inEvent.getEventType().equals(_eventType))
            return true;

        return false;
    }
}
