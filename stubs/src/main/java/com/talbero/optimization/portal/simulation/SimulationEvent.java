package com.talbero.optimization.portal.simulation;

/** Stand-in for the optimisation library's SimulationEvent: only what this module calls. */
public class SimulationEvent
{
}
