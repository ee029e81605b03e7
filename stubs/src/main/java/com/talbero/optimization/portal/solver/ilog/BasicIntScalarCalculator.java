package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's calculator of one integer: a value holder of what is set. */
public class BasicIntScalarCalculator extends AbstractBasicCalculator {

    /**
     * @param inCalculatorName the name of the data in the solver model
     */
    public BasicIntScalarCalculator(@NotNull final String inCalculatorName) {
        super(inCalculatorName);
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return SnapshotCalculatorDataTypeEnum.INT_SCALAR;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _dataSet;
    }

    /**
     * @param inData the integer
     */
    public void setDataAsIntScalar(final int inData) {
        _data = inData;
        _dataSet = true;
    }

    /**
     * @return the integer
     */
    public int getDataAsIntScalar() {
        return _data;
    }

    /**
     * @param inMatrix a matrix whose first cell is the integer
     */
    public void setDataFromMatrix(@NotNull final int[][] inMatrix) {
        setDataAsIntScalar(inMatrix[0][0]);
    }

    /** {@inheritDoc} */
    @Override
    public void acceptDataSource(final IIlogDataSourceWriter inDataSource) {
        inDataSource.addIntParameter(getCalculatorName(), _data);
    }

    private int _data;
    private boolean _dataSet;
}
