package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.IAgvCalculators;
import com.talbero.optimization.portal.api.ilog.IIlogSnapshot;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface is the main interface that defines the data structure that
 * passes to the Ilog process.
 * It needs to be implemented by the <code>AgvProblemSnapshot</code> class.
 *
 */
public interface IAgvProblemSnapshot extends IIlogSnapshot, IOptionalProperties {

    /**
     * Library name for the AGV model (basic/advanced configuration + Input) used by OPS
     */
    String BASIC_CONFIGURATION_LIBRARY = "AgvModelBasicConfigurationReader";
    /**
     * Library name for the resources (Calculators) added to the AGV model (BASIC input) used by OPS
     */
    String BASIC_INPUT_CALCULATOR_RESOURCES = "agvBasicInputCalculatorResources";
    /**
     * Library name for the resources (Calculators) added to the AGV model (BASIC solution) used by OPS
     */
    String BASIC_SOLUTION_CALCULATOR_RESOURCES = "agvBasicSolutionCalculatorResources";
    /**
     * Library name for the AGV model (basic/advanced configuration + ADVANCED Input) used by OPS
     */
    String ADVANCED_CONFIGURATION_LIBRARY = "AgvModelAdvancedConfigurationReader";
    /**
     * Library name for the resources (Calculators) added to the Advanced AGV model (local batches) used by OPS
     */
    String ADVANCED_CONFIGURATION_CALCULATOR_RESOURCES = "agvAdvancedConfigurationCalculatorResources";
    /**
     * Library name for the resources (Calculators) added to the AGV model (ADVANCED input) used by OPS
     */
    String ADVANCED_INPUT_CALCULATOR_RESOURCES = "agvAdvancedInputCalculatorResources";
    /**
     * Library name for the resources (Calculators) added to the AGV model (ADVANCED solution) used by OPS
     */
    String ADVANCED_SOLUTION_CALCULATOR_RESOURCES = "agvAdvancedSolutionCalculatorResources";
    /**
     * Library name for the resources (Calculators) added to AGV optimizer for SolveStatus determination
     */
    String SOLVE_STATUS_HANDLER = "AgvSchedulerSolveStatusHandler";


    /**
     * The AGV model this snapshot carries to the optimizer. Declared non-null, so callers need no
     * null check.
     */
    @NotNull
    IAgvModel getModel();

    /**
     * The calculators attached to this snapshot. Declared non-null, like the model.
     */
    @NotNull
    IAgvCalculators getCalculators();

    /**
     * Looks up a single calculator by its name. The result is nullable, so callers must handle a
     * name that resolves to nothing.
     */
    @Nullable
    ISnapshotCalculator findCalculator(@NotNull String inCalculator);


}
