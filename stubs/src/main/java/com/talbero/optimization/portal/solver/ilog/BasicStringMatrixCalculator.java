package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogDataSourceWriter;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's calculator of a matrix of strings: only what this module calls. */
public class BasicStringMatrixCalculator extends AbstractBasicCalculator {

    /**
     * @param inCalculatorName the name of the data in the solver model
     */
    public BasicStringMatrixCalculator(@NotNull final String inCalculatorName) {
        super(inCalculatorName);
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return SnapshotCalculatorDataTypeEnum.STRING_MATRIX;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _data != null;
    }

    /**
     * @return the matrix, or null while none was read
     */
    public String[][] getDataAsStringMatrix() {
        return _data;
    }

    /** {@inheritDoc} */
    @Override
    public void acceptDataSource(final IIlogDataSourceWriter inDataSource) {
        inDataSource.addStringMatrixParameter(getCalculatorName(), _data);
    }

    private String[][] _data;
}
