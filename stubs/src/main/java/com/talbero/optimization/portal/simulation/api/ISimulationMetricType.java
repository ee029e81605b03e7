package com.talbero.optimization.portal.simulation.api;

/** Stand-in for the optimisation library's ISimulationMetricType: only what this module calls. */
public interface ISimulationMetricType
{
}
