package com.talbero.control.portal.optimization.aht.calculators;

import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.optimization.portal.solver.ilog.BasicDoubleMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the input calculators that limit how many prime movers serve each quay zone.
 */
public interface IMaxPmLimitInputCalculator {

    /**
     * @return the calculator of how many prime movers each job and action type accounts for, with its data
     */
    BasicDoubleMatrixCalculator createPmAccountableJobActionCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector);

    /**
     * @return the calculator of the indices of the quay zones, with its data
     */
    BasicIntVectorCalculator createQcZoneIndicesCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector);

    /**
     * @return the calculator of the most prime movers each quay zone takes, with its data
     */
    BasicIntVectorCalculator createQcZoneMaxPmLimitCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector);

    /**
     * @return the calculator of which jobs are for which quay zone, with its data
     */
    BasicIntMatrixCalculator createJobIsForQcCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector);

    /**
     * @return the calculator of the index of the keep action type, with its data
     */
    BasicIntScalarCalculator createKeepActionIndexCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector);

    /**
     * @return the calculator of the index of the defer action type, with its data
     */
    BasicIntScalarCalculator createDeferActionIndexCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector);

    /**
     * @return the calculator of which dispatches to busy workers count towards the prime mover limit, with its data
     */
    BasicIntMatrixCalculator createShouldCountD2BForMaxPmCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector);

    /**
     * @return the setting of the should count D2B for max PM calculator
     */
    @NotNull
    BasicInputCalculatorSetting getShouldCountD2BForMaxPmCalculatorSetting();

    /**
     * @return the setting of the keep action index calculator
     */
    @NotNull
    BasicInputCalculatorSetting getKeepActionIndexCalculatorSetting();

    /**
     * @return the setting of the defer action index calculator
     */
    @NotNull
    BasicInputCalculatorSetting getDeferActionIndexCalculatorSetting();

    /**
     * @return the setting of the job is for QC calculator
     */
    @NotNull
    BasicInputCalculatorSetting getJobIsForQcCalculatorSetting();

    /**
     * @return the setting of the QC zone max PM limit calculator
     */
    @NotNull
    BasicInputCalculatorSetting getQCZoneMaxPmLimitCalculatorSetting();

    /**
     * @return the setting of the QC zone indices calculator
     */
    @NotNull
    BasicInputCalculatorSetting getQCZoneIndicesCalculatorSetting();

    /**
     * @return the setting of the PM accountable job action calculator
     */
    @NotNull
    BasicInputCalculatorSetting getPmAccountableJobActionCalculatorSetting();
}
