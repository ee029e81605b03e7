/*
 * Holds one ASC move as immutable fields and fills the inherited _compressibleModelFieldValues
 * list with them in declaration order. Times are kept as strings. getStartTimeAsDate parses the
 * start time with the shared formatter so that AscMovesTimelineViewModel can order moves by start.
 * The static create method only forwards its twenty-one arguments to the constructor.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AscMoveViewModel extends StringCompressibleModel {

  /**
   * Every field is a boxed type or String, so any of them may be null; a null is stored as is and
   * also lands in the value list, since Lists.newArrayList accepts nulls.
   */
  private final Long _blockGkey;

  private final String _blockName;

  private final String _craneShortName;

  private final String _containerId;

  private final Long _wiGkey;

  /**
   * _interchangeTime, _startTime and _endTime are kept as raw strings; the start time is the only
   * one this class ever parses.
   */
  private final String _interchangeTime;

  private final String _originYardStack;

  private final Long _originTier;

  private final String _destYardStack;

  private final Long _destTier;

  private final Long _sequenceIndex;

  private final String _startTime;

  private final String _endTime;

  private final String _wiMoveKind;

  private final String _powName;

  private final Long _powGkey;

  private final Boolean _hasAlarm;

  private final Long _ascMoveGkey;

  private final Long _ufvGkey;

  private final Long _waGkey;

  private final Boolean _isSelected;


  /**
   * Arguments are stored without checks or copies. The parameter order matches both the field
   * order and the value list below.
   */
  public AscMoveViewModel(final Long inBlockGkey,
                          final String inBlockName,
                          final String inCraneShortName,
                          final String inContainerId,
                          final Long inWiGkey,
                          final String inInterchangeTime,
                          final String inOriginYardStack,
                          final Long inOriginTier,
                          final String inDestYardStack,
                          final Long inDestTier,
                          final Long inSequenceIndex,
                          final String inStartTime,
                          final String inEndTime,
                          final String inWiMoveKind,
                          final String inPowName,
                          final Long inPowGkey,
                          final Boolean inHasAlarm,
                          final Long inAscMoveGkey,
                          final Long inUfvGkey,
                          final Long inWaGkey,
                          final Boolean inIsSelected) {
    _blockGkey = inBlockGkey;
    _blockName = inBlockName;
    _craneShortName = inCraneShortName;
    _containerId = inContainerId;
    _wiGkey = inWiGkey;
    _interchangeTime = inInterchangeTime;
    _originYardStack = inOriginYardStack;
    _originTier = inOriginTier;
    _destYardStack = inDestYardStack;
    _destTier = inDestTier;
    _sequenceIndex = inSequenceIndex;
    _startTime = inStartTime;
    _endTime = inEndTime;
    _wiMoveKind = inWiMoveKind;
    _powName = inPowName;
    _powGkey = inPowGkey;
    _hasAlarm = inHasAlarm;
    _ascMoveGkey = inAscMoveGkey;
    _ufvGkey = inUfvGkey;
    _waGkey = inWaGkey;
    _isSelected = inIsSelected;

    // The 21 values must keep this order because the list is positional. Inserting, removing or
    // reordering an entry shifts every later slot for whatever reads the list. A new field has to
    // be added here as well as assigned above.
    _compressibleModelFieldValues =
        Lists.newArrayList(
            _blockGkey,
            _blockName,
            _craneShortName,
            _containerId,
            _wiGkey,
            _interchangeTime,
            _originYardStack,
            _originTier,
            _destYardStack,
            _destTier,
            _sequenceIndex,
            _startTime,
            _endTime,
            _wiMoveKind,
            _powName,
            _powGkey,
            _hasAlarm,
            _ascMoveGkey,
            _ufvGkey,
            _waGkey,
            _isSelected);
  }

  /**
   * Thin factory with the same parameter order; any change to the constructor signature must be
   * repeated here.
   */
  public static AscMoveViewModel create(final Long inBlockGkey,
                                        final String inBlockName,
                                        final String inCraneShortName,
                                        final String inContainerId,
                                        final Long inWiGkey,
                                        final String inInterchangeTime,
                                        final String inOriginYardStack,
                                        final Long inOriginTier,
                                        final String inDestYardStack,
                                        final Long inDestTier,
                                        final Long inSequenceIndex,
                                        final String inStartTime,
                                        final String inEndTime,
                                        final String inWiMoveKind,
                                        final String inPowName,
                                        final Long inPowGkey,
                                        final Boolean inHasAlarm,
                                        final Long inAscMoveGkey,
                                        final Long inUfvGkey,
                                        final Long inWaGkey,
                                        final Boolean inIsSelected) {
    return new AscMoveViewModel(inBlockGkey,
                                             inBlockName,
                                             inCraneShortName,
                                             inContainerId,
                                             inWiGkey,
                                             inInterchangeTime,
                                             inOriginYardStack,
                                             inOriginTier,
                                             inDestYardStack,
                                             inDestTier,
                                             inSequenceIndex,
                                             inStartTime,
                                             inEndTime,
                                             inWiMoveKind,
                                             inPowName,
                                             inPowGkey,
                                             inHasAlarm,
                                             inAscMoveGkey,
                                             inUfvGkey,
                                             inWaGkey,
                                             inIsSelected);
  }

  /**
   * A parse failure falls back to the current time instead of throwing. A caller therefore cannot
   * tell a bad start string from a move that really started at the moment of the call.
   */
  public Date getStartTimeAsDate() {
    try {
      return DATE_FORMATTER.parse(_startTime);
    } catch (ParseException inE) {
      return new Date();
    }
  }

  public String getStartTime() {
    return _startTime;
  }

  public String getBlockName() {
    return _blockName;
  }

  /**
   * Shared by every instance and by AscMovesTimelineViewModel: AscMoveModel's formatter, whose
   * formatting and parsing are synchronized, with the fixed US locale.
   */
  public static final SimpleDateFormat DATE_FORMATTER = AscMoveModel.DATE_FORMATTER;
}
