package com.talbero.optimization.portal.simulation.api;

/** Stand-in for the optimisation library's type of a simulation metric (a marker): only what this module implements. */
public interface ISimulationMetricType {
}
