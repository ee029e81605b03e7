/*
 * Selects the simulation events that belong to one ASC, matched by their ASCGkey attribute, and
 * drops ASC_RESUME events.
 */
package com.talbero.control.simulation.asc;

import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationEventFilter;

import java.io.Serializable;
import java.util.Objects;

/**
 * Event filter to filter events by ASC Id attribute
 */
public class SimASCIdEventFilter implements ISimulationEventFilter {

    private Serializable _ascGkey;

    public SimASCIdEventFilter(Serializable inASCgkey) {
        _ascGkey = inASCgkey;
    }

    @Override
    public boolean filter(SimulationEvent inEvent) {
        // Objects.equals lets a null key match events whose ASCGkey attribute is null.
        if ((Objects.equals(inEvent.getAttribute("ASCGkey"), _ascGkey)) && (!"ASC_RESUME".equals(inEvent.getEventType()))) { // filter out ASCResume events
            return true;
        }
        return false;
    }

}
