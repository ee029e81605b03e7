/*
 * Immutable view record for one crane move in a yard block, built through create or the
 * constructor and carried as a flat list of field values. The constructor copies every argument
 * into a final field and then lists the fields in parameter order in the inherited
 * _compressibleModelFieldValues. The shared DATE_FORMATTER turns the start-time string into a
 * Date, and AscMovesTimelineModel reuses it to format its own timestamp.
 */
package com.talbero.control.presentation.ui.view;

import com.google.common.collect.Lists;
import com.talbero.framework.presentation.ui.json.StringCompressibleModel;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AscMoveModel extends StringCompressibleModel {

  /**
   * Static factory that forwards every argument unchanged to the public constructor, so adding a
   * field means extending both signatures and the value list in the same order.
   */
  public static AscMoveModel create(Long inBlockGkey, String inBlockName, String inCraneShortName, String inContainerId, Long inWiGkey, String inInterchangeTime, String inOriginYardStack, Long inOriginTier, String inDestYardStack, Long inDestTier, Long inSequenceIndex, String inStartTime, String inEndTime, String inWiMoveKind, String inPowName, Long inPowGkey, Boolean inHasAlarm, Long inAscMoveGkey, Long inUfvGkey, Long inWaGkey, Boolean inIsSelected) {

    return new AscMoveModel(inBlockGkey, inBlockName, inCraneShortName, inContainerId, inWiGkey, inInterchangeTime, inOriginYardStack, inOriginTier, inDestYardStack, inDestTier, inSequenceIndex, inStartTime, inEndTime, inWiMoveKind, inPowName, inPowGkey, inHasAlarm, inAscMoveGkey, inUfvGkey, inWaGkey, inIsSelected);
  }

  public AscMoveModel(Long inBlockGkey, String inBlockName, String inCraneShortName, String inContainerId, Long inWiGkey, String inInterchangeTime, String inOriginYardStack, Long inOriginTier, String inDestYardStack, Long inDestTier, Long inSequenceIndex, String inStartTime, String inEndTime, String inWiMoveKind, String inPowName, Long inPowGkey, Boolean inHasAlarm, Long inAscMoveGkey, Long inUfvGkey, Long inWaGkey, Boolean inIsSelected) {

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
    // Built last, after every field is set. The order here fixes each value's position, so
    // reordering or inserting an entry shifts every later position. Null arguments stay as null
    // elements.
    _compressibleModelFieldValues = Lists.newArrayList(_blockGkey, _blockName, _craneShortName, _containerId, _wiGkey, _interchangeTime, _originYardStack, _originTier, _destYardStack, _destTier, _sequenceIndex, _startTime, _endTime, _wiMoveKind, _powName, _powGkey, _hasAlarm, _ascMoveGkey, _ufvGkey, _waGkey, _isSelected);
  }

  /**
   * Parses _startTime with DATE_FORMATTER, whose pattern expects date and time separated by a
   * literal T and ending in a numeric zone offset such as +0000. Text that fails to parse yields
   * the current time instead of an exception, so such a move sorts as if it started now.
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
   * SimpleDateFormat keeps mutable state and is not thread-safe, so this shared static instance
   * makes the two core format and parse overrides synchronized, serializing callers on the
   * instance lock; the format(Date) and parse(String) overloads delegate to them. The US English
   * locale makes the text independent of the server's default locale.
   */
  public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en", "US")) {
    @Override
    public synchronized StringBuffer format(Date inDate, StringBuffer inToAppendTo, FieldPosition inPos) {
      return super.format(inDate, inToAppendTo, inPos);
    }

    @Override
    public synchronized Date parse(String inText, ParsePosition inPos) {
      return super.parse(inText, inPos);
    }
  };
  private final Long _blockGkey;
  private final String _blockName;
  private final String _craneShortName;
  private final String _containerId;
  private final Long _wiGkey;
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
}
