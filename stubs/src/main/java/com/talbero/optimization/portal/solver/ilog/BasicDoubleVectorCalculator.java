package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's calculator of a vector of numbers: a value holder of what is set. */
public class BasicDoubleVectorCalculator extends AbstractBasicCalculator {

    /**
     * @param inCalculatorName the name of the data in the solver model
     */
    public BasicDoubleVectorCalculator(@NotNull final String inCalculatorName) {
        super(inCalculatorName);
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return SnapshotCalculatorDataTypeEnum.DOUBLE_VECTOR;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _data != null;
    }

    /**
     * @param inMatrix a matrix of one row, which is the vector, or else of one column, whose cells are the vector
     */
    public void setDataFromMatrix(@NotNull final double[][] inMatrix) {
        if (inMatrix.length == 1) {
            _data = inMatrix[0].clone();
            return;
        }
        final double[] data = new double[inMatrix.length];
        for (int i = 0; i < inMatrix.length; i++) {
            data[i] = inMatrix[i][0];
        }
        _data = data;
    }

    /** {@inheritDoc} */
    @Override
    public void acceptDataSource(final IIlogDataSourceWriter inDataSource) {
        inDataSource.addNumberArrayParameter(getCalculatorName(), _data);
    }

    private double[] _data;
}
