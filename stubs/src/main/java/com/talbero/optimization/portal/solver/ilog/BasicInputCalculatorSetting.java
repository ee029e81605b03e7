package com.talbero.optimization.portal.solver.ilog;

import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

/** Stand-in for the optimisation library's setting of an input calculator: a value holder of what is set. */
public class BasicInputCalculatorSetting implements ISnapshotCalculatorSetting {

    /**
     * @param inCalculatorName the name of the data in the solver model
     * @param inDataType the type of the data
     * @param inAgendaGroup the agenda group the calculator runs in
     */
    public BasicInputCalculatorSetting(@NotNull final String inCalculatorName, @NotNull final SnapshotCalculatorDataTypeEnum inDataType,
                                       final int inAgendaGroup) {
        this(inCalculatorName, inDataType, Collections.emptyList(), inAgendaGroup, 0);
    }

    /**
     * @param inCalculatorName the name of the data in the solver model
     * @param inDataType the type of the data
     * @param inAgendaGroup the agenda group the calculator runs in
     * @param inSalience the order of the calculator within its agenda group
     */
    public BasicInputCalculatorSetting(@NotNull final String inCalculatorName, @NotNull final SnapshotCalculatorDataTypeEnum inDataType,
                                       final int inAgendaGroup, final int inSalience) {
        this(inCalculatorName, inDataType, Collections.emptyList(), inAgendaGroup, inSalience);
    }

    /**
     * @param inCalculatorName the name of the data in the solver model
     * @param inDataType the type of the data
     * @param inIndexSetNames the names of the model's sets the data is indexed by, one a dimension
     * @param inAgendaGroup the agenda group the calculator runs in
     * @param inSalience the order of the calculator within its agenda group
     */
    public BasicInputCalculatorSetting(@NotNull final String inCalculatorName, @NotNull final SnapshotCalculatorDataTypeEnum inDataType,
                                       @NotNull final List<String> inIndexSetNames, final int inAgendaGroup, final int inSalience) {
        _calculatorName = inCalculatorName;
        _dataType = inDataType;
        _indexSetNames = List.copyOf(inIndexSetNames);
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

    /**
     * @return {@link SnapshotCalculatorType#INPUT}
     */
    @Override
    public SnapshotCalculatorType getCalculatorType() {
        return SnapshotCalculatorType.INPUT;
    }

    private final String _calculatorName;
    private final SnapshotCalculatorDataTypeEnum _dataType;
    private final List<String> _indexSetNames;
    private final int _agendaGroup;
    private final int _salience;
}
