package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's calculator of a vector of integers: a value holder of what is set. */
public class BasicIntVectorCalculator extends AbstractBasicCalculator {

    /**
     * @param inCalculatorName the name of the data in the solver model
     */
    public BasicIntVectorCalculator(@NotNull final String inCalculatorName) {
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
        return SnapshotCalculatorDataTypeEnum.INT_VECTOR;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _data != null;
    }

    /**
     * @param inData the vector
     */
    public void setDataAsIntVector(final int[] inData) {
        _data = inData;
    }

    /**
     * @return the vector
     */
    public int[] getDataAsIntVector() {
        return _data;
    }

    /**
     * @param inMatrix a matrix of one row, which is the vector, or else of one column, whose cells are the vector
     */
    public void setDataFromMatrix(@NotNull final int[][] inMatrix) {
        if (inMatrix.length == 1) {
            setDataAsIntVector(inMatrix[0].clone());
            return;
        }
        final int[] data = new int[inMatrix.length];
        for (int i = 0; i < inMatrix.length; i++) {
            data[i] = inMatrix[i][0];
        }
        setDataAsIntVector(data);
    }

    /** {@inheritDoc} */
    @Override
    public void acceptDataSource(final IIlogDataSourceWriter inDataSource) {
        inDataSource.addIntArrayParameter(getCalculatorName(), _data);
    }

    private int[] _data;
}
