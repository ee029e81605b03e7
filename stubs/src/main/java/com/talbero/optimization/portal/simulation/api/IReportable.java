package com.talbero.optimization.portal.simulation.api;

import java.util.Collection;

/** Stand-in for the optimisation library's agent that reports metrics: only what this module implements. */
public interface IReportable {

    /** @return a text report */
    String report();

    /** @return the summary metrics */
    Collection<ISimulationMetrics> getMetrics();

    /** @return the detailed metrics */
    Collection<ISimulationMetrics> getDetailMetrics();
}
