/*
 * Holds the shared state of one push rate time generation run. That state is a reference time cut
 * to the whole minute, the points of work, the work instructions together with an index of them by
 * point of work, and a typed map of further resources looked up by key. The data provider side
 * fills it through addPows, addWisForPushRateOffsetCalculation and setPushRateWiProvider. The
 * status handler side reads it back through getters that cast typed-map entries to the map or
 * table type they expect. Several getters dereference the map they find without a check, so those
 * entries must be stored before the getters are called.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.Table;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.craneactivity.DispatchStoppedOffsetForCaProvider;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *  Model for Push-rate Time Generation
 *  <p>
 *   This class can be used to pass entities between the Data Provider and the Status Handler
 *
 */
public class PushRateTimeGeneratorModel implements IPushRateTimeGeneratorModel, HasTypedMap {

  /**
   *  Initialize model using the system date time as reference time.
   *  Reference time is used for any push rate time calculation.
   *   Defaults to system time with seconds and milliseconds stripped out.
   */
  public PushRateTimeGeneratorModel() {
    // Passes the current time to the package-private constructor, which does the truncation.
    this(ArgoUtils.timeNow());
  }

  /**
   * Initialize model using a provided reference time.
   * For testing purposes only. Reference time is used for any push rate time calculation.
   * @param inRefTime previously calculated reference time
   */
  PushRateTimeGeneratorModel(final Date inRefTime) {
    // Truncation to the minute turns, e.g., 10:42:37.512 into 10:42:00.000, so every offset
    // computed from this model shares a whole-minute base.
    _refTime = DateUtils.truncate(inRefTime, Calendar.MINUTE);
    LOGGER.trace("Reference time used for push rate time calculation " + _refTime);
  }


  // ----------------- Reference Time  -----------------------------

  /**
   * Returns the reference time for push-rate time calculation.
   * @return Date, an immutable copy of the reference time
   */
  @Override
  @NotNull
  public Date getReferenceTime() {
    // A new Date is returned because Date is mutable, so a caller changing the result cannot shift
    // _refTime.
    return new Date(_refTime.getTime());
  }


  // ----------------- Data Provider Implementation ------------------------------

  @Override
  public void addPows(@NotNull List<PointOfWork> inPows) {
    _pows.addAll(inPows);
  }

  @Override
  public void setPushRateWiProvider(@NotNull IPushRateOffsetWiProvider inWiProvider){
    // Uses the if-absent put, so a second call does not replace a provider that is already stored.
    putValueIfAbsent(PUSH_RATE_WI_PROVIDER,inWiProvider);
  }

  @Override
  public IPushRateOffsetWiProvider getPushRateWiProvider(){
    return (IPushRateOffsetWiProvider)findResource(PUSH_RATE_WI_PROVIDER);

  }

  @Override
  public void addWisForPushRateOffsetCalculation(@NotNull List<WorkInstruction> inWis) {
    _wis.addAll(inWis);
    // The index is cleared and rebuilt from all accumulated _wis on each call, so it stays in step
    // with _wis across repeated calls. Each work instruction reaches its point of work through its
    // work queue's work shift, and groupingBy rejects a null key.
    _powsWis.clear();
    _powsWis.putAll(_wis.stream().collect(Collectors.groupingBy(wi -> wi.getWiWorkQueue().getWqPowViaWorkShift())));
  }

  @Override
  @NotNull
  public List<PointOfWork> getPows() {
    // Returns a snapshot copy; ImmutableList.copyOf also rejects null elements.
    return ImmutableList.copyOf(_pows);
  }

  @Override
  @NotNull
  public List<WorkInstruction> getWisForPushRateOffsetCalculation() {
    return ImmutableList.copyOf(_wis);
  }

  // ----------------- Status Handler Implementation  ----------------------

  @Override
  @NotNull
  public List<WorkInstruction> getWisInPowForPushRateOffsetCalculation(@NotNull PointOfWork inPow) {
    // Returns the grouped list itself rather than a copy; a point of work with no work
    // instructions gets an empty immutable list.
    return _powsWis.getOrDefault(inPow, Collections.emptyList());
  }

  @Override
  @Nullable
  public Date getDispatchStartTimeForWorkShift(@NotNull WorkShift inWs) {
    //noinspection unchecked
    Map<WorkShift, Date> wsStartTime = (Map<WorkShift, Date>)findResource(WORK_SHIFT_EFFECTIVE_START_TIME);
    // Returns null for a shift with no entry in the map stored under
    // WORK_SHIFT_EFFECTIVE_START_TIME.
    return wsStartTime.get(inWs);
  }

  @Override
  @Nullable
  public RangeSet<Long> getDispatchDisallowedRangeForWorkShift(@NotNull WorkShift inWs) {
    // Disallowed ranges are keyed by the shift's primary key, not by the WorkShift object itself.
    Long wsPkey = inWs.getWorkshiftPkey();
    //noinspection unchecked
    Map<Long, RangeSet<Long>> dispDisallowedRanges = (Map<Long, RangeSet<Long>>)findResource(WS_DISP_DISALLOWED_RANGES);
    return dispDisallowedRanges.get(wsPkey);
  }

  @Override
  @NotNull
  public Long getStartOffsetForPow(@NotNull PointOfWork inPow) {
    //noinspection unchecked
    Map<PointOfWork, Long> powStartOffset = (Map<PointOfWork, Long>)findResource(POW_START_OFFSET);
    return powStartOffset.get(inPow);
  }

  @Override
  @NotNull
  public DispatchStoppedOffsetForCaProvider getDispatchStoppedOffsetForCaProvider() {
    return (DispatchStoppedOffsetForCaProvider)findResource(DISP_STOPPED_OFFSET_FOR_CA_PROVIDER);
  }

  @Override
  public int getEquivalentAhtMovesToAdjust(@NotNull PointOfWork inPow){
    //noinspection unchecked
    Map<PointOfWork, Integer> adjustmentMap =  (Map<PointOfWork, Integer>)findResourceOptional(POW_ADJUSTMENT_MOVE_COUNT)
        .orElseGet(HashMap::new);

    return adjustmentMap.getOrDefault(inPow, 0);
  }

  @Override
  @Nullable
  public Range<Long> getBlockedRangeInWiWsContainingOffset(@NotNull WorkInstruction inWi, @NotNull Long inOffset) {
    WorkShift ws = getWiWqWs(inWi);
    // A work instruction without a work shift has no blocked range to report.
    if (ws == null) {
      return null;
    }

    RangeSet<Long> blockedRanges = getDispatchDisallowedRangeForWorkShift(ws);
    if (blockedRanges == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("The " + ws + " for " + inWi + " does not have any time blocked for dispatch");
      }
      return null;
    }
    // Returns the disallowed range that holds the offset, or null when the offset is outside all
    // of them. With ranges [100..200] and [500..600], an offset of 150 gives [100..200] and an
    // offset of 300 gives null.
    return blockedRanges.rangeContaining(inOffset);
  }

  @Override
  public boolean shouldUseInterleavingStrategy(){
    // Boolean.TRUE.equals treats a missing or null entry as false.
    return Boolean.TRUE.equals(findResource(USE_INTERLEAVING_FOR_POW));
  }

  @Override
  public int getPostAdjustmentOffset(@NotNull PointOfWork inPow, @NotNull WiMoveKindEnum inWiMoveKindEnum){
    //noinspection unchecked
    Table<PointOfWork, WiMoveKindEnum, Integer> postAdjustmentOffsetTable = (Table<PointOfWork, WiMoveKindEnum, Integer>)  getValue(POW_POST_ADJUSTMENT_OFFSET);
    Integer postOffsetAdjustment = postAdjustmentOffsetTable.get(inPow, inWiMoveKindEnum);
    // A point of work and move kind pair with no cell in the table yields an offset of 0.
    return postOffsetAdjustment != null ? postOffsetAdjustment : 0;
  }

  // ------------------ Private -----------------------------------------------------------

  private final List<PointOfWork> _pows = new ArrayList<>();
  private final List<WorkInstruction> _wis = new ArrayList<>();
  /**
   * Index of _wis by point of work, rebuilt whenever work instructions are added.
   */
  private final Map<PointOfWork, List<WorkInstruction>> _powsWis = new HashMap<>();
  private final Date _refTime;

  @Override
  public TypedMap getTypedMap() {
    return _properties;
  }

  /**
   * Returned by getTypedMap; holds the keyed resources that the getters above read.
   */
  protected final TypedMap _properties = TypedMap.create();

  private static final Logger LOGGER = Logger.getLogger(PushRateTimeGeneratorModel.class);
}
