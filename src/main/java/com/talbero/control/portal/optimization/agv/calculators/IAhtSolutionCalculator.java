package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicSolutionCalculatorSetting;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

/**
 * A calculator that holds part of the solver's solution and applies it to the model.
 */
public interface IAhtSolutionCalculator extends ISnapshotCalculator {

    /**
     * Applies this calculator's part of the solution to the model.
     *
     * @param inModel the model
     * @param inAssertionCollector collects the problems found
     */
    void processSolution(@NotNull IAhtModel inModel, @NotNull AssertionCollector inAssertionCollector);

    /**
     * @return the setting this calculator's data is validated against
     */
    BasicSolutionCalculatorSetting getCalculatorSetting();
}
