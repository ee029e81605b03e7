package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralWorker;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtMoveKindPriorityProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtQuarantineExceptionAware;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAhtTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.IAgvCalculators;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionContributionToPMCount;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionStagingThroughPeriods;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorIndexedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root of the data model snapshot. It contains both the atomic collections (e.g list of moves and workers) but also
 * the observations that describe the state of the physical system.
 *
 * @see  IAhtProblemSnapshot
 * @see  IAgvCalculators
 * @see  IAhtModel
 * @see BasicOptionalProperties
 */
@SuppressWarnings("unused")

public class AhtProblemSnapshot extends BasicOptionalProperties implements IAhtProblemSnapshot, IAgvCalculators, IAhtModel {

  private Serializable _agvPoolKey; // The key of the agv pool

  private Date _snapshotTime; // The UTC Date of the snapshot

  private boolean _canFetchTwinsFromDiffOrigins;

  private AhtSchedulerTypeEnum _schedulerTypeEnum;  //Determines whether the solver works towards a VRP or a TSO scheduler.

  // Tag Index Sets

  private IndexSet<IMoveKind> _moveKinds;                             // A set of possible kinds of moves
  private IndexSet<IAhtDriveStage> _driveStages;                      // A set of possible fetch/deliver/receive operations
  private IndexSet<ITransferType> _transferTypes;                     // A set of possible transfer types
  private IndexSet<IAhtJobStepType> _jobStepTypes;                    // A set of possible job step types
  private IndexSet<IAhtJobStepModelContext> _jobStepModels;           // A set of possible pickup drop off configurations that should use different models or parameters
  private IndexSet<IAhtControlActionType> _controlActionTypes;        // A set of possible control actions types (move-agv pairs)
  private IndexSet<IZoneType> _zoneTypes;                             // A set of possible zone types
  private IndexSet<IPeriod> _periods;
  private IndexSet<IAhtInstructionType> _parkingTypes;                // A set of possible AHT instruction types
  private IndexSet<IAhtWorkerType> _deferralTypes;                    // A set of possible deferral types
  private IndexSet<IAhtSchedulerParameterProfile> _profileNames;      // a set of IAhtConfigurationProfiles
  private IndexSet<IAhtTrafficRegime> _trafficRegimeNames;            // a set of traffic regimes

  private IndexSet<IAhtWaypoint> _waypoints;
  private IndexSet<IAhtWaypoint> _parkingCentroidLocations;           // all possible parking centroids to be used to optimize parking points.
  private IndexSet<IAhtZone> _zones;                                  // A set of zones which can be any geofenced entity (ryg, berth, queue, facility)

  // Atomic Entity Index Sets

  private IndexSet<IAhtMove> _moves;
  private IndexSet<IAhtWorker> _workers;

  // Control Action Entity Index Sets (generated by calculations)

  private IndexSet<IAhtControlAction> _controlActions;

  // Course assumptions regarding maneuver characteristics (accel/decel)
  private Map<String, Double> _emptyManeuverCharacteristics;
  private Map<String, Double> _ladenManeuverCharacteristics;

  private IndexSet<IActionStagingThroughPeriods> _actionStagingThroughPeriods; // Observations about the state of control action progress per period

  private IndexSet<IActionContributionToPMCount> _actionContributionToPMCount; // Observations about the contributions of control actions to priority moves count

  private IndexSet<IAhtMoveKindPriorityProfile> _moveKindPriorityProfiles;

  private IndexSet<IAgvPenalty> _earlyFetchPenalties;
  private IndexSet<IAgvPenalty> _lateFetchPenalties;
  private IndexSet<IAgvPenalty> _transitionPenalties;

  private List<ISnapshotCalculator> _configurationCalculators;        // calculators that determine the parameters of the model
  private List<IIlogInputCalculator> _inputCalculators;               // calculators that extract data for the model
  private List<IIlogSolutionCalculator> _solutionCalculators;         // calculators that compute post-solve statistics
  private List<IIlogInputCalculator> _dynamicInputCalculators;        // calculators that get processed prior to the InputCalculators, to produce constants for non-static inputs

  private IAgvControlActionBuilder _builder;                          // Utility class to build control actions

  private IDriveTimeManager _driveTimeManager;                        // Either dynamic or static Drive Time Manager (One-stop for drive time & waypoints)

  /**
   * Filled only through registerNamedSet and keyed by each set's own name. Sets assigned by
   * setters that skip registration cannot be found here.
   */
  private Map<String, IndexSet<? extends IIndexableObject>> _namedSets = new HashMap<String, IndexSet<? extends IIndexableObject>>(); // Based on member registrations internally

  private List<IAhtControlAction> _assignedControlActions;  // Control Actions that have already been met with assignments

  // Configuration provider that determines the parameters of the solver/heuristics
  private IAhtSchedulerConfigurationProvider _configProvider;

  // The first pushrate offset to use for the PowGkey
  private Map<Long, Long> _firstPushrateOffsetPerPowGkey;

  /**
   * Default constructor, does the following:
   *  - sets snapshot time as ArgoUtils.timeNow();
   *  - initialized the named sets (by registering them in the {@code _namedSets}) member, including
   *  <ol>
   *    <li>Move Kinds</li>
   *    <li>Drive Stages</li>
   *    <li>Transfer Types</li>
   *    <li>Job Step Types</li>
   *    <li>Agv Control Types</li>
   *    <li>Zone Types</li>
   *    <li>Periods</li>
   *    <li>Parameter Profiles</li>
   *    <li>Traffic Regime Names</li>
   *    <li>Parking Types</li>
   *    <li>Deferral AgvTypes</li>
   *    <li>Job Step Models</li>
   *    <li>Waypoints</li>
   *    <li>Control Actions</li>
   *    <li>Zones</li>
   *    <li>Moves</li>
   *    <li>Workers</li>
   *  </ol>
   *  - intializes the ordered lists for calculators
   */
  @SuppressWarnings("unchecked")
  public AhtProblemSnapshot () {
    // The snapshot time defaults to the moment of construction, and setSnapshotTime replaces it.
    _snapshotTime = ArgoUtils.timeNow();
    setMoveKinds(new IndexSet<IMoveKind>(1, "move_kinds"));
    setAgvDriveStages(new IndexSet<IAhtDriveStage>(1, "drive_stages"));
    setTransferTypes(new IndexSet<ITransferType>(1, "transfer_types"));
    setJobStepTypes(new IndexSet<IAhtJobStepType>(1, "job_step_types"));
    setAgvControlActionTypes(new IndexSet<IAhtControlActionType>(1, "control_action_types"));
    setZoneTypes(new IndexSet<IZoneType>(1, "zone_types"));
    setPeriods(new IndexSet<IPeriod>(1, "periods"));
    setProfileNames(new IndexSet<IAhtSchedulerParameterProfile>(1, "parameter_profile"));
    setTrafficRegimeNames(new IndexSet<IAhtTrafficRegime>(1, "traffic_regimes"));
    setParkingTypes(new IndexSet<IAhtInstructionType>(1, "parking_types"));
    setDeferralTypes(new IndexSet<IAhtWorkerType>(1, "deferral_types"));
    // This call also creates the control action builder, so the create and build methods have a
    // builder as soon as the constructor returns.
    setJobStepModels(new IndexSet<IAhtJobStepModelContext>(1, "job_step_models"));
    setWaypoints(new IndexSet<IAhtWaypoint>(1, "waypoints"));

    setControlActions(new IndexSet(1, "control_actions"));
    setZones(new IndexSet<IAhtZone>(1, "zones"));
    setMoves(new IndexSet<IAhtMove>(0, "moves"));
    setWorkers(new IndexSet<IAhtWorker>(0, "workers"));
    _configurationCalculators = new ArrayList<ISnapshotCalculator>();
    _inputCalculators = new ArrayList<IIlogInputCalculator>();
    _solutionCalculators = new ArrayList<IIlogSolutionCalculator>();
    _dynamicInputCalculators = new ArrayList<IIlogInputCalculator>();
    setControlActions(new IndexSet<IAhtControlAction>(1, "control_actions"));

    // Twins may be fetched from different origins unless a caller turns this off.
    _canFetchTwinsFromDiffOrigins = true;

    _assignedControlActions = new ArrayList<IAhtControlAction>();

    // Initialize the mapping between PowGkey -> Long Pushrate offset
    _firstPushrateOffsetPerPowGkey = new HashMap<Long, Long>();
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  @SuppressWarnings("unchecked")
  public ISnapshotCalculator findCalculator (@NotNull String inCalculatorName) {
    // Lists are searched in the order configuration, dynamic input, input, solution, and the first
    // name match wins. A name repeated across lists always resolves to the earliest list, and null
    // comes back when no list holds it.
    for (ISnapshotCalculator item : getConfigurationCalculators()) {
      if (item.getCalculatorName().equals(inCalculatorName)) {
        return item;
      }
    }

    // The raw cast only relabels the list. Each element is still cast to ISnapshotCalculator as
    // the loop reads it, so an element that is not one throws ClassCastException here.
    for (ISnapshotCalculator item : (List<ISnapshotCalculator>) (List) getDynamicInputCalculators()) {
      if (item.getCalculatorName().equals(inCalculatorName)) {
        return item;
      }
    }

    for (ISnapshotCalculator item : (List<ISnapshotCalculator>) (List) getInputCalculators()) {
      if (item.getCalculatorName().equals(inCalculatorName)) {
        return item;
      }
    }

    for (ISnapshotCalculator item : (List<ISnapshotCalculator>) (List) getSolutionCalculators()) {
      if (item.getCalculatorName().equals(inCalculatorName)) {
        return item;
      }
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  public IndexSet<? extends IIndexableObject> findNamedSet (@NotNull final String inName) {
    return _namedSets.get(inName);
  }

  /**
   * findQuarantinedObject.
   * <pre>
   *   - given the provided {@code SnapshotCalculatorIndexedException} with index i in the {@code IndexSet} with registered name n
   *   - finds the object at index i
   *   - if the object is an {@code IAhtQuarantineExceptionAware}, returns this object.
   * </pre>
   *
   * @param inException the exception to retrieve data from
   *
   * @return the object found as a function of the provided exception, if it is of type {@code IAhtQuarantineExceptionAware}, otherwise returns null.
   */
  @Nullable
  @Override
  public IAhtQuarantineExceptionAware findQuarantinedObject (SnapshotCalculatorIndexedException inException) {
    IAhtQuarantineExceptionAware result = null;

    IndexSet<? extends IIndexableObject> set = findNamedSet(inException.getModelNamedSet());

    if (set != null) {
      // The exception's index is shifted by the set's base index before the lookup. For example,
      // base 1 and exception index 2 ask getByIndex for 3. An unregistered set name, or an object
      // that is not quarantine-aware, gives null.
      IIndexableObject object = set.getByIndex(set.getBaseIndex() + inException.getIndex());

      if (object instanceof IAhtQuarantineExceptionAware) {
        result = (IAhtQuarantineExceptionAware) object;
      }
    }

    return result;
  }

  /**
   * @return an unmodifiable version of the {@code _configurationCalculators} member.
   */
  public List<ISnapshotCalculator> getConfigurationCalculators() {
    // This is an unmodifiable view, not a copy. Calculators added later through
    // addConfigurationCalculator or the modifiable getter show up in it.
    return Collections.unmodifiableList(_configurationCalculators);
  }

  /**
   * @return the {@code _configurationCalculators} member.
   */
  public List<ISnapshotCalculator> getModifiableConfigurationCalculators() {
    // This live list is the one findCalculator searches, so reordering or removing entries here
    // changes which calculator a name resolves to.
    return _configurationCalculators;
  }

  /**
   * Adds a new {@code _configurationCalculator}
   * @param inCalculator the calculator to add
   */
  public void addConfigurationCalculator(ISnapshotCalculator inCalculator)
  {
    _configurationCalculators.add(inCalculator);
  }

  /**
   * @return an unmodifiable version of the {@code _inputCalculators} member.
   */
  public List<IIlogInputCalculator> getInputCalculators() {
    return Collections.unmodifiableList(_inputCalculators);
  }

  /**
   * @return an unmodifiable version of the {@code _dynamicInputCalculators} member.
   */
  public List<IIlogInputCalculator> getDynamicInputCalculators () {
    return Collections.unmodifiableList(_dynamicInputCalculators);
  }

  /**
   * @param inAgvPoolKey the key for the agv pool.
   */
  public void setAgvPoolKey(Serializable inAgvPoolKey){
    _agvPoolKey = inAgvPoolKey;
  }

  /**
   * {@inheritDoc}
   *
   * @return the key for the agv pool.
   */
  @Override
  public Serializable getAgvPoolKey() {
    return _agvPoolKey;
  }

  /**
   * @return the {@code _inputCalculators} member.
   */
  public List<IIlogInputCalculator> getModifiableInputCalculators() {
    return _inputCalculators;
  }

  /**
   * Adds a new {@code _inputCalculators}
   * @param inCalculator the calculator to add
   */
  public void addInputCalculator(IIlogInputCalculator inCalculator)
  {
    _inputCalculators.add(inCalculator);
  }

  /**
   * Adds a new {@code _dynamicInputCalculators}
   * @param inCalculator the calculator to add
   */
  public void addDynamicInputCalculator(IIlogInputCalculator inCalculator)
  {
    _dynamicInputCalculators.add(inCalculator);
  }

  /**
   * @return the {@code _solutionCalculators} member.
   */
  public List<IIlogSolutionCalculator> getModifiableSolutionCalculators() {
    return _solutionCalculators;
  }

  /**
   * @return an unmodifiable version of the {@code _solutionCalculators} member.
   */
  public List<IIlogSolutionCalculator> getSolutionCalculators() {
    return Collections.unmodifiableList(_solutionCalculators);
  }

  /**
   * Adds a new {@code _solutionCalculators}
   * @param inCalculator the calculator to add
   */
  public void addSolutionCalculator(IIlogSolutionCalculator inCalculator)
  {
    _solutionCalculators.add(inCalculator);
  }

  /**
   * {@inheritDoc}
   *
   * @return this.
   */
  @Override
  @NotNull
  public IAgvCalculators getCalculators() {
    // getCalculators and getModel both return this, so the snapshot, its calculators and its model
    // are one object. State changed through one view is seen through the others.
    return this;
  }

  /**
   * {@inheritDoc}
   *
   * @return this.
   */
  @NotNull
  @Override
  public IAhtModel getModel() {
    return this;
  }

  /**
   * @param inSnapshotTime the snapshot time
   */
  public void setSnapshotTime (@NotNull Date inSnapshotTime) {
    _snapshotTime = inSnapshotTime;
  }

  /**
   * {@inheritDoc}
   *
   * @return the snapshot time.
   */
  @Override
  @NotNull
  public Date getSnapshotTime () {
    return _snapshotTime;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _moveKinds} member.
   */
  @Override
  @NotNull
  public IndexSet<IMoveKind> getMoveKinds () {
    return _moveKinds;
  }

  @Override
  public IAhtWorker findDeferralWorker(@NotNull final IAhtMove inAgvMove, @NotNull final IAhtWorkerType inAgvWorkerType) {

    IAhtWorker result = null;

    // Null arguments are tolerated despite the @NotNull marks and simply give null. A worker type
    // whose gkey is not among the deferral types never gets a deferral worker.
    if (inAgvMove != null && inAgvWorkerType != null && getDeferralTypes().containsKey(inAgvWorkerType.getGkey())) {
      // Preferred object is the move's Deliver zone.
      IAhtDriveStage preferredStage = AhtDriveStage.DELIVER_STAGE;
      IAhtDriveStage otherStage = AhtDriveStage.RECEIVE_STAGE;

      // But if the move-kind is DSCH or RDSC, we want to use the Receive zone.
      if ("DSCH".equals(inAgvMove.getMoveKind().getNameKey()) ||
          "RDSC".equals(inAgvMove.getMoveKind().getNameKey()) ) {
        preferredStage = AhtDriveStage.RECEIVE_STAGE;
        otherStage = AhtDriveStage.DELIVER_STAGE;
      }

      // Pick the zone associated with the drive stage we want.
      IAhtZone moveZone = inAgvMove.getAssociatedZone(preferredStage);
      if (moveZone == null){
        moveZone = inAgvMove.getAssociatedZone(otherStage);
      }

      if (moveZone != null) {
        if (!getDeferralTypes().isEmpty()) {
          // We have the deferral type and the zone, now construct the Gkey
          IAhtWorker zoneDeferralWorker = findWorker(AhtDeferralWorker.synthesizeGkey(inAgvWorkerType.getNameKey(),
                                                                                      moveZone.getNameKey()));
          if (zoneDeferralWorker != null) {
            result = zoneDeferralWorker;
          }
        }
      }
    }

    return result;
  }

  /**
   * Registers an {@code IndexSet<? extends IIndexableObject>} under its given name and setting it centrally.
   * @param inNamedSet the set to register
   */
  private void registerNamedSet (IndexSet<? extends IIndexableObject> inNamedSet) {
    // A set with a null name is stored but not registered. A set whose name is already registered
    // replaces the earlier entry, so findNamedSet returns the most recently registered set of that
    // name.
    if (inNamedSet.getName() != null) {
      _namedSets.put(inNamedSet.getName(), inNamedSet);
    }
  }

  /**
   * @param inMoveKinds a set of move kinds.
   */
  @SuppressWarnings("unchecked")
  public void setMoveKinds (@NotNull IndexSet<? extends IMoveKind> inMoveKinds) {
    // The cast only changes the static type. The caller's set itself is stored and registered, so
    // later changes through either reference are seen by both.
    _moveKinds = (IndexSet<IMoveKind>) inMoveKinds;
    registerNamedSet(_moveKinds);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _driveStages} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtDriveStage> getAgvDriveStages () {
    return _driveStages;
  }

  /**
   * @param inAgvDriveStages a set of drive stages.
   */
  @SuppressWarnings("unchecked")
  public void setAgvDriveStages (@NotNull IndexSet<? extends IAhtDriveStage> inAgvDriveStages) {
    _driveStages = (IndexSet<IAhtDriveStage>) inAgvDriveStages;
    registerNamedSet(_driveStages);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _transferTypes} member.
   */
  @Override
  @NotNull
  public IndexSet<ITransferType> getTransferTypes () {
    return _transferTypes;
  }

  /**
   * @param inTransferTypes a set of transfer types.
   */
  @SuppressWarnings("unchecked")
  public void setTransferTypes (@NotNull IndexSet<? extends ITransferType> inTransferTypes) {
    _transferTypes = (IndexSet<ITransferType>) inTransferTypes;
    registerNamedSet(_transferTypes);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _jobStepTypes} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtJobStepType> getJobStepTypes () {
    return _jobStepTypes;
  }

  /**
   * @param inJobStepTypes a set of job step types.
   */
  @SuppressWarnings("unchecked")
  public void setJobStepTypes (@NotNull IndexSet<? extends IAhtJobStepType> inJobStepTypes) {
    _jobStepTypes = (IndexSet<IAhtJobStepType>) inJobStepTypes;
    registerNamedSet(_jobStepTypes);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _jobStepModels} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtJobStepModelContext> getJobStepModels () {
    return _jobStepModels;
  }

  /**
   * @param inJobStepModels a set of model contexts.
   */
  @SuppressWarnings("unchecked")
  public void setJobStepModels (@NotNull IndexSet<? extends IAhtJobStepModelContext> inJobStepModels) {
    // Setting the job step models also replaces the control action builder with a new
    // AgvControlActionBuilder over this model. A builder installed through setControlActionBuilder
    // is therefore discarded if this setter runs after it, so install a custom builder only once
    // the job step models are set.
    _jobStepModels = (IndexSet<IAhtJobStepModelContext>) inJobStepModels;

    // Initialize the builder at the point where the concrete job step model list has been set.
    _builder = new AgvControlActionBuilder(getModel());
    registerNamedSet(_jobStepModels);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _controlActionTypes} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtControlActionType> getAgvControlActionTypes () {
    return _controlActionTypes;
  }

  /**
   * @param inAgvControlActionTypes a set of agv control action types.
   */
  @SuppressWarnings("unchecked")
  public void setAgvControlActionTypes (@NotNull IndexSet<? extends IAhtControlActionType> inAgvControlActionTypes) {
    _controlActionTypes = (IndexSet<IAhtControlActionType>) inAgvControlActionTypes;
    registerNamedSet(_controlActionTypes);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _zoneTypes} member.
   */
  @Override
  @NotNull
  public IndexSet<IZoneType> getZoneTypes () {
    return _zoneTypes;
  }

  /**
   * @param inZoneTypes sets of zone types.
   */
  @SuppressWarnings("unchecked")
  public void setZoneTypes (@NotNull IndexSet<? extends IZoneType> inZoneTypes) {
    _zoneTypes = (IndexSet<IZoneType>) inZoneTypes;
    registerNamedSet(_zoneTypes);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _periods} member.
   */
  @Override
  @NotNull
  public IndexSet<IPeriod> getPeriods () {
    return _periods;
  }

  /**
   * @param inPeriods sets of periods.
   */
  @SuppressWarnings("unchecked")
  public void setPeriods (@NotNull IndexSet<? extends IPeriod> inPeriods) {
    _periods = (IndexSet<IPeriod>) inPeriods;
    registerNamedSet(_periods);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _parkingTypes} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtInstructionType> getParkingTypes () {
    return _parkingTypes;
  }

  /**
   * @param inParkingTypes sets of instruction types.
   */
  @SuppressWarnings("unchecked")
  public void setParkingTypes (@NotNull IndexSet<? extends IAhtInstructionType> inParkingTypes) {
    _parkingTypes = (IndexSet<IAhtInstructionType>) inParkingTypes;
    registerNamedSet(_parkingTypes);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _deferralTypes} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtWorkerType> getDeferralTypes () {
    return _deferralTypes;
  }

  /**
   * @param inDeferralTypes sets of agv types.
   */
  @SuppressWarnings("unchecked")
  public void setDeferralTypes (@NotNull IndexSet<? extends IAhtWorkerType> inDeferralTypes) {
    _deferralTypes = (IndexSet<IAhtWorkerType>) inDeferralTypes;
    registerNamedSet(_deferralTypes);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _profileNames} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtSchedulerParameterProfile> getProfileNames () {
    return _profileNames;
  }

  /**
   * @param inProfileNames sets of profile names.
   */
  @SuppressWarnings("unchecked")
  public void setProfileNames (@NotNull IndexSet<? extends IAhtSchedulerParameterProfile> inProfileNames) {
    _profileNames = (IndexSet<IAhtSchedulerParameterProfile>) inProfileNames;
    registerNamedSet(_profileNames);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _trafficRegimeNames} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtTrafficRegime> getTrafficRegimeNames () {
    return _trafficRegimeNames;
  }

  /**
   * @param inTrafficRegimeNames sets of traffic regime names.
   */
  @SuppressWarnings("unchecked")
  public void setTrafficRegimeNames (@NotNull IndexSet<? extends IAhtTrafficRegime> inTrafficRegimeNames) {
    _trafficRegimeNames = (IndexSet<IAhtTrafficRegime>) inTrafficRegimeNames;
    registerNamedSet(_trafficRegimeNames);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _parkingCentroidLocations} member.
   */
  @Override
  @NotNull
  public IndexSet<IAhtWaypoint> getParkingCentroidLocations() {
    return _parkingCentroidLocations;
  }

  /**
   * @param inParkingCentroidLocations the set to use for the {@code _parkingCentroidLocations} member.
   */
  @SuppressWarnings("unchecked")
  public void setParkingCentroidLocations(@NotNull IndexSet<? extends IAhtWaypoint> inParkingCentroidLocations) {
    // Unlike most setters this one does not register the set, so findNamedSet cannot return it.
    // The observation, priority profile and penalty setters below behave the same way.
    _parkingCentroidLocations = (IndexSet<IAhtWaypoint>) inParkingCentroidLocations;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _waypoints} member.
   */
  @Override
  public IndexSet<IAhtWaypoint> getWaypoints() {
    return _waypoints;
  }

  /**
   * @param inZones sets of zones.
   */
  @SuppressWarnings("unchecked")
  public void setZones (@NotNull IndexSet<? extends IAhtZone> inZones) {
    _zones = (IndexSet<IAhtZone>) inZones;
    registerNamedSet(_zones);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _zones} member.
   */
  @Override
  public IndexSet<IAhtZone> getZones () {
    return _zones;
  }

  /**
   * @param inWaypoints a set of waypoints.
   */
  @SuppressWarnings("unchecked")
  public void setWaypoints (@NotNull IndexSet<? extends IAhtWaypoint> inWaypoints) {
    _waypoints = (IndexSet<IAhtWaypoint>) inWaypoints;
    registerNamedSet(_waypoints);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _moves} member.
   */
  @Override
  public IndexSet<IAhtMove> getMoves () {
    return _moves;
  }

  /**
   * @param inMoves a set of moves.
   */
  @SuppressWarnings("unchecked")
  public void setMoves (@NotNull IndexSet<? extends IAhtMove> inMoves) {
    _moves = (IndexSet<IAhtMove>) inMoves;
    registerNamedSet(_moves);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _workers} member.
   */
  @Override
  public IndexSet<IAhtWorker> getWorkers () {
    return _workers;
  }

  /**
   * @param inWorkers a set of workers.
   */
  public void setWorkers (@NotNull IndexSet<IAhtWorker> inWorkers) {
    this._workers = inWorkers;
    registerNamedSet(_workers);
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _controlActions} member.
   */
  @Override
  public IndexSet<IAhtControlAction> getControlActions () {
    return _controlActions;
  }

  /**
   * {@inheritDoc}
   *
   * @param inControlAction a control action entry.
   */
  @Override
  public void addAssignedControlAction(IAhtControlAction inControlAction) {
      _assignedControlActions.add(inControlAction);
  }

  /**
   * @param inControlActions a uniquely-identified set of control actions.
   */
  @SuppressWarnings("unchecked")
  public void setControlActions (@NotNull IndexSet<? extends IAhtControlAction> inControlActions) {
    _controlActions = (IndexSet<IAhtControlAction>) inControlActions;
    registerNamedSet(_controlActions);
  }

  /**
   * @param inControlActions a set of control actions.
   */
  public void setControlActions (@NotNull List<IAhtControlAction> inControlActions) {
    // This overload builds a new set with the no-argument constructor and does not register it.
    // findNamedSet keeps returning whichever control action set was registered before.
    IndexSet<IAhtControlAction> controlActions = new IndexSet<IAhtControlAction>();

    for (IAhtControlAction action : inControlActions)
      controlActions.add(action);

    _controlActions = controlActions;
  }

  /**
   * {@inheritDoc} The filter is to be understood as follows:
   * <ul>
   *   <li> <i>exclusive</i> -> find if there EXISTS any of the given tags on the control action type;</li>
   *   <li> <i>inclusive</i> -> find if there EXISTS ALL of the given tags on the control action type;</li>
   * </ul>
   * The exclusive filtering is to be used when we want to stop the search if any of the given values exist (e.g. job step type missing)
   * The inclusive filtering is to be used when we want to search for all specified tags amongst a given control action type (e.g. drive stages)
   */
  @Nullable
  @Override
  public IAhtControlAction findActionWithExclusiveFilter (@Nullable IAhtWorker inAgvWorker, @NotNull IAhtMove inAgvMove, @Nullable Collection<String> inActionTypeFilter) {
    List<IAhtControlAction> result = findActionsWithExclusiveFilter(inAgvWorker, inAgvMove, inActionTypeFilter);
    // The first list entry comes from the earliest action type that has an action. An empty list
    // gives null.
    return (result.isEmpty()) ? null : result.get(0);
  }

  @Override
  public List<IAhtControlAction> findActionsWithExclusiveFilter(@Nullable IAhtWorker inAgvWorker, @NotNull IAhtMove inAgvMove, @Nullable Collection<String> inActionTypeFilter) {
    List<IAhtControlAction> result = new ArrayList<IAhtControlAction>();

    for (IAhtControlActionType type : getAgvControlActionTypes()) {
      IAhtControlAction action = null;

      // Exclusive filter: a type matching any filter tag is skipped, and a null filter keeps every
      // type. At most one action is collected per type, in the iteration order of the action
      // types.
      if (inActionTypeFilter != null && type.isMatchingAny(inActionTypeFilter)) {
        continue; // next action type
      }

      // With no worker given, workers are tried in set order, and the first one that already has
      // an action for this move and type is used. Actions are only looked up here, never built.
      if (inAgvWorker == null) {
        for (IAhtWorker worker : getWorkers())
        {
          // Get the action if it exists based on the gkey.
          Serializable gkey = AhtControlAction.synthesizeKey(worker, inAgvMove, type);
          // An action is found only if it was stored under exactly the key synthesized from this
          // worker, move and type.
          action = getControlActions().getByKey(gkey);
          if (action != null)
            break; // we found the required action
        }
      } else {
        Serializable gkey = AhtControlAction.synthesizeKey(inAgvWorker, inAgvMove, type);
        action = getControlActions().getByKey(gkey);
      }

      if (action != null) {
        result.add(action);
      }
    }
    return result;
  }

  @Override
  @Nullable
  public IAhtControlAction findActionWithInclusiveFilter (@Nullable IAhtWorker inAgvWorker, @NotNull IAhtMove inAgvMove, @Nullable Collection<String> inActionTypeFilter) {
    IAhtControlAction result = null;

    for (IAhtControlActionType type : getAgvControlActionTypes())
    {
      IAhtControlAction action = null;

      // Inclusive filter: a type is considered only if it matches all filter tags, and a null
      // filter keeps every type. The first existing action, in action type order, is returned and
      // the search stops.
      if (inActionTypeFilter != null && !type.isMatchingAll(inActionTypeFilter))
        continue; // next action type

      if (inAgvWorker == null) {
        for (IAhtWorker worker : getWorkers())
        {
          Serializable gkey = AhtControlAction.synthesizeKey(worker, inAgvMove, type);
          action = getControlActions().getByKey(gkey);
          if (action != null)
          { // we found the required action
            result = action;
            break;
          }
        }
      } else {
        Serializable gkey = AhtControlAction.synthesizeKey(inAgvWorker, inAgvMove, type);
        action = getControlActions().getByKey(gkey);
      }

      if (action != null)
      {
        result = action;
        break;
      }
    }

    return result;
  }

  /**
   * {@inheritDoc} The filter is to be understood as follows:
   * <ul>
   *   <li> <i>exclusive</i> -> find if there EXISTS any of the given tags on the control action type;</li>
   *   <li> <i>inclusive</i> -> find if there EXISTS ALL of the given tags on the control action type;</li>
   * </ul>
   * The exclusive filtering is to be used when we want to stop the search if any of the given values exist (e.g. job step type missing)
   * The inclusive filtering is to be used when we want to search for all specified tags amongst a given control action type (e.g. drive stages)
   */
  @Nullable
  @Override
  public IAhtControlAction createActionWithInclusiveFilter (@Nullable IAhtWorker inAgvWorker, @NotNull IAhtMove inAgvMove, @Nullable Collection<String> inActionTypeFilter) {
    IAhtControlAction result = null;

    for (IAhtControlActionType type : getAgvControlActionTypes())
    {
      // Unlike the find methods, this builds actions through the builder instead of looking them
      // up in getControlActions. This method itself does not add the result to the snapshot's
      // control actions.
      if (inActionTypeFilter != null && !type.isMatchingAll(inActionTypeFilter))
        continue; // next action type

      IAhtControlAction action = null;

      Collection<IAhtWorker> workers;
      Collection<IAhtMove> moves;

      if (inAgvWorker == null) {
        workers = getWorkers().getCollection();
        moves = getMoves().getCollection();

        // Check to make sure that the agv move is contained within the move list.
        if(!moves.contains(inAgvMove)){
          moves = new ArrayList<IAhtMove>();
          moves.addAll(getMoves().getCollection());
          moves.add(inAgvMove);
        }

        // Try each worker until one yields an action.
        for (IAhtWorker worker : workers)
        {
          action = _builder.buildControlAction(inAgvMove, worker, moves, workers, type);
          if (action != null)
          { // we found the required action
            result = action;
            break;
          }
        }
      } else {

        workers = getWorkers().getCollection();
        moves = getMoves().getCollection();

        // Check to make sure that the agv move is contained within the move list.
        if(!moves.contains(inAgvMove)){
          moves = new ArrayList<IAhtMove>();
          moves.addAll(getMoves().getCollection());
          moves.add(inAgvMove);
        }

        // The same copy-and-append applies to an outside worker. It is needed only in this branch,
        // because with no worker given every candidate already comes from the workers set.
        if(!workers.contains(inAgvWorker)){
          workers = new ArrayList<IAhtWorker>();
          workers.addAll(getWorkers().getCollection());
          workers.add(inAgvWorker);
        }

        action = _builder.buildControlAction(inAgvMove, inAgvWorker, moves, workers, type);
      }

      if (action != null)
      {
        result = action;
        break;
      }
    }

    return result;
  }

  @Override
  @NotNull
  public Map<IAhtControlActionType, Collection<IAhtControlAction>> createActionsWithInclusiveFilter (@NotNull Collection<IAhtMove> inMoves, @NotNull Collection<IAhtWorker> inWorkers, @Nullable Collection<String> inActionTypeFilter) {
    Map<IAhtControlActionType, Collection<IAhtControlAction>> result = new HashMap<IAhtControlActionType, Collection<IAhtControlAction>>();

    for (IAhtControlActionType type : getAgvControlActionTypes()) {
      if (inActionTypeFilter != null && !type.isMatchingAll(inActionTypeFilter)) {
        continue; // next action type
      } else {
        // Every type that passes the filter gets an entry, whatever the builder returns. The map's
        // keys therefore show which types passed the filter, not whether any action could be
        // built.
        result.put(type, _builder.buildControlActions(inMoves, inWorkers, type));
      }
    }

    return result;
  }

  @Override
  public Collection<IAhtControlAction> buildControlActions (@NotNull Collection<IAhtMove> inMoves, @NotNull Collection<IAhtWorker> inWorkers, @NotNull IAhtControlActionType inActionType) {
    // This delegates to whichever builder is current, which setJobStepModels or
    // setControlActionBuilder may have replaced.
    return _builder.buildControlActions(inMoves, inWorkers, inActionType);
  }

  /**
   * Sets the characteristics of an empty maneuver.
   * @param inEmptyManeuverCharacteristics the characteristics to set.
   */
  public void setEmptyManeuverCharacteristics (Map<String, Double> inEmptyManeuverCharacteristics) {
    this._emptyManeuverCharacteristics = inEmptyManeuverCharacteristics;
  }

  /**
   * Sets the characteristics of a laden maneuver.
   * @param inLadenManeuverCharacteristics the characteristics to set.
   */
  public void setLadenManeuverCharacteristics(Map<String, Double> inLadenManeuverCharacteristics) {
    this._ladenManeuverCharacteristics = inLadenManeuverCharacteristics;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _emptyManeuverCharacteristics} member.
   */
  @Override
  public Map<String, Double> getEmptyManeuverCharacteristics() {
    return this._emptyManeuverCharacteristics;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _ladenManeuverCharacteristics} member.
   */
  @Override
  public Map<String, Double> getLadenManeuverCharacteristics() {
    return this._ladenManeuverCharacteristics;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _actionStagingThroughPeriods} member.
   */
  @Override
  public IndexSet<IActionStagingThroughPeriods> getActionStagingThroughPeriods() {
    return _actionStagingThroughPeriods;
  }

  /**
   * @param inActionStagingThroughPeriods the set of action progress observations to be used internally.
   */
  @SuppressWarnings("unchecked")
  public void setActionStagingThroughPeriods(@NotNull IndexSet<? extends IActionStagingThroughPeriods> inActionStagingThroughPeriods){
    _actionStagingThroughPeriods = (IndexSet<IActionStagingThroughPeriods>) inActionStagingThroughPeriods;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _actionContributionToPMCount} member.
   */
  @Override
  public IndexSet<IActionContributionToPMCount> getActionContributionToPMCount() {
    return _actionContributionToPMCount;
  }

  /**
   * @param inActionContributionToPMCount the set of control action contributions to priority moves count per window.
   */
  @SuppressWarnings("unchecked")
  public void setActionContributionToPMCount(@NotNull IndexSet<? extends IActionContributionToPMCount> inActionContributionToPMCount) {
    _actionContributionToPMCount = (IndexSet<IActionContributionToPMCount>) inActionContributionToPMCount;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _moveKindPriorityProfiles} member.
   */
  @Override
  public IndexSet<IAhtMoveKindPriorityProfile> getMoveKindPriorityProfiles() {
    return _moveKindPriorityProfiles;
  }

  /**
   * @param inMoveKindPriorityProfiles the set of move kind priority profiles to use
   */
  @SuppressWarnings("unchecked")
  public void setMoveKindPriorityProfiles(@NotNull IndexSet<? extends IAhtMoveKindPriorityProfile> inMoveKindPriorityProfiles) {
    _moveKindPriorityProfiles = (IndexSet<IAhtMoveKindPriorityProfile>)inMoveKindPriorityProfiles;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _earlyFetchPenalties} member.
   */
  @Override
  public IndexSet<IAgvPenalty> getEarlyFetchPenalties() {
    return this._earlyFetchPenalties;
  }

  /**
   * @param inEarlyFetchPenalties the set of early fetch penalty values.
   */
  @SuppressWarnings("unchecked")
  public void setEarlyFetchPenalties(@NotNull IndexSet<? extends IAgvPenalty> inEarlyFetchPenalties) {
    _earlyFetchPenalties = (IndexSet<IAgvPenalty>) inEarlyFetchPenalties;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _lateFetchPenalties} member.
   */
  @Override
  public IndexSet<IAgvPenalty> getLateFetchPenalties() {
    return this._lateFetchPenalties;
  }

  /**
   * @param inLateFetchPenalties the set of late fetch penalty values.
   */
  @SuppressWarnings("unchecked")
  public void setLateFetchPenalties(@NotNull IndexSet<? extends IAgvPenalty> inLateFetchPenalties) {
    _lateFetchPenalties = (IndexSet<IAgvPenalty>) inLateFetchPenalties;
  }

  /**
   * {@inheritDoc}
   *
   * @return the {@code _transitionPenalties} member.
   */
  @Override
  public IndexSet<IAgvPenalty> getTransitionPenalties() {
    return this._transitionPenalties;
  }

  /**
   * @param inTransitionPenalties the set of transition penalty values.
   */
  @SuppressWarnings("unchecked")
  public void setTransitionPenalties(@NotNull IndexSet<? extends IAgvPenalty> inTransitionPenalties) {
    _transitionPenalties = (IndexSet<IAgvPenalty>) inTransitionPenalties;
  }

  /**
   * @return the {@code _driveTimeManager} member.
   */
  public IDriveTimeManager getDriveTimeManager() {
    return this._driveTimeManager;
  }

  /**
   * @param inDriveTimeManager the drive time manager to use.
   */
  public void setDriveTimeManager(IDriveTimeManager inDriveTimeManager) {
    this._driveTimeManager = inDriveTimeManager;
  }

  /**
   * @param inControlActionBuilder the control action builder to use.
   */
  public void setControlActionBuilder(IAgvControlActionBuilder inControlActionBuilder) {
    _builder = inControlActionBuilder;
  }

  /**
   * {@inheritDoc}
   *
   * @param inZoneType the type to use as a filter.
   *
   * @return the matching collection of zones.
   */
  @Override
  public Collection<IAhtZone> findMatchingZones(IZoneType inZoneType)
  {
    Collection<IAhtZone> result = new ArrayList<IAhtZone>();
    for (IAhtZone zone : getZones()) {
      // A zone whose type is null throws NullPointerException here. A zone type with no zones
      // gives an empty list.
      if(zone.getZoneType().equals(inZoneType))
      {
        result.add(zone);
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * @param inWorkerKey the worker key to use as a filter.
   *
   * @return the first matching worker.
   */
  @Nullable
  @Override
  public IAhtWorker findWorker (@NotNull Serializable inWorkerKey) {
    // Returns null when no worker is stored under the key.
    return getWorkers().getByKey(inWorkerKey);
  }

  /**
   * {@inheritDoc}
   *
   * @param inMoveKey the move key to filter by.
   *
   * @return the first matching move.
   */
  @Nullable
  @Override
  public IAhtMove findMove (@NotNull Serializable inMoveKey) {
    return getMoves().getByKey(inMoveKey);
  }

  /**
   * {@inheritDoc}
   *
   * @return {@code _canFetchTwinsFromDiffOrigins} member configuration.
   */
  @Override
  public boolean getCanFetchTwinsFromDiffOrigins() {
    return _canFetchTwinsFromDiffOrigins;
  }


  @Override
  public List<IAhtControlAction> getAssignedControlActions() {
    // The live list is returned, so callers see, and can change, everything
    // addAssignedControlAction has added.
    return _assignedControlActions;
  }

  /**
   * @param inCanFetchTwinsFromDiffOrigins whether twins can be fetched from different origins.
   */
  public void setCanFetchTwinsFromDiffOrigins(boolean inCanFetchTwinsFromDiffOrigins) {
    this._canFetchTwinsFromDiffOrigins = inCanFetchTwinsFromDiffOrigins;
  }

  public void setSchedulerTypeEnum(AhtSchedulerTypeEnum inSchedulerTypeEnum) {
    this._schedulerTypeEnum = inSchedulerTypeEnum;
  }
  @Override
  public AhtSchedulerTypeEnum getSchedulerType() {
    return _schedulerTypeEnum;
  }

  public void setConfigurationProvider(IAhtSchedulerConfigurationProvider inConfigProvider) {
    _configProvider = inConfigProvider;
  }

  @Override
  public IAhtSchedulerConfigurationProvider getConfigProvider(){
    return _configProvider;
  }

  @Override
  public void updateFirstPushrateOffsetPerPow(Long inPowGkey, Long inPushrateOffset) {
    // put overwrites any earlier value, so the stored offset is the first one only if callers
    // write it once per PowGkey.
    _firstPushrateOffsetPerPowGkey.put(inPowGkey, inPushrateOffset);
  }

  @Nullable
  @Override
  public Long getFirstPushrateOffsetForPow(Long inPowGkey) {
    // A PowGkey that was never written gives null.
    return _firstPushrateOffsetPerPowGkey.get(inPowGkey);
  }

  public IAgvConfigurationProvider getAgvConfigProvider() {
    // The cast succeeds only if the configured provider also implements IAgvConfigurationProvider,
    // and otherwise throws ClassCastException. A null provider comes back as null.
    return (IAgvConfigurationProvider)_configProvider;
  }

  public IAhtSchedulerConfigurationProvider getAhtConfigProvider() {
    return _configProvider;
  }
}
