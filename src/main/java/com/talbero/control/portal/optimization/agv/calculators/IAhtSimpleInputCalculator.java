package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

/**
 * An input calculator that computes its own data from the model.
 */
public interface IAhtSimpleInputCalculator extends IAhtInputCalculator {

    /**
     * Computes this calculator's data from the model.
     *
     * @param inModel the model
     * @param inJobStepPlanner the planner of job step estimates
     * @param inAssertionCollector collects the problems found
     */
    void run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector);

    /**
     * @return the setting this calculator's data is validated against
     */
    BasicInputCalculatorSetting getCalculatorSetting();
}
