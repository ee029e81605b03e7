package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's kinds of solver model element a solution is read from. */
public enum IlogSolutionDataTypeEnum {
    /** A parameter of the model. */
    PARAM;

    /**
     * @param inCalculatorName the name of the element
     * @param inDataType the type of its data
     * @return an empty solution calculator of the element
     */
    public IIlogSolutionCalculator createSolutionCalculator(@NotNull final String inCalculatorName,
                                                           @NotNull final SnapshotCalculatorDataTypeEnum inDataType) {
        return new BasicIlogSolutionCalculator(inCalculatorName, this, inDataType);
    }
}
