/*
 * Immutable row for one work instruction: unit, work queue name and order, sequence, move kind and
 * stage, two dispatch flags, equipment short name, estimated move time text and alarm count. It
 * has no getters, so its values are exposed through the value list the constructor builds.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import org.jetbrains.annotations.NotNull;

public class WorkInstructionModel extends StringCompressibleModel {

  public WorkInstructionModel(Long inGkey, @NotNull String inUnitId, @NotNull String inWqName, Double inWqOrder, Long inSequence, @NotNull String inMoveKind, @NotNull String inMoveStage, boolean inEcStateDispatch, boolean inEcStateItvDispatch, @NotNull String inCheShortName, @NotNull String inEstimatedMoveTime, int inEcAlarmCount) {

    _gkey = inGkey;
    _unitId = inUnitId;
    _wqName = inWqName;
    // _gkey, _wqOrder and _sequence are boxed and may be null, unlike the flags and the alarm
    // count, which are primitives and always hold a value.
    _wqOrder = inWqOrder;
    _sequence = inSequence;
    _moveKind = inMoveKind;
    _moveStage = inMoveStage;
    _ecStateDispatch = inEcStateDispatch;
    _ecStateItvDispatch = inEcStateItvDispatch;
    _cheShortName = inCheShortName;
    _estimatedMoveTime = inEstimatedMoveTime;
    _ecAlarmCount = inEcAlarmCount;

    // The primitive booleans and the int alarm count are autoboxed when they are added. The list
    // order matches the field declaration order.
    _compressibleModelFieldValues = Lists.newArrayList(_gkey, _unitId, _wqName, _wqOrder, _sequence, _moveKind, _moveStage, _ecStateDispatch, _ecStateItvDispatch, _cheShortName, _estimatedMoveTime, _ecAlarmCount);
  }

  private final Long _gkey;
  private final String _unitId;
  private final String _wqName;
  private final Double _wqOrder;
  private final Long _sequence;
  private final String _moveKind;
  private final String _moveStage;
  private final boolean _ecStateDispatch;
  private final boolean _ecStateItvDispatch;
  private final String _cheShortName;
  private final String _estimatedMoveTime;
  private final int _ecAlarmCount;
}
