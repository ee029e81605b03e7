package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's calculator of a matrix of numbers: a value holder of what is set. */
public class BasicDoubleMatrixCalculator extends AbstractBasicCalculator {

    /** Numbers at or beyond this size count as infinite for the solver. */
    private static final double VERY_LARGE_NUMBER_THRESHOLD = 1.0e20;

    /**
     * @param inCalculatorName the name of the data in the solver model
     */
    public BasicDoubleMatrixCalculator(@NotNull final String inCalculatorName) {
        super(inCalculatorName);
    }

    /**
     * @return the number that marks an entry without a value
     */
    public static double getNaN() {
        return Double.NaN;
    }

    /**
     * @return the size at or beyond which a number counts as infinite for the solver
     */
    public static double getVeryLargeNumberThreshold() {
        return VERY_LARGE_NUMBER_THRESHOLD;
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return SnapshotCalculatorDataTypeEnum.DOUBLE_MATRIX;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _data != null;
    }

    /**
     * @param inData the matrix
     */
    public void setDataAsDoubleMatrix(final double[][] inData) {
        _data = inData;
    }

    /**
     * @return the matrix
     */
    public double[][] getDataAsDoubleMatrix() {
        return _data;
    }

    /** {@inheritDoc} */
    @Override
    public void acceptDataSource(final IIlogDataSourceWriter inDataSource) {
        inDataSource.addNumberMatrixParameter(getCalculatorName(), _data);
    }

    private double[][] _data;
}
