package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's calculator of a vector of strings: a value holder of what is set. */
public class BasicStringVectorCalculator extends AbstractBasicCalculator {

    /**
     * @param inCalculatorName the name of the data in the solver model
     */
    public BasicStringVectorCalculator(@NotNull final String inCalculatorName) {
        super(inCalculatorName);
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return SnapshotCalculatorDataTypeEnum.STRING_VECTOR;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _data != null;
    }

    /**
     * @param inData the vector
     */
    public void setDataAsStringVector(final String[] inData) {
        _data = inData;
    }

    /**
     * @return the vector
     */
    public String[] getDataAsStringVector() {
        return _data;
    }

    /**
     * @param inMatrix a matrix of one row, which is the vector, or else of one column, whose cells are the vector
     */
    public void setDataFromMatrix(@NotNull final String[][] inMatrix) {
        if (inMatrix.length == 1) {
            setDataAsStringVector(inMatrix[0].clone());
            return;
        }
        final String[] data = new String[inMatrix.length];
        for (int i = 0; i < inMatrix.length; i++) {
            data[i] = inMatrix[i][0];
        }
        setDataAsStringVector(data);
    }

    /** {@inheritDoc} */
    @Override
    public void acceptDataSource(final IIlogDataSourceWriter inDataSource) {
        inDataSource.addStringVectorParameter(getCalculatorName(), _data);
    }

    private String[] _data;
}
