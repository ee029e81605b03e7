/*
 * Computes a push rate offset for every work instruction of one point of work, fetched once from
 * the generator model when the calculator is built. Each run creates a fresh NextOffsetCalculator
 * and walks the instructions in list order, asking it for one offset per instruction. Any twin or
 * tandem companion found for that instruction gets the same offset. An instruction whose own state
 * or work queue is not active gets -1. The base offset is read from the calculator only after the
 * walk, so calculateBaseOffset returns null until calculateWiPushRateOffset has run.
 */
package com.talbero.control.business.pushrate;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.model.craneactivity.DispatchStoppedOffsetForCaProvider;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PushRateOffsetCalculator implements IPushRateOffsetCalculator {

  /**
   * Constructor
   *
   * @param inPow
   * @param inGeneratorModel
   */
  public PushRateOffsetCalculator(@NotNull PointOfWork inPow, @NotNull IPushRateTimeGeneratorModel inGeneratorModel) {
    _pow = inPow;
    _model = inGeneratorModel;
    _powWis = inGeneratorModel.getWisInPowForPushRateOffsetCalculation(inPow);
    // The companion provider is built from the same instruction list the walk uses, so companions
    // are looked up among those instructions.
    _twinTandemCompanionProvider = new TwinTandemCompanionProvider(_powWis, _model.shouldUseInterleavingStrategy());
  }

  /**
   * Calculates the push rate offset of each WI in the POW.
   * @return map of work instruction to its offset.
   */
  @Override
  public Map<WorkInstruction, Long> calculateWiPushRateOffset() {
    // A new calculator per run means offsets are computed from that calculator's start, not from
    // any state left by an earlier run.
    _nextOffsetCalculator = getNewNextOffsetCalculator();
    // Results are merged into the shared map, so a key already present from an earlier run is
    // overwritten and other keys stay.
    _wiPushRateOffset.putAll(innerCalculate(_nextOffsetCalculator, _powWis));
    // Read after the walk, so the value reflects the calculator after every instruction was
    // processed.
    _baseOffset = _nextOffsetCalculator.getBaseOffset();
    return ImmutableMap.copyOf(_wiPushRateOffset);
  }

  protected Map<WorkInstruction, Long> innerCalculate(@NotNull NextOffsetCalculator inNextOffsetCalculator,
                                                      @NotNull List<WorkInstruction> inWis) {
    // An empty list returns an empty map without consulting the calculator, so its base offset
    // stays as first built.
    if (inWis.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No work instructions found in " + getPow());
      }
      return Collections.emptyMap();
    }
    long powPushrate = PushrateOffsetUtils.getPowPushrate(getPow());
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Calculating push rate offset for WIs in " + getPow() + ", POW pushrate = " + powPushrate);
    }
    Map<WorkInstruction, Long> wiPushRateOffset = new LinkedHashMap<>(inWis.size());
    for (WorkInstruction wi : inWis) {
      // An instruction already stored as an earlier instruction's companion is skipped, so it does
      // not consume an offset of its own. With A and twin B, A's offset, say 120, is given to both
      // and B's turn is passed over.
      if (wiPushRateOffset.containsKey(wi)) {
        continue;
      }
      long nextOffset = inNextOffsetCalculator.getNextOffset(wi);
      wiPushRateOffset.putAll(getEffectiveOffsetForWiAndItsCompanion(wi, nextOffset));
    }
    return wiPushRateOffset;
  }

  /**
   *
   * @return the base offset used at the start of the POW for WI offset calculation.
   */
  @Override
  public Long calculateBaseOffset() {
    return _baseOffset;
  }

  /**
   * Gets the offset for the given work instruction and its companion if exist.
   *
   * @param inWi
   * @param inOffset
   * @return map of work instruction to its offset.
   */
  protected Map<WorkInstruction, Long> getEffectiveOffsetForWiAndItsCompanion(@NotNull WorkInstruction inWi, long inOffset) {
    Map<WorkInstruction, Long> wiOffsetMap = new LinkedHashMap<>();
    Collection<WorkInstruction> companionWis = getCompanionWorkInstructions(inWi);
    Long offsetForWi = getEffectiveOffset(inWi, inOffset);
    wiOffsetMap.put(inWi, offsetForWi);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Calculated effective offset of " + inWi + " = " + offsetForWi);
    }
    for (WorkInstruction wi : companionWis) {
      Long offsetForCompanionWi = getEffectiveOffset(wi, inOffset);
      wiOffsetMap.put(wi, offsetForCompanionWi);
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Calculated effective offset of " + wi + " (companion of " + inWi + ") = " + offsetForCompanionWi);
      }
    }
    return wiOffsetMap;
  }

  /**
   * Gets the companion work instructions of the given work instruction.
   *
   * @param inWi
   * @return collection of companion work instructions.
   */
  protected Collection<WorkInstruction> getCompanionWorkInstructions(@NotNull WorkInstruction inWi) {
    // The linked set keeps insertion order and drops duplicates.
    Collection<WorkInstruction> companionWis = new LinkedHashSet<>();
    WorkInstruction twinCompanion = _twinTandemCompanionProvider.getTwinCompanion(inWi);
    if (twinCompanion != null) {
      companionWis.add(twinCompanion);
    }
    return companionWis;
  }

  /**
   * Gets the effective offset for a WI, or -1 if the WI or its work queue is not active.
   *
   * @param inWi
   * @param inOffset
   * @return effective offset.
   */
  protected long getEffectiveOffset(@NotNull WorkInstruction inWi, @NotNull Long inOffset) {
    // Both checks must pass to keep the offset: an active instruction in an inactive queue still
    // yields -1.
    return PushrateOffsetUtils.isWiWqActive(inWi) && PushrateOffsetUtils.isWiActive(inWi)
        ? inOffset
        : -1L;
  }

  protected void setConfigProvider(IPushRateTimeGeneratorConfigProvider inConfigProvider) {
    _configProvider = inConfigProvider;
  }

  protected DispatchStoppedOffsetForCaProvider getDispatchStoppedOffsetForCaProvider() {
    return _model.getDispatchStoppedOffsetForCaProvider();
  }

  /**
   * Returns the sign of the gap between offsets against the cycle time. Cycle time 120, prior 100,
   * current 250 gives a gap of 150, which is more than 120, so the result is positive.
   */
  protected int compareAgainstCycleTime(long inCycleTime, long inPriorOffset, long inCurrentOffset) {
    return Long.compare(inCurrentOffset - inPriorOffset, inCycleTime);
  }

  protected PointOfWork getPow() {
    return _pow;
  }

  protected List<WorkInstruction> getPowWis() {
    return _powWis;
  }

  protected IPushRateTimeGeneratorModel getModel() {
    return _model;
  }

  protected TwinTandemCompanionProvider getTwinTandemCompanionProvider() {
    return _twinTandemCompanionProvider;
  }

  protected Map<WorkInstruction, Long> getWiPushRateOffset() {
    return _wiPushRateOffset;
  }

  protected NextOffsetCalculator getNewNextOffsetCalculator() {
    return new NextOffsetCalculator(_pow, _twinTandemCompanionProvider, _model);
  }

  protected NextOffsetCalculator getNextOffsetCalculator() {
    return _nextOffsetCalculator;
  }

  private IPushRateTimeGeneratorConfigProvider _configProvider;
  private NextOffsetCalculator _nextOffsetCalculator;

  /**
   * Null until calculateWiPushRateOffset has completed once.
   */
  private Long _baseOffset;
  private final PointOfWork _pow;
  private final List<WorkInstruction> _powWis;

  private final IPushRateTimeGeneratorModel _model;
  private final TwinTandemCompanionProvider _twinTandemCompanionProvider;
  /**
   * Linked map so results keep the order in which instructions were processed. It is shared across
   * runs and exposed to subclasses.
   */
  private final Map<WorkInstruction, Long> _wiPushRateOffset = new LinkedHashMap<>();

  // Logger
  private static final Logger LOGGER = Logger.getLogger(PushRateOffsetCalculator.class);
}
