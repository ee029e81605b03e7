package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's calculator of a matrix of integers: a value holder of what is set. */
public class BasicIntMatrixCalculator extends AbstractBasicCalculator {

    /**
     * @param inCalculatorName the name of the data in the solver model
     */
    public BasicIntMatrixCalculator(@NotNull final String inCalculatorName) {
        super(inCalculatorName);
    }

    /**
     * @return the integer that marks an entry without a value
     */
    public static int getNaN() {
        return Integer.MIN_VALUE;
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return SnapshotCalculatorDataTypeEnum.INT_MATRIX;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _data != null;
    }

    /**
     * @param inData the matrix
     */
    public void setDataAsIntMatrix(final int[][] inData) {
        _data = inData;
    }

    /**
     * @return the matrix
     */
    public int[][] getDataAsIntMatrix() {
        return _data;
    }

    /** {@inheritDoc} */
    @Override
    public void acceptDataSource(final IIlogDataSourceWriter inDataSource) {
        inDataSource.addIntMatrixParameter(getCalculatorName(), _data);
    }

    private int[][] _data;
}
