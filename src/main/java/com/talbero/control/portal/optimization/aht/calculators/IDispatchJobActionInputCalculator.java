package com.talbero.control.portal.optimization.aht.calculators;

import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the input calculator of which action types each job may be dispatched with.
 */
public interface IDispatchJobActionInputCalculator {

    /**
     * @return the calculator, with its data
     */
    IIlogInputCalculator createDispatchJobActionCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector);

    /**
     * @return the setting of the calculator
     */
    @NotNull
    BasicInputCalculatorSetting getDispatchJobActionInputCalculatorSetting();
}
