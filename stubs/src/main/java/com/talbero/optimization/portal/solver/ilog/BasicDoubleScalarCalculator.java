package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's calculator of one number: a value holder of what is set. */
public class BasicDoubleScalarCalculator extends AbstractBasicCalculator {

    /**
     * @param inCalculatorName the name of the data in the solver model
     */
    public BasicDoubleScalarCalculator(@NotNull final String inCalculatorName) {
        super(inCalculatorName);
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return SnapshotCalculatorDataTypeEnum.DOUBLE_SCALAR;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _dataSet;
    }

    /**
     * @param inData the number
     */
    public void setDataAsDoubleScalar(final double inData) {
        _data = inData;
        _dataSet = true;
    }

    /**
     * @return the number
     */
    public double getDataAsDoubleScalar() {
        return _data;
    }

    /**
     * @param inMatrix a matrix whose first cell is the number
     */
    public void setDataFromMatrix(@NotNull final double[][] inMatrix) {
        setDataAsDoubleScalar(inMatrix[0][0]);
    }

    /** {@inheritDoc} */
    @Override
    public void acceptDataSource(final IIlogDataSourceWriter inDataSource) {
        inDataSource.addNumberParameter(getCalculatorName(), _data);
    }

    private double _data;
    private boolean _dataSet;
}
