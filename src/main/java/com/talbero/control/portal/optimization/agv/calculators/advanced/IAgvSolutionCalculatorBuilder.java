package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.solver.ilog.AbstractIlogSnapshotSolveStrategy;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the solution calculators of an advanced scheduling problem.
 */
public interface IAgvSolutionCalculatorBuilder {

    /**
     * @param inSnapshot the problem
     * @param inStrategy the solve strategy the solution comes from
     * @param inAssertionCollector collects the problems found
     * @return the solution calculators
     */
    List<IIlogSolutionCalculator> build(@NotNull AhtProblemSnapshot inSnapshot, @NotNull AbstractIlogSnapshotSolveStrategy inStrategy,
                                        @NotNull AssertionCollector inAssertionCollector);
}
