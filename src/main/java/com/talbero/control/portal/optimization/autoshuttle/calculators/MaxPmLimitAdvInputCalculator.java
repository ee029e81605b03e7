/*
 * Assembles the seven max-PM-limit input calculators as one composite step. run gets a factory
 * from getMaxPmLimitCalculator and asks it to create each calculator from the same snapshot and
 * assertion collector. getCalculatorSettings asks a separate factory instance for the matching
 * settings, in a different order. Subclasses can override getMaxPmLimitCalculator to change the
 * implementation both methods use.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.control.portal.optimization.agv.calculators.BaseAhtCompositeInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.aht.calculators.IMaxPmLimitInputCalculator;
import com.talbero.control.portal.optimization.aht.calculators.MaxPmLimitInputCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MaxPmLimitAdvInputCalculator extends BaseAhtCompositeInputCalculator {
    @Override
    public List<IIlogInputCalculator> run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner, @NotNull AssertionCollector inAssertionCollector) {
        List<IIlogInputCalculator> calculators = new ArrayList<>();
        // Any exception, including a failed cast of the model, is logged and swallowed. The list
        // then holds only the calculators created before the failure, and it is empty if the cast
        // or the first creation fails.
        try {
            IAhtProblemSnapshot snapshot = ((AhtProblemSnapshot) inModel);
            IMaxPmLimitInputCalculator maxPmLimitInputCalculator = getMaxPmLimitCalculator();
            calculators.add(maxPmLimitInputCalculator.createPmAccountableJobActionCalculator(snapshot, inAssertionCollector));
            calculators.add(maxPmLimitInputCalculator.createQcZoneIndicesCalculator(snapshot, inAssertionCollector));
            calculators.add(maxPmLimitInputCalculator.createQcZoneMaxPmLimitCalculator(snapshot, inAssertionCollector));
            calculators.add(maxPmLimitInputCalculator.createJobIsForQcCalculator(snapshot, inAssertionCollector));
            calculators.add(maxPmLimitInputCalculator.createKeepActionIndexCalculator(snapshot, inAssertionCollector));
            calculators.add(maxPmLimitInputCalculator.createDeferActionIndexCalculator(snapshot, inAssertionCollector));
            calculators.add(maxPmLimitInputCalculator.createShouldCountD2BForMaxPmCalculator(snapshot, inAssertionCollector));
        } catch (Exception e) {
            LOGGER.error("Issue running calculator  [MaxPmLimitAdvInputCalculator] because of [" + e + "]");
        }

        // Callers get the list even after a failure, so a result with fewer than seven entries
        // shows that creation stopped early.
        return calculators;
    }

    @Override
    public List<BasicInputCalculatorSetting> getCalculatorSettings() {
        IMaxPmLimitInputCalculator calculator = getMaxPmLimitCalculator();

        // This order does not follow the creation order in run, so nothing should rely on the two
        // lists lining up by position.
        return Arrays.asList(
                calculator.getDeferActionIndexCalculatorSetting(),
                calculator.getKeepActionIndexCalculatorSetting(),
                calculator.getJobIsForQcCalculatorSetting(),
                calculator.getPmAccountableJobActionCalculatorSetting(),
                calculator.getQCZoneIndicesCalculatorSetting(),
                calculator.getQCZoneMaxPmLimitCalculatorSetting(),
                calculator.getShouldCountD2BForMaxPmCalculatorSetting());
    }

    /**
     * Returns a new factory on every call, so run and getCalculatorSettings each work with their
     * own instance.
     */
    protected IMaxPmLimitInputCalculator getMaxPmLimitCalculator() {
        return new MaxPmLimitInputCalculator();
    }

    /**
     * Used only for the failure message in run.
     */
    private static final Logger LOGGER = LogManager.getLogger(MaxPmLimitAdvInputCalculator.class);
}
