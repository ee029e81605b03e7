package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's data types of snapshot calculators: the types this module uses. */
public enum SnapshotCalculatorDataTypeEnum {
    /** One integer. */
    INT_SCALAR,
    /** A vector of integers. */
    INT_VECTOR,
    /** A matrix of integers. */
    INT_MATRIX,
    /** One number. */
    DOUBLE_SCALAR,
    /** A vector of numbers. */
    DOUBLE_VECTOR,
    /** A matrix of numbers. */
    DOUBLE_MATRIX,
    /** A vector of strings. */
    STRING_VECTOR,
    /** A matrix of strings. */
    STRING_MATRIX;

    /**
     * @param inCalculatorName the name of the data in the solver model
     * @return an empty calculator of this type
     */
    public IIlogInputCalculator createInputCalculator(@NotNull final String inCalculatorName) {
        switch (this) {
            case INT_SCALAR:
                return new BasicIntScalarCalculator(inCalculatorName);
            case INT_VECTOR:
                return new BasicIntVectorCalculator(inCalculatorName);
            case INT_MATRIX:
                return new BasicIntMatrixCalculator(inCalculatorName);
            case DOUBLE_SCALAR:
                return new BasicDoubleScalarCalculator(inCalculatorName);
            case DOUBLE_VECTOR:
                return new BasicDoubleVectorCalculator(inCalculatorName);
            case DOUBLE_MATRIX:
                return new BasicDoubleMatrixCalculator(inCalculatorName);
            case STRING_VECTOR:
                return new BasicStringVectorCalculator(inCalculatorName);
            default:
                return new BasicStringMatrixCalculator(inCalculatorName);
        }
    }
}
