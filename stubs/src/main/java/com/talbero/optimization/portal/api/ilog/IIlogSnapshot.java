package com.talbero.optimization.portal.api.ilog;

import java.util.List;

/** Stand-in for the optimisation library's snapshot of a solver model: its calculators. */
public interface IIlogSnapshot {

    /**
     * @return the configuration calculators
     */
    List<ISnapshotCalculator> getConfigurationCalculators();

    /**
     * @return the input calculators
     */
    List<IIlogInputCalculator> getInputCalculators();

    /**
     * @return the solution calculators
     */
    List<IIlogSolutionCalculator> getSolutionCalculators();
}
