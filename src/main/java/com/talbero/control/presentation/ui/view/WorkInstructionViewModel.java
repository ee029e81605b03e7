/*
 * Holds an immutable snapshot of one work instruction for the UI. The constructor stores twelve
 * values and copies them, in a fixed order, into the inherited list that the
 * StringCompressibleModel base serializes.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import org.jetbrains.annotations.NotNull;

public class WorkInstructionViewModel extends StringCompressibleModel {

    private final int _gkey;
    private final String _unitId;
    private final String _wqName;
    private final int _wqOrder;
    private final int _sequence;
    private final String _moveKind;
    private final String _moveStage;
    private final boolean _ecStateDispatch;
    private final boolean _ecStateItvDispatch;
    private final String _cheShortName;
    private final String _estimatedMoveTime;
    private final int _ecAlarmCount;

    /**
     * String arguments are annotated as non-null. The int and boolean arguments are boxed when
     * they go into the value list.
     */
    public WorkInstructionViewModel(int inGkey, @NotNull String inUnitId, @NotNull String inWqName, int inWqOrder, int inSequence,
                                    @NotNull String inMoveKind, @NotNull String inMoveStage, boolean inEcStateDispatch, boolean inEcStateItvDispatch,
                                    @NotNull String inCheShortName, @NotNull String inEstimatedMoveTime, int inEcAlarmCount) {
        _gkey = inGkey;
        _unitId = inUnitId;
        _wqName = inWqName;
        _wqOrder = inWqOrder;
        _sequence = inSequence;
        _moveKind = inMoveKind;
        _moveStage = inMoveStage;
        _ecStateDispatch = inEcStateDispatch;
        _ecStateItvDispatch = inEcStateItvDispatch;
        _cheShortName = inCheShortName;
        _estimatedMoveTime = inEstimatedMoveTime;
        _ecAlarmCount = inEcAlarmCount;

        // The list order, with gkey first and alarm count last, is the positional layout the
        // compressed string follows, so adding or reordering a field here changes that layout.
        _compressibleModelFieldValues = Lists.newArrayList(_gkey, _unitId, _wqName, _wqOrder, _sequence, _moveKind, _moveStage, _ecStateDispatch, _ecStateItvDispatch, _cheShortName, _estimatedMoveTime, _ecAlarmCount);
    }
}
