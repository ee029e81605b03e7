package com.talbero.optimization.portal.solver.ilog;

import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;

/** Stand-in for the optimisation library's base solve strategy of snapshot solvers: only what this module calls. */
public abstract class AbstractIlogSnapshotSolveStrategy extends AbstractSolveStrategy {

    /**
     * Reads the calculator's element from the solved model; that needs the native solver engine, which this build
     * does not hold.
     *
     * @param inCalculator the calculator to fill
     * @throws UnsupportedOperationException always
     */
    public void fetchCalculatorData(final IIlogSolutionCalculator inCalculator) {
        throw new UnsupportedOperationException("the native solver engine is not available");
    }
}
