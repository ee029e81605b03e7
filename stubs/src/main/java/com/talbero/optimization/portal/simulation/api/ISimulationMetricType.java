package com.talbero.optimization.portal.simulation.api;

/** Stand-in for the optimisation library's type of a simulation metric: only what this module implements and calls. */
public interface ISimulationMetricType {

    /** @return the type's name (an enum constant's name where the type is an enum) */
    String name();
}
