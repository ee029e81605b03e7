package com.talbero.control.portal.optimization.agv.calculators;

import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An input calculator that stands for several: running it yields the calculators with their data.
 */
public interface IAhtCompositeInputCalculator extends IAhtInputCalculator {

    /**
     * Computes the calculators this one stands for from the model.
     *
     * @param inModel the model
     * @param inJobStepPlanner the planner of job step estimates
     * @param inAssertionCollector collects the problems found
     * @return the calculators with their data
     */
    List<IIlogInputCalculator> run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner,
                                   @NotNull AssertionCollector inAssertionCollector);

    /**
     * @return the settings of the calculators this one stands for, in the order run yields them
     */
    List<BasicInputCalculatorSetting> getCalculatorSettings();
}
