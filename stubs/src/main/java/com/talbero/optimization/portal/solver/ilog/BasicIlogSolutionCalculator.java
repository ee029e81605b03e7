package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the optimisation library's solution calculator: the element of the solved model it reads, and a
 * calculator of the element's data type that holds what is read.
 */
public class BasicIlogSolutionCalculator implements IIlogSolutionCalculator {

    /**
     * @param inCalculatorName the name of the element
     * @param inSolutionDataType the kind of element
     * @param inDataType the type of the element's data
     */
    public BasicIlogSolutionCalculator(@NotNull final String inCalculatorName, @NotNull final IlogSolutionDataTypeEnum inSolutionDataType,
                                       @NotNull final SnapshotCalculatorDataTypeEnum inDataType) {
        _solutionDataType = inSolutionDataType;
        _delegate = inDataType.createInputCalculator(inCalculatorName);
    }

    /**
     * @return the calculator that holds the data read
     */
    public IIlogInputCalculator getDelegateCalculator() {
        return _delegate;
    }

    /**
     * @return the kind of element
     */
    public IlogSolutionDataTypeEnum getSolutionDataType() {
        return _solutionDataType;
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatorName() {
        return _delegate.getCalculatorName();
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return _delegate.getCalculatorDataType();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValid() {
        return _delegate.isValid();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isDataNotNull() {
        return _delegate.isDataNotNull();
    }

    /** {@inheritDoc} */
    @Override
    public void validateData(final AssertionCollector inCollector, final ISnapshotCalculatorSetting inSetting) {
        _delegate.validateData(inCollector, inSetting);
    }

    private final IlogSolutionDataTypeEnum _solutionDataType;
    private final IIlogInputCalculator _delegate;
}
