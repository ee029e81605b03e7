/*
 * Builds named preferred sequences of RTG moves and registers them on the model for the
 * optimizer's objectives. setModel first gathers the model's moves and current moves into one
 * indexed job array. Each create method then skips itself if its objective weight is overridden to
 * zero. Otherwise it pairs a filter predicate with a comparator, usually tolerant of small time
 * differences, and wraps them in a PreferredSequence over that array. Only sequences that include
 * at least one job are added to the model, so setModel must run before any create method.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.FluentIterable;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.config.IRtgConfigStrategy;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.control.portal.optimization.rtg.rise.problem.FuzzyDateComparator;
import com.talbero.control.portal.optimization.rtg.rise.problem.FuzzyLongDateComparator;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Create preferred sequences, for optimization objectives
 */
public class RtgPreferredSequenceComponent extends AbstractRtgDataProviderComponent {

  private static final Logger LOGGER = Logger.getLogger(RtgPreferredSequenceComponent.class);

  public static final String PREFERRED_SEQUENCE_VESSEL_LOAD_EMT = "order vessel loads by emt";
  public static final String PREFERRED_SEQUENCE_VESSEL_DSCH_EMT = "order vessel discharges by emt";
  public static final String PREFERRED_SEQUENCE_YARD_MOVE_EMT = "order yard moves by emt";
  public static final String PREFERRED_SEQUENCE_ROAD_TRUCK = "order road moves by truck arrival";
  public static final String PREFERRED_SEQUENCE_ITV = "order internal moves by truck arrival";
  public static final String PREFERRED_SEQUENCE_ROAD_TRUCK_ENTERED_YARD = "order road moves by yard entry time";

  protected IRtgModel _model;
  /**
   * All candidate jobs: the model's moves followed by its current moves. Every sequence receives
   * the whole array, and its predicate chooses which jobs it includes.
   */
  private IRtgMove[] _jobs;

  @Override
  protected void doRun() {
    // Must come first, because every create method reads _model and _jobs.
    setModel(getRtgModel());
    createAllPreferredSequences();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("found preferred sequences: " + _model.getPreferredSequences().keySet());
    }
  }

  /**
   * Call order matters: each sequence's index is the number of sequences already on the model when
   * it is built, so skipped or empty sequences shift the indexes of later ones.
   */
  public void createAllPreferredSequences() {
    createVesselLoadEmtPreferredSequence();
    createVesselDischEmtPreferredSequence();
    createItvPreferredSequence();
    createRoadTruckPreferredSequence();
    createRoadTruckEnteredYardSequence();
  }

  public void createVesselLoadEmtPreferredSequence() {
    String name = PREFERRED_SEQUENCE_VESSEL_LOAD_EMT;
    // True only when an override of exactly zero is configured for this name; with no context,
    // config or override the sequence is still built.
    if (isObjectiveWeightZero(name)) {
      LOGGER.debug("skipping " + name + " because objective weight is zero");
      return;
    }

    // Moves without an estimated move time are filtered out, so the comparator only sees non-null
    // times.
    Predicate<IRtgMove> predicate = m -> m.getWiMoveKind() == WiMoveKindEnum.VeslLoad &&
        m.getEstimatedMoveTime() != null;
    // Estimated move times are compared with the configured vessel-load threshold, which defaults
    // to 30 000 ms.
    Comparator<IRtgMove> comparator = Comparator.comparing(IRtgMove::getEstimatedMoveTime,
        new FuzzyLongDateComparator(getVesselLoadEmtThreshold()));
    PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
    addPreferredSequenceIfNotEmpty(sequence);
  }

  public void createVesselDischEmtPreferredSequence() {
    String name = PREFERRED_SEQUENCE_VESSEL_DSCH_EMT;
    if (isObjectiveWeightZero(name)) {
      LOGGER.debug("skipping " + name + " because objective weight is zero");
      return;
    }

    // Cutoff thirty minutes before the model's reference date; for a reference of 12:00,
    // discharges estimated at or before 11:30 are excluded as stale.
    final long staleThreshold = _model.getReferenceDate().getTime() - TimeUnit.MINUTES.toMillis(30);

    // Also excludes discharges whose truck arrival stage is already at the TP or in the TZ.
    Predicate<IRtgMove> predicate = m -> m.getWiMoveKind() == WiMoveKindEnum.VeslDisch &&
        m.getEstimatedMoveTime() != null && !m.isTruckArrivalStageAtTp() && !m.isTruckArrivalStageInTz()
        && m.getEstimatedMoveTime() > staleThreshold;
    Comparator<IRtgMove> comparator = Comparator.comparing(IRtgMove::getEstimatedMoveTime,
        new FuzzyLongDateComparator(getVesselDischEmtThreshold()));
    PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
    addPreferredSequenceIfNotEmpty(sequence);
  }


  public void createRoadTruckPreferredSequence() {
    String name = PREFERRED_SEQUENCE_ROAD_TRUCK;
    if (isObjectiveWeightZero(name)) {
      LOGGER.debug("skipping " + name + " because objective weight is zero");
      return;
    }

    // Only gate moves whose truck has been dispatched are ordered here.
    Predicate<IRtgMove> predicate = m -> m.isGateMove() && m.isTruckDispatched();
    Comparator<IRtgMove> comparator = getRoadTruckArrivalComparator();
    PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
    addPreferredSequenceIfNotEmpty(sequence);
  }

  public void createRoadTruckEnteredYardSequence() {
    String name = PREFERRED_SEQUENCE_ROAD_TRUCK_ENTERED_YARD;
    if (isObjectiveWeightZero(name)) {
      LOGGER.debug("skipping " + name + " because objective weight is zero");
      return;
    }

    // Gate moves without a recorded yard-entry time cannot be ordered by it and are left out.
    Predicate<IRtgMove> predicate = m -> m.isGateMove() && m.containsKey(IRtgMove.OTR_ENTERED_YARD_TIME);
    Comparator<IRtgMove> comparator = getRoadTruckYardEntryComparator();
    PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
    addPreferredSequenceIfNotEmpty(sequence);
  }


  public void createItvPreferredSequence() {
    String name = PREFERRED_SEQUENCE_ITV;
    if (isObjectiveWeightZero(name)) {
      LOGGER.debug("skipping " + name + " because objective weight is zero");
      return;
    }

    Predicate<IRtgMove> predicate = m -> m.isItvMove() && m.isTruckDispatched();
    Comparator<IRtgMove> comparator = getItvArrivalComparator();
    PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
    addPreferredSequenceIfNotEmpty(sequence);
  }

  /**
   * Order: dispatched trucks first, then trucks ready for transfer, then TP arrival time, then TZ
   * arrival time. For example, of two dispatched moves, the ready one comes first whatever its
   * arrival times. The times are compared with the ITV arrival threshold, default five minutes.
   */
  protected Comparator getItvArrivalComparator() {
    Comparator<Date> fuzzComparator = new FuzzyDateComparator(getItvArrivalTimeThreshold(), TimeUnit.MILLISECONDS);
    Comparator<IRtgMove> tpArrivalTimeComparator = Comparator.comparing(ITruckProperties::getTruckTpArrivalTime, fuzzComparator);
    Comparator<IRtgMove> tzArrivalTimeComparator = Comparator.comparing(ITruckProperties::getTruckTzArrivalTime, fuzzComparator);
    return Comparator.comparingInt((IRtgMove m) -> m.isTruckDispatched() ? 0 : 1)
        .thenComparingInt((m) -> m.isTruckReadyForTransfer() ? 0 : 1)
        .thenComparing(tpArrivalTimeComparator)
        .thenComparing(tzArrivalTimeComparator);
  }

  /**
   * Same ordering as the ITV comparator, except that arrival times use the road-truck threshold,
   * default one minute.
   */
  protected Comparator getRoadTruckArrivalComparator() {
    Comparator<Date> fuzzComparator = new FuzzyDateComparator(getRoadTruckArrivalTimeThreshold(), TimeUnit.MILLISECONDS);
    Comparator<IRtgMove> tpArrivalTimeComparator = Comparator.comparing(ITruckProperties::getTruckTpArrivalTime, fuzzComparator);
    Comparator<IRtgMove> tzArrivalTimeComparator = Comparator.comparing(ITruckProperties::getTruckTzArrivalTime, fuzzComparator);
    return Comparator.comparingInt((IRtgMove m) -> m.isTruckDispatched() ? 0 : 1)
        .thenComparingInt((m) -> m.isTruckReadyForTransfer() ? 0 : 1)
        .thenComparing(tpArrivalTimeComparator)
        .thenComparing(tzArrivalTimeComparator);
  }

  protected Comparator getRoadTruckYardEntryComparator() {

    // Reuses the road-truck arrival threshold for yard-entry times, which are compared as longs
    // rather than Dates.
    Comparator<Long> fuzzLongComparator = new FuzzyLongDateComparator(getRoadTruckArrivalTimeThreshold(), TimeUnit.MILLISECONDS);
    Comparator<IRtgMove> yardEntryTimeComparator = Comparator.comparing(IRtgMove.OTR_ENTERED_YARD_TIME, fuzzLongComparator);
    // Dispatch and ready-for-transfer flags still take priority over yard-entry time.
    return Comparator.comparingInt((IRtgMove m) -> m.isTruckDispatched() ? 0 : 1)
        .thenComparingInt((m) -> m.isTruckReadyForTransfer() ? 0 : 1)
        .thenComparing(yardEntryTimeComparator);
  }

  /**
   * Replaces the model and rebuilds the job array, then assigns indexes over it, so sequences
   * built afterwards refer to this model's jobs.
   */
  public void setModel(IRtgModel inModel) {
    _model = inModel;
    _jobs = FluentIterable.from(_model.getMoves())
        .append(_model.getCurrentMoves())
        .toArray(IRtgMove.class);
    IIndexableObject.assignIndex(_jobs);
  }

  public IRtgModel getModel() {
    return _model;
  }

  /**
   * Each step may be empty: missing context, config provider, override map or entry all yield
   * false. A present override is unboxed and compared to 0.0.
   */
  protected boolean isObjectiveWeightZero(String inNodeName) {
    return Optional.ofNullable(_context)
        .flatMap(c -> c.findResourceOptional(IRtgDataProviderContext.CONFIG_PROVIDER))
        .map(IRtgConfigStrategy::getObjectiveOverrides).map((m) -> m.get(inNodeName))
        .map((d) -> d == (double) 0).orElse(Boolean.FALSE);
  }

  /**
   * Falls back to 30 000 ms when no config provider is available.
   */
  protected Long getVesselLoadEmtThreshold() {
    return Optional.ofNullable(_context)
        .flatMap(c -> c.findResourceOptional(IRtgDataProviderContext.CONFIG_PROVIDER))
        .map(IRtgSequencerConfigProvider::getVesselLoadEmtDifferenceThreshold)
        .orElse(30L * 1000L);
  }

  /**
   * Falls back to 180 000 ms (three minutes) when no config provider is available.
   */
  protected Long getVesselDischEmtThreshold() {
    return Optional.ofNullable(_context)
        .flatMap(c -> c.findResourceOptional(IRtgDataProviderContext.CONFIG_PROVIDER))
        .map(IRtgSequencerConfigProvider::getVesselDischEmtDifferenceThreshold)
        .orElse(180L * 1000L);
  }

  /**
   * Falls back to 5 × 60 × 1000 = 300 000 ms when no config provider is available.
   */
  protected Long getItvArrivalTimeThreshold() {
    return Optional.ofNullable(_context)
        .flatMap(c -> c.findResourceOptional(IRtgDataProviderContext.CONFIG_PROVIDER))
        .map(IRtgSequencerConfigProvider::getItvArrivalDifferenceThreshold)
        .orElse(5L * 60L * 1000);
  }

  /**
   * Falls back to 60 000 ms. The same value is used for both arrival-time and yard-entry ordering.
   */
  protected Long getRoadTruckArrivalTimeThreshold() {
    return Optional.ofNullable(_context)
        .flatMap(c -> c.findResourceOptional(IRtgDataProviderContext.CONFIG_PROVIDER))
        .map(IRtgSequencerConfigProvider::getRoadTruckArrivalDifferenceThreshold)
        .orElse(1000L * 60L);
  }

  protected void addPreferredSequenceIfNotEmpty(@NotNull PreferredSequence inPreferredSequence) {
    // ArrayUtils.isEmpty treats both a null and a zero-length array as empty, so neither is added
    // to the model.
    if (ArrayUtils.isEmpty(inPreferredSequence.getIncludedJobs())) {
      LOGGER.debug("skipping " + inPreferredSequence.getName() + " because no jobs are included");
    } else {
      _model.addPreferredSequence(inPreferredSequence);
    }
  }


  protected PreferredSequence
  createPreferredSequence(String inName,
                          Comparator<IRtgMove> inComparator,
                          Predicate<IRtgMove> inPredicate) {
    // The index is the count of sequences already on the model. For example, if only the
    // vessel-load sequence was added before, the next one built gets index 1. Arrays.asList gives
    // a list view backed by _jobs.
    return new PreferredSequence(inName, _model.getPreferredSequences().size(), inComparator, inPredicate, Arrays.asList(_jobs));
  }

}
