package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a group of the input calculators of an advanced scheduling problem.
 */
public interface IAgvInputCalculatorBuilder {

    /**
     * @param inJobStepPlanner the planner of job step estimates
     * @param inSnapshot the problem
     * @param inControlActionBuilder builds the control actions the calculators need
     * @param inAssertionCollector collects the problems found
     * @return the calculators with their data
     */
    List<IIlogInputCalculator> build(@NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull IAhtProblemSnapshot inSnapshot,
                                     @NotNull IAgvControlActionBuilder inControlActionBuilder, @NotNull AssertionCollector inAssertionCollector);
}
