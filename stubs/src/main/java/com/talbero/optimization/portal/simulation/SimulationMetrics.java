package com.talbero.optimization.portal.simulation;

/** Stand-in for the optimisation library's SimulationMetrics: only what this module calls. */
public class SimulationMetrics implements com.talbero.optimization.portal.simulation.api.ISimulationMetrics
{
}
