package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the optimisation library's setting of a solution calculator: a value holder of what is set. */
public class BasicSolutionCalculatorSetting implements ISnapshotCalculatorSetting {

    /**
     * @param inCalculatorName the name of the element of the solved model
     * @param inSolutionDataType the kind of element
     * @param inDataType the type of the element's data
     * @param inCalculatorType whether the calculator feeds the model or reads its result
     * @param inAgendaGroup the agenda group the calculator runs in
     */
    public BasicSolutionCalculatorSetting(@NotNull final String inCalculatorName, @NotNull final IlogSolutionDataTypeEnum inSolutionDataType,
                                          @NotNull final SnapshotCalculatorDataTypeEnum inDataType,
                                          @NotNull final SnapshotCalculatorType inCalculatorType, final int inAgendaGroup) {
        this(inCalculatorName, inSolutionDataType, inDataType, inCalculatorType, inAgendaGroup, 0);
    }

    /**
     * @param inCalculatorName the name of the element of the solved model
     * @param inSolutionDataType the kind of element
     * @param inDataType the type of the element's data
     * @param inCalculatorType whether the calculator feeds the model or reads its result
     * @param inAgendaGroup the agenda group the calculator runs in
     * @param inSalience the order of the calculator within its agenda group
     */
    public BasicSolutionCalculatorSetting(@NotNull final String inCalculatorName, @NotNull final IlogSolutionDataTypeEnum inSolutionDataType,
                                          @NotNull final SnapshotCalculatorDataTypeEnum inDataType,
                                          @NotNull final SnapshotCalculatorType inCalculatorType, final int inAgendaGroup, final int inSalience) {
        _calculatorName = inCalculatorName;
        _solutionDataType = inSolutionDataType;
        _dataType = inDataType;
        _calculatorType = inCalculatorType;
        _agendaGroup = inAgendaGroup;
        _salience = inSalience;
    }

    /** {@inheritDoc} */
    @Override
    public String getCalculatorName() {
        return _calculatorName;
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorDataTypeEnum getCalculatorDataType() {
        return _dataType;
    }

    /** {@inheritDoc} */
    @Override
    public SnapshotCalculatorType getCalculatorType() {
        return _calculatorType;
    }

    /**
     * @return the kind of element
     */
    public IlogSolutionDataTypeEnum getSolutionDataType() {
        return _solutionDataType;
    }

    private final String _calculatorName;
    private final IlogSolutionDataTypeEnum _solutionDataType;
    private final SnapshotCalculatorDataTypeEnum _dataType;
    private final SnapshotCalculatorType _calculatorType;
    private final int _agendaGroup;
    private final int _salience;
}
