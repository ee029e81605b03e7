package com.talbero.optimization.portal.simulation.api;

import com.talbero.optimization.portal.simulation.SimulationEvent;

/** Stand-in for the optimisation library's filter of scheduled simulation events: only what this module implements. */
public interface ISimulationEventFilter {

    /** @return whether the event matches */
    boolean filter(SimulationEvent inEvent);
}
