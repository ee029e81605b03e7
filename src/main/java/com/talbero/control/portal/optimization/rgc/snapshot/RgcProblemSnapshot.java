/*
 * Holds one rail-yard scheduling problem in memory: rail tracks, trains, railcars, workers, units,
 * moves, yard stacks and a named set of calculators, plus flags that steer the solve. A loader
 * fills it through the setters and addTzStack, and solvers read it through the getters. getModel,
 * getCalculators and getModelMutator all return this same object, so the model, calculator
 * registry and mutator views share one state. Calculator calls go straight to an RgcCalculators
 * instance. The anchor line string is built from the rail tracks on first request and then cached.
 */
package com.talbero.control.portal.optimization.rgc.snapshot;

import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCalculators;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcYardStack;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.IRgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.monitor.BasicMonitoringEventCollection;
import com.talbero.inventory.business.monitor.IMonitoringEventCollection;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.vividsolutions.jts.geom.LineString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RgcProblemSnapshot extends BasicOptionalProperties implements IRgcProblemSnapshot, IRgcModelMutator, IRgcCalculators, Serializable {

  /**
   * Starts with its own new BasicMonitoringEventCollection; use the other constructor to share a
   * collector with the caller.
   */
  public RgcProblemSnapshot() {
    this(new BasicMonitoringEventCollection());
  }

  public RgcProblemSnapshot(@NotNull IMonitoringEventCollection inMonitoringEventCollection) {

    // Each set starts empty with DEFAULT_INITIAL_SIZE as its initial size, so the getters return
    // empty sets, not null, before the setters run; the setters later replace these sets outright
    // rather than adding to them.
    _railTracks = new IndexSet<>(DEFAULT_INITIAL_SIZE);
    _trains = new IndexSet<>(DEFAULT_INITIAL_SIZE);
    _railcars = new IndexSet<>(DEFAULT_INITIAL_SIZE);
    _workers = new IndexSet<>(DEFAULT_INITIAL_SIZE);
    _units = new IndexSet<>(DEFAULT_INITIAL_SIZE);
    _moves = new IndexSet<>(DEFAULT_INITIAL_SIZE);

    _calculators = new RgcCalculators();
    _tzStacks = new ArrayList<IRgcYardStack>();
    _assignedWorkers = new IndexSet<>(DEFAULT_INITIAL_SIZE);
    // Keyed by stack gkey so that findTzStack and tzStackExists are map lookups; addTzStack keeps
    // it in step with _tzStacks.
    _tzStackMap = new HashMap<Long, IRgcYardStack>();
    _eventCollector = inMonitoringEventCollection;

  }
  @NotNull
  @Override
  public IndexSet<IRgcRailTrack> getRailTracks() {
    return _railTracks;
  }

  @NotNull
  @Override
  public IndexSet<IRgcTrain> getTrains() {
    return _trains;
  }

  @NotNull
  @Override
  public IndexSet<IRgcRailcar> getRailCars() {
    return _railcars;
  }

  @NotNull
  @Override
  public IndexSet<IRgcWorker> getWorkers() {
    return _workers;
  }

  @NotNull
  @Override
  public IndexSet<IRgcWorker> getAssignedWorkers() {
    return _assignedWorkers;
  }

  @NotNull
  @Override
  public IndexSet<IRgcUnit> getUnits() {
    return _units;
  }

  @NotNull
  @Override
  public IndexSet<IRgcMove> getRgcMoves() {
    return _moves;
  }

  @NotNull
  @Override
  public List<IRgcMove> getExcludedRgcMoves() {
    // Builds a new list on each call; the contains check skips a move if an equal move was already
    // collected, so moves that are equal by equals appear once.
    List<IRgcMove> excludedMoves = new ArrayList<IRgcMove>();

    for(IRgcMove rgcMove : _moves){
      if(rgcMove.isIncluded() == false && !excludedMoves.contains(rgcMove)){
        excludedMoves.add(rgcMove);
      }
    }

    return excludedMoves;
  }

  @NotNull
  @Override
  public List<IRgcYardStack> getTzStacks() {
    // Returns the live list; adding to it directly skips _tzStackMap, so findTzStack would not see
    // that stack, which is why stacks go in through addTzStack.
    return _tzStacks;
  }

  @Nullable
  @Override
  public IRgcYardStack findTzStack(@NotNull Long inBinGkey) {
    return _tzStackMap.get(inBinGkey);
  }

  @Nullable
  @Override
  public boolean tzStackExists(@NotNull Long inBinGkey) {
    return _tzStackMap.containsKey(inBinGkey);
  }

  @NotNull
  @Override
  public Collection<IRgcMove> getIncludedRgcMoves() {
    // Sized to the full move count because at most every move is included; the result is a new
    // list, so changing it leaves _moves untouched.
    List<IRgcMove> includedMoves = new ArrayList<>(_moves.size());

    for (IRgcMove rgcMove : _moves) {
      if (rgcMove.isIncluded()) {
        includedMoves.add(rgcMove);
      }
    }

    return includedMoves;
  }

  @NotNull
  @Override
  public Serializable getTrackPlanGkey() {
    return _trackPlanGkey;
  }

  @NotNull
  @Override
  public Date getSnapshotTime() {
    return _snapshotTime;
  }

  @Override
  public void setRailTracks(IndexSet<IRgcRailTrack> inRailTracks) {
    _railTracks = inRailTracks;
  }

  @Override
  public void setTrains(IndexSet<IRgcTrain> inTrains) {
    _trains = inTrains;
  }

  @Override
  public void setRailCars(@NotNull IndexSet<? extends IRgcRailcar> inRgcRailcars) {
    // The unchecked cast stores the caller's set itself, not a copy, so later changes the caller
    // makes to that set are seen here; the other IndexSet setters behave the same way.
    _railcars = (IndexSet<IRgcRailcar>) inRgcRailcars;
  }

  @Override
  public void setWorkers(@NotNull IndexSet<? extends IRgcWorker> inWorkers) {
    _workers = (IndexSet<IRgcWorker>) inWorkers;
  }

  @Override
  public void setAssignedWorkers(@NotNull IndexSet<? extends IRgcWorker> inAssignedWorkers) {
    _assignedWorkers = (IndexSet<IRgcWorker>) inAssignedWorkers;
  }

  @Override
  public void setUnits(@NotNull IndexSet<? extends IRgcUnit> inUnits) {
    _units = (IndexSet<IRgcUnit>) inUnits;
  }

  @Override
  public void setRgcMoves(@NotNull IndexSet<? extends IRgcMove> inRgcMoves) {
    _moves = (IndexSet<IRgcMove>) inRgcMoves;
  }

  @Override
  public void setTrackPlanGkey(Serializable inTrackPlanGkey) {
    _trackPlanGkey = inTrackPlanGkey;
  }

  @Override
  public void setSnapshotTime(@NotNull Date inSnapshotTime) {
    _snapshotTime = inSnapshotTime;
  }

  @Override
  public void setSchedulingNotRequired(String inReason) {
    // Nothing in this class sets the flag back to true. The log line includes _trackPlanGkey, so
    // setting the gkey first makes it name the plan instead of printing null.
    _schedulingRequired = false;
    LogUtils.forceLogAtInfo(LOGGER, "scheduling is not required for TrackPlan " + _trackPlanGkey + ": " + inReason);

  }

  @Override
  public void setAnchorLineString(@NotNull LineString inAnchorLineString) {
    _anchorLineString = inAnchorLineString;
  }

  @Override
  public void setIsHighPriorityMoves(boolean inIsHighPriorityMoves) {
    _isHighPriorityMoves = inIsHighPriorityMoves;
  }

  @Override
  public void setSolveForPriorityMoves(boolean inSolveForPriorityMoves) {
    this._solveForPriorityMoves = inSolveForPriorityMoves;
  }

  @Override
  public void setIsRebalanceEnabled(boolean inIsRebalanceEnabled) {
    this._isRebalanceEnabled = inIsRebalanceEnabled;
  }

  @NotNull
  @Override
  public void addTzStack(IRgcYardStack inTzStack) {
    // The list and the map are updated together. With a duplicate stack gkey the list holds both
    // entries while the map keeps only the later one, so findTzStack returns the newer stack.
    _tzStacks.add(inTzStack);
    _tzStackMap.put(inTzStack.getStackGkey(), inTzStack);
  }

  @Override
  public boolean isSchedulingRequired() {
    return _schedulingRequired;
  }

  @Override
  public boolean isHighPriorityMoves() {
    return _isHighPriorityMoves;
  }

  @Override
  public boolean solveForPriorityMoves() {
    return _solveForPriorityMoves;
  }

  // model

  @NotNull
  @Override
  public IRgcModel getModel() {
    return this;
  }

  // calculators

  @NotNull
  @Override
  public IRgcCalculators getCalculators() {
    // The snapshot acts as the calculator registry by forwarding each call below to _calculators,
    // so both routes see the same entries.
    return this;
  }

  @Override
  public void addCalculator(String inNameKey, @NotNull IRgcCalculator inCalculator) {
    _calculators.addCalculator(inNameKey, inCalculator);
  }

  @Override
  public Map<String, IRgcCalculator> asMap() {
    return _calculators.asMap();
  }

  @Nullable
  @Override
  public <T extends IRgcCalculator> T getByName(String inNameKey) {
    // The cast is unchecked and only fixes the static type for the caller; a calculator of another
    // class fails with ClassCastException where the result is assigned, not here.
    return (T) _calculators.getByName(inNameKey);
  }

  @Override
  public boolean containsCalculator(String inNameKey, Class<? extends IRgcCalculator> inExpectedClass) {
    return _calculators.containsCalculator(inNameKey, inExpectedClass);
  }

  @Override
  public Iterator<IRgcCalculator> iterator() {
    return _calculators.iterator();
  }

  @Override
  public <S extends IRgcCalculator> boolean replaceCalculator(String inNameKey,
                                                              Class<S> inExpectedClass,
                                                              S inReplacement) {
    return _calculators.replaceCalculator(inNameKey, inExpectedClass, inReplacement);
  }

  @Override
  public <S extends IRgcCalculator> S getByClass(Class<S> inClass) {
    return (S)_calculators.getByClass(inClass);
  }

  @Override
  public <S extends IRgcCalculator> void addCalculator(Class<S> inClass, S inCalculator) {
    _calculators.addCalculator(inClass, inCalculator);
  }

  // mutator

  @Override
  public IRgcModelMutator getModelMutator() {
    return this;
  }

  @Override
  public LineString getAnchorLineString() {
    // Built lazily from _railTracks and cached, so the tracks must be loaded before the first
    // call; a value given to setAnchorLineString is used instead. If building throws BizViolation,
    // the error is logged and null is returned, which leaves the field unset so the next call
    // tries again.
    if (_anchorLineString == null) {
      try {
        _anchorLineString = RailAlignmentUtils.createAnchorLineString(_railTracks);
      } catch (BizViolation bv) {
        LOGGER.error(bv.getMessage());
        return null;
      }
    }
    return _anchorLineString;
  }

  @Override
  public IRgcMove getMoveByWiGkey(Long inWiGkey) {
    // Scans the moves in order and returns the first one whose getWiGkey equals inWiGkey, or null
    // if none matches; inWiGkey must not be null because equals is called on it.
    if (_moves == null) {
      return null;
    }
    for (IRgcMove move : _moves) {
      if (inWiGkey.equals(move.getWiGkey())) {
        return move;
      }
    }
    return null;
  }

  @Override
  public boolean isRebalanceEnabled() {
    return _isRebalanceEnabled;
  }

  @Override
  public IMonitoringEventCollection getMonitoringEventCollector(){
    return _eventCollector;
  }

  /**
   * Starts true; only setSchedulingNotRequired changes it.
   */
  protected boolean _schedulingRequired = true;
  protected Serializable _trackPlanGkey;
  protected IndexSet<IRgcRailTrack> _railTracks;
  protected IndexSet<IRgcTrain> _trains;
  protected IndexSet<IRgcRailcar> _railcars;
  protected IndexSet<IRgcWorker> _workers;
  protected IndexSet<IRgcUnit> _units;
  protected IndexSet<IRgcMove> _moves;
  /**
   * The registry object is fixed for the snapshot's life; calculators are added to or replaced
   * inside it.
   */
  protected final IRgcCalculators _calculators;
  protected Date _snapshotTime;
  /**
   * Null until it is set or until getAnchorLineString builds it.
   */
  protected LineString _anchorLineString;
  protected List<IRgcYardStack> _tzStacks;
  protected IndexSet<IRgcWorker> _assignedWorkers;
  protected Map<Long, IRgcYardStack> _tzStackMap;
  private final IMonitoringEventCollection _eventCollector;
  /**
   * These flags stay false until their setters run.
   */
  protected boolean _solveForPriorityMoves;
  protected boolean _isHighPriorityMoves;
  protected boolean _isRebalanceEnabled;

  protected static final int DEFAULT_INITIAL_SIZE = 1;

  protected static final Logger LOGGER = Logger.getLogger(RgcProblemSnapshot.class);
}
