/*
 * Holds one AGV scheduling problem as a mutable collection of named index sets (types, periods,
 * waypoints, zones, moves, workers, control actions, penalties) plus three ordered lists of
 * configuration, input and solution calculators. The same object serves as its own model and
 * calculator registry, so getModel and getCalculators both return this instance. Data is loaded
 * through setters after construction. The job step models also feed a control action builder,
 * which the create methods use to build actions on demand, even for a move or worker not yet in
 * the snapshot. The find methods instead look up stored actions by a key made from worker, move
 * and action type, trying types in set order and returning the first hit.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.AgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAgvJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvMoveKindPriorityProfile;
import com.talbero.control.portal.optimization.agv.model.IAgvSchedulerParameterProfile;
import com.talbero.control.portal.optimization.agv.model.IAgvTrafficRegime;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.model.IAgvWorkerType;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.model.IZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.IAgvCalculators;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionContributionToPMCount;
import com.talbero.control.portal.optimization.agv.snapshot.move.IActionStagingThroughPeriods;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvPenalty;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.IPeriod;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.optimization.portal.api.ilog.IIlogConfigurationCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.IIlogSolutionCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unchecked warnings come from the setters, which cast a set of some subtype to the field's exact
 * element type without copying it.
 */
@SuppressWarnings({"unused", "unchecked"})
public class AgvProblemSnapshot extends BasicOptionalProperties
	implements IAgvProblemSnapshot, IAgvCalculators, IAgvModel {

	/**
	 * The system key of the corresponding snapshot pool object.
	 */
	private Serializable _agvPoolKey;
	// Set to the construction time by the constructor and replaced only through setSnapshotTime.
	private Date _snapshotTime;
	private IndexSet<IMoveKind> _moveKinds;
	private IndexSet<IAgvDriveStage> _driveStages;
	private IndexSet<ITransferType> _transferTypes;
	private IndexSet<IAgvJobStepType> _jobStepTypes;
	private IndexSet<IAgvJobStepModelContext> _jobStepModels;
	private IndexSet<IAgvControlActionType> _controlActionTypes;
	private IndexSet<IZoneType> _zoneTypes;
	private IndexSet<IPeriod> _periods;
	private IndexSet<IAgvInstructionType> _parkingTypes;
	private IndexSet<IAgvWorkerType> _deferralTypes;
	private IndexSet<IAgvSchedulerParameterProfile> _profileNames;
	private IndexSet<IAgvTrafficRegime> _trafficRegimeNames;
	private IndexSet<IAgvWaypoint> _waypoints;
	// The constructor does not create this set, so getParkingCentroidLocations returns null until
	// its setter has been called.
	private IndexSet<IAgvWaypoint> _parkingCentroidLocations;
	private IndexSet<IAgvZone> _zones;
	private IndexSet<IAgvMove> _moves;
	private IndexSet<IAgvWorker> _workers;
	private IndexSet<IAgvControlAction> _controlActions;
	// Both maneuver maps start as null and are kept by reference once set, so later changes to the
	// caller's map show through the getters.
	private Map<String, Double> _emptyManeuverCharacteristics;
	private Map<String, Double> _ladenManeuverCharacteristics;
	// None of these five sets is created by the constructor; each getter returns null until the
	// matching setter runs.
	private IndexSet<IActionStagingThroughPeriods> _actionStagingThroughPeriods;
	private IndexSet<IActionContributionToPMCount> _actionContributionToPMCount;
	private IndexSet<IAgvMoveKindPriorityProfile> _moveKindPriorityProfiles;
	private IndexSet<IAgvPenalty> _earlyFetchPenalties;
	private IndexSet<IAgvPenalty> _lateFetchPenalties;
	private IndexSet<IAgvPenalty> _transitionPenalties;
	// These three lists are searched in this order by findCalculator.
	private List<ISnapshotCalculator> _configurationCalculators;
	private List<IIlogInputCalculator> _inputCalculators;
	private List<IIlogSolutionCalculator> _solutionCalculators;
	// Rebuilt on every setJobStepModels call, so the create methods always use the job step models
	// passed in last.
	private IAgvControlActionBuilder _builder;

	// Each set made here is named and starts empty. The job step models go through
	// setJobStepModels rather than a direct assignment, so _builder exists before any create
	// method can run.
	public AgvProblemSnapshot() {
		_snapshotTime = new Date();
		_moveKinds = new IndexSet<IMoveKind>(1, "move_kinds");
		_driveStages = new IndexSet<IAgvDriveStage>(1, "drive_stages");
		_transferTypes = new IndexSet<ITransferType>(1, "transfer_types");
		_jobStepTypes = new IndexSet<IAgvJobStepType>(1, "job_step_types");
		_controlActionTypes = new IndexSet<IAgvControlActionType>(1, "control_action_types");
		_zoneTypes = new IndexSet<IZoneType>(1, "zone_types");
		_periods = new IndexSet<IPeriod>(1, "periods");
		_parkingTypes = new IndexSet<IAgvInstructionType>(1, "parking_types");
		_deferralTypes = new IndexSet<IAgvWorkerType>(1, "deferral_types");
		_profileNames = new IndexSet<IAgvSchedulerParameterProfile>(1, "parameter_profile");
		_trafficRegimeNames = new IndexSet<IAgvTrafficRegime>(1, "traffic_regimes");
		setJobStepModels(new IndexSet<IAgvJobStepModelContext>(1, "job_step_models"));
		_waypoints = new IndexSet<IAgvWaypoint>(1, "waypoints");
		_controlActions = new IndexSet<IAgvControlAction>(1, "control_actions");
		_zones = new IndexSet<>(1, "zones");
		_moves = new IndexSet<>(0, "moves");
		_workers = new IndexSet<>(0, "workers");
		_configurationCalculators = new ArrayList<>();
		_inputCalculators = new ArrayList<>();
		_solutionCalculators = new ArrayList<>();
		_controlActions = new IndexSet<>();
	}

	// The first calculator whose name equals the argument wins, so a name repeated across lists
	// resolves to the earliest list: configuration, then input, then solution. Returns null when
	// no list has a match.
	@Override
	public @Nullable ISnapshotCalculator findCalculator(@NotNull String inCalculatorName) {
		for (ISnapshotCalculator item : getConfigurationCalculators()) {
			if (item.getCalculatorName().equals(inCalculatorName)) {
				return item;
			}
		}
		for (ISnapshotCalculator item : getInputCalculators()) {
			if (item.getCalculatorName().equals(inCalculatorName)) {
				return item;
			}
		}
		for (ISnapshotCalculator item : getSolutionCalculators()) {
			if (item.getCalculatorName().equals(inCalculatorName)) {
				return item;
			}
		}
		return null;
	}

	public List<ISnapshotCalculator> getConfigurationCalculators() {
		// This is a read-only view over the live list, so calculators added later still appear in
		// it; callers that must change the list use getModifiableConfigurationCalculators.
		return Collections.unmodifiableList(_configurationCalculators);
	}

	public List<ISnapshotCalculator> getModifiableConfigurationCalculators() {
		// Returns the backing list itself, so changes made through it alter what findCalculator
		// and the read-only view see.
		return _configurationCalculators;
	}

	public void addConfigurationCalculator(IIlogConfigurationCalculator inCalculator) {
		// Appends, so calculators are searched in the order they were added.
		_configurationCalculators.add(inCalculator);
	}

	public List<IIlogInputCalculator> getInputCalculators() {
		return Collections.unmodifiableList(_inputCalculators);
	}


	public void setAgvPoolKey(Serializable inAgvPoolKey) {

		// The constructor never sets this key, so it stays null until this setter is called.
		_agvPoolKey = inAgvPoolKey;
	}

	@Override
	public Serializable getAgvPoolKey() {

		return _agvPoolKey;
	}

	public List<IIlogInputCalculator> getModifiableInputCalculators() {
		return _inputCalculators;
	}

	public void addInputCalculator(IIlogInputCalculator inCalculator) {
		_inputCalculators.add(inCalculator);
	}

	public List<IIlogSolutionCalculator> getModifiableSolutionCalculators() {
		return _solutionCalculators;
	}

	public List<IIlogSolutionCalculator> getSolutionCalculators() {
		return Collections.unmodifiableList(_solutionCalculators);
	}

	public void addSolutionCalculator(IIlogSolutionCalculator inCalculator) {
		_solutionCalculators.add(inCalculator);
	}


	@Override
	public @NotNull IAgvCalculators getCalculators() {
		// The snapshot implements IAgvCalculators itself, so the three calculator lists held here
		// are what callers reach through this.
		return this;
	}

	@Override
	public @NotNull IAgvModel getModel() {
		// The snapshot implements IAgvModel itself, so the sets and lookup methods of this class
		// are the model callers get.
		return this;
	}

	public void setSnapshotTime(@NotNull Date inSnapshotTime) {
		_snapshotTime = inSnapshotTime;
	}

	@Override
	public @Nullable Date getSnapshotTime() {
		return _snapshotTime;
	}

	@Override
	public @NotNull IndexSet<IMoveKind> getMoveKinds() {
		return _moveKinds;
	}

	public void setMoveKinds(@NotNull IndexSet<? extends IMoveKind> inMoveKinds) {
		// Keeps the caller's set by reference. The cast changes only the declared element type, so
		// later changes to that set show in this snapshot; the other set setters below work the
		// same way.
		_moveKinds = (IndexSet<IMoveKind>) inMoveKinds;
	}

	@Override
	public @NotNull IndexSet<IAgvDriveStage> getAgvDriveStages() {
		return _driveStages;
	}

	public void setAgvDriveStages(@NotNull IndexSet<? extends IAgvDriveStage> inAgvDriveStages) {
		_driveStages = (IndexSet<IAgvDriveStage>) inAgvDriveStages;
	}

	@Override
	public @NotNull IndexSet<ITransferType> getTransferTypes() {
		return _transferTypes;
	}

	public void setTransferTypes(@NotNull IndexSet<? extends ITransferType> inTransferTypes) {
		_transferTypes = (IndexSet<ITransferType>) inTransferTypes;
	}

	@Override
	public @NotNull IndexSet<IAgvJobStepType> getJobStepTypes() {
		return _jobStepTypes;
	}

	public void setJobStepTypes(@NotNull IndexSet<? extends IAgvJobStepType> inJobStepTypes) {
		_jobStepTypes = (IndexSet<IAgvJobStepType>) inJobStepTypes;
	}

	@Override
	public @NotNull IndexSet<IAgvJobStepModelContext> getJobStepModels() {
		return _jobStepModels;
	}

	/**
	 * Also replaces the control action builder with one based on the new job step models.
	 */
	public void setJobStepModels(@NotNull IndexSet<? extends IAgvJobStepModelContext> inJobStepModels) {
		_jobStepModels = (IndexSet<IAgvJobStepModelContext>) inJobStepModels;
		// The builder is created from this exact set, and this setter is the only place
		// _jobStepModels is assigned, so the builder and the models cannot drift apart.
		_builder = new BasicAgvControlActionBuilder(_jobStepModels);
	}

	@Override
	public @NotNull IndexSet<IAgvControlActionType> getAgvControlActionTypes() {
		return _controlActionTypes;
	}

	public void setAgvControlActionTypes(@NotNull IndexSet<? extends IAgvControlActionType> inAgvControlActionTypes) {
		_controlActionTypes = (IndexSet<IAgvControlActionType>) inAgvControlActionTypes;
	}

	@Override
	public @NotNull IndexSet<IZoneType> getZoneTypes() {
		return _zoneTypes;
	}

	public void setZoneTypes(@NotNull IndexSet<? extends IZoneType> inZoneTypes) {
		_zoneTypes = (IndexSet<IZoneType>) inZoneTypes;
	}

	@Override
	public @NotNull IndexSet<IPeriod> getPeriods() {
		return _periods;
	}

	public void setPeriods(@NotNull IndexSet<? extends IPeriod> inPeriods) {
		_periods = (IndexSet<IPeriod>) inPeriods;
	}

	@Override
	public @NotNull IndexSet<IAgvInstructionType> getParkingTypes() {
		return _parkingTypes;
	}

	public void setParkingTypes(@NotNull IndexSet<? extends IAgvInstructionType> inParkingTypes) {
		_parkingTypes = (IndexSet<IAgvInstructionType>) inParkingTypes;
		// Renames the caller's set object itself, since no copy is made; setDeferralTypes,
		// setMoves and setWorkers do the same.
		_parkingTypes.setName("parkingTypes");
	}

	@Override
	public @NotNull IndexSet<IAgvWorkerType> getDeferralTypes() {
		return _deferralTypes;
	}

	public void setDeferralTypes(@NotNull IndexSet<? extends IAgvWorkerType> inDeferralTypes) {
		_deferralTypes = (IndexSet<IAgvWorkerType>) inDeferralTypes;
		_deferralTypes.setName("deferralTypes");
	}

	@Override
	public @NotNull IndexSet<IAgvSchedulerParameterProfile> getProfileNames() {
		return _profileNames;
	}

	public void setProfileNames(@NotNull IndexSet<? extends IAgvSchedulerParameterProfile> inProfileNames) {
		_profileNames = (IndexSet<IAgvSchedulerParameterProfile>) inProfileNames;
	}

	@Override
	public @NotNull IndexSet<IAgvTrafficRegime> getTrafficRegimeNames() {
		return _trafficRegimeNames;
	}

	public void setTrafficRegimeNames(@NotNull IndexSet<? extends IAgvTrafficRegime> inTrafficRegimeNames) {
		_trafficRegimeNames = (IndexSet<IAgvTrafficRegime>) inTrafficRegimeNames;
	}

	@Override
	public @NotNull IndexSet<IAgvWaypoint> getParkingCentroidLocations() {
		return _parkingCentroidLocations;
	}

	public void setParkingCentroidLocations(@NotNull IndexSet<? extends IAgvWaypoint> inParkingCentroidLocations) {
		_parkingCentroidLocations = (IndexSet<IAgvWaypoint>) inParkingCentroidLocations;
	}

	@Override
	public IndexSet<IAgvWaypoint> getWaypoints() {
		return _waypoints;
	}

	public void setZones(@NotNull IndexSet<? extends IAgvZone> inZones) {
		_zones = (IndexSet<IAgvZone>) inZones;
	}

	@Override
	public IndexSet<IAgvZone> getZones() {
		return _zones;
	}


	public void setWaypoints(@NotNull IndexSet<? extends IAgvWaypoint> inWaypoints) {
		_waypoints = (IndexSet<IAgvWaypoint>) inWaypoints;
	}

	@Override
	public IndexSet<IAgvMove> getMoves() {
		return _moves;
	}

	public void setMoves(@NotNull IndexSet<? extends IAgvMove> inMoves) {
		_moves = (IndexSet<IAgvMove>) inMoves;
		_moves.setName("moves");
	}


	@Override
	public IndexSet<IAgvWorker> getWorkers() {
		return _workers;
	}

	public void setWorkers(@NotNull IndexSet<IAgvWorker> inWorkers) {
		// Takes the exact element type, so no cast is needed, unlike the other setters.
		_workers = inWorkers;
		_workers.setName("workers");
	}

	@Override
	public IndexSet<IAgvControlAction> getControlActions() {
		return _controlActions;
	}

	public void setControlActions(@NotNull IndexSet<? extends IAgvControlAction> inControlActions) {
		_controlActions = (IndexSet<IAgvControlAction>) inControlActions;
	}

	public void setControlActions(@NotNull List<IAgvControlAction> inControlActions) {
		// Copies the list into a new set, adding elements one at a time in list order; later
		// changes to the list do not reach the snapshot.
		final IndexSet<IAgvControlAction> controlActions = new IndexSet<>();
		for (final IAgvControlAction action : inControlActions) {
			controlActions.add(action);
		}

		_controlActions = controlActions;
	}

	/**
	 * @param inAgvWorker        The worker to match with control action
	 * @param inAgvMove          The move to match with control action
	 * @param inActionTypeFilter The names of action types to *exclude* from the search. In other words,
	 *                           any control action type matching any of these names is skipped
	 */
	@Override
	public @Nullable IAgvControlAction findActionWithExclusiveFilter(@Nullable IAgvWorker inAgvWorker,
																	 @NotNull IAgvMove inAgvMove,
																	 @Nullable Collection<String> inActionTypeFilter) {

		// Action types are tried in set order and the first type that yields an action wins.
		// Example: with types A and B and a filter naming only A, A is skipped and only B is
		// looked up. A null filter excludes nothing.
		for (IAgvControlActionType type : getAgvControlActionTypes()) {

			IAgvControlAction action = null;

			// If we provided a type list, then if this type matches any in it, it is excluded.
			if ((inActionTypeFilter != null) && type.isMatchingAny(inActionTypeFilter)) {
				continue;
			}

			if (inAgvWorker == null) {

				// With no worker given, each known worker is tried in set order, and the first one
				// with a stored action for this move and type is used.
				for (IAgvWorker worker : getWorkers()) {
					final Serializable gkey = AgvControlAction.synthesizeKey(worker, inAgvMove, type);
					// The lookup uses the key that synthesizeKey builds from worker, move and
					// type, so only actions already in the control action set can be found.
					action = (IAgvControlAction) getControlActions().getByKey(gkey);
					if (action != null) {
						break;
					}
				}

			} else {

				final Serializable gkey = AgvControlAction.synthesizeKey(inAgvWorker, inAgvMove, type);
				action = (IAgvControlAction) getControlActions().getByKey(gkey);
			}

			if (action != null) {
				return action;
			}
		}

		return null;
	}

	/**
	 * @param inAgvWorker        The worker to match with control action
	 * @param inAgvMove          The move to match with control action
	 * @param inActionTypeFilter The type names of action to seek
	 */
	@Override
	public @Nullable IAgvControlAction findActionWithInclusiveFilter(@Nullable IAgvWorker inAgvWorker,
																	 @NotNull IAgvMove inAgvMove,
																	 @Nullable Collection<String> inActionTypeFilter) {

		// The search works like the exclusive form, but a type is tried only if it matches every
		// name in the filter. A null filter tries all types.
		for (IAgvControlActionType type : getAgvControlActionTypes()) {

			IAgvControlAction action = null;

			// If we provided a type list, then if this type does not  match all in it, it is no good.
			if ((inActionTypeFilter != null) && !type.isMatchingAll(inActionTypeFilter)) {
				continue;
			}

			if (inAgvWorker == null) {

				for (IAgvWorker worker : getWorkers()) {
					final Serializable gkey = AgvControlAction.synthesizeKey(worker, inAgvMove, type);
					action = (IAgvControlAction) getControlActions().getByKey(gkey);
					if (action != null) {
						break;
					}
				}

			} else {

				final Serializable gkey = AgvControlAction.synthesizeKey(inAgvWorker, inAgvMove, type);
				action = (IAgvControlAction) getControlActions().getByKey(gkey);
			}

			if (action != null) {
				return action;
			}
		}

		return null;
	}

	// This is tricky.  In theory, we can get an incomplete or not exactly matching set of workers or moves.
	// Here what we have to do is augment the existing move and worker collections (if necessary) with the given move
	// and worker (the worker may be null, in which case every known worker is tried) before building the actions.
	@Override
	public @Nullable IAgvControlAction createActionWithInclusiveFilter(@Nullable IAgvWorker inAgvWorker,
																	   @NotNull IAgvMove inAgvMove,
																	   @Nullable Collection<String> inActionTypeFilter) {

		// Unlike the find methods, this never reads the stored control actions. For each type
		// passing the filter, it builds a full set of actions over all moves and workers and picks
		// out the one for the given move.
		for (IAgvControlActionType type : getAgvControlActionTypes()) {

			if ((inActionTypeFilter != null) && !type.isMatchingAll(inActionTypeFilter)) {
				continue;
			}

			IAgvControlAction action = null;

			if (inAgvWorker == null) {

				Collection<IAgvWorker> workers = getWorkers().getCollection();
				Collection<IAgvMove> moves = getMoves().getCollection();
				// An unknown move is appended to a new list rather than to the snapshot's move
				// set, so the builder sees it while the snapshot stays unchanged.
				if (!moves.contains(inAgvMove)) {
					moves = new ArrayList<>();
					moves.addAll(getMoves().getCollection());
					moves.add(inAgvMove);
				}

				// The built actions live only in this local set and are not added to
				// _controlActions, so a later find call will not see them.
				final Collection<IAgvControlAction> actions = _builder.buildControlActions(moves, workers, type);
				IndexSet<IAgvControlAction> actionSet = new IndexSet<>(1);
				actionSet.addAll(actions);
				// Workers are tried in set order and the first match is kept. If the snapshot has
				// no workers, this type yields nothing and the next type is tried.
				for (IAgvWorker worker : workers) {
					action = actionSet.getByKey(AgvControlAction.synthesizeKey(worker, inAgvMove, type));
					if (action != null) {
						break;
					}
				}

			} else {

				Collection<IAgvWorker> workers = getWorkers().getCollection();
				Collection<IAgvMove> moves = getMoves().getCollection();
				if (!moves.contains(inAgvMove)) {
					moves = new ArrayList<>();
					moves.addAll(getMoves().getCollection());
					moves.add(inAgvMove);
				}
				// Here the given worker is also appended to a copy when absent, so the builder
				// produces actions for it.
				if (!workers.contains(inAgvWorker)) {
					workers = new ArrayList<>();
					workers.addAll(getWorkers().getCollection());
					workers.add(inAgvWorker);
				}

				final Collection<IAgvControlAction> actions = _builder.buildControlActions(moves, workers, type);
				IndexSet<IAgvControlAction> actionSet = new IndexSet<>(1);
				actionSet.addAll(actions);
				// Only the given worker's key is looked up, so at most one build per type is
				// needed to find the result.
				action = actionSet.getByKey(AgvControlAction.synthesizeKey(inAgvWorker, inAgvMove, type));
			}

			if (action != null) {
				return action;
			}
		}

		return null;
	}

	@Override
	public @NotNull Map<IAgvControlActionType, Collection<IAgvControlAction>> createActionsWithInclusiveFilter(@NotNull Collection<IAgvMove> inMoves,
																											   @NotNull Collection<IAgvWorker> inWorkers,
																											   @Nullable Collection<String> inActionTypeFilter) {

		Map<IAgvControlActionType, Collection<IAgvControlAction>> result = new HashMap<>();

		// Every type passing the filter gets an entry, even when the builder returns no actions
		// for it. Types removed by the filter have no key at all.
		for (IAgvControlActionType type : getAgvControlActionTypes()) {

			if ((inActionTypeFilter != null) && !type.isMatchingAll(inActionTypeFilter)) {
				continue;
			}

			// The builder is called with the caller's collections as given. Unlike
			// createActionWithInclusiveFilter, nothing is merged with the snapshot's own moves or
			// workers.
			result.put(type, _builder.buildControlActions(inMoves, inWorkers, type));
		}

		return result;
	}


	public void setEmptyManeuverCharacteristics(Map<String, Double> inEmptyManeuverCharacteristics) {
		_emptyManeuverCharacteristics = inEmptyManeuverCharacteristics;
	}

	public void setLadenManeuverCharacteristics(Map<String, Double> inLadenManeuverCharacteristics) {
		_ladenManeuverCharacteristics = inLadenManeuverCharacteristics;
	}

	@Override
	public Map<String, Double> getEmptyManeuverCharacteristics() {
		return _emptyManeuverCharacteristics;
	}

	@Override
	public Map<String, Double> getLadenManeuverCharacteristics() {
		return _ladenManeuverCharacteristics;
	}

	@Override
	public IndexSet<IActionStagingThroughPeriods> getActionStagingThroughPeriods() {
		return _actionStagingThroughPeriods;
	}

	public void setActionStagingThroughPeriods(@NotNull IndexSet<? extends IActionStagingThroughPeriods> inActionStagingThroughPeriods) {
		_actionStagingThroughPeriods = (IndexSet<IActionStagingThroughPeriods>) inActionStagingThroughPeriods;
	}

	@Override
	public IndexSet<IActionContributionToPMCount> getActionContributionToPMCount() {
		return _actionContributionToPMCount;
	}

	public void setActionContributionToPMCount(@NotNull IndexSet<? extends IActionContributionToPMCount> inActionContributionToPMCount) {
		_actionContributionToPMCount = (IndexSet<IActionContributionToPMCount>) inActionContributionToPMCount;
	}

	@Override
	public IndexSet<IAgvMoveKindPriorityProfile> getMoveKindPriorityProfiles() {
		return _moveKindPriorityProfiles;
	}

	public void setMoveKindPriorityProfiles(@NotNull IndexSet<? extends IAgvMoveKindPriorityProfile> inMoveKindPriorityProfiles) {
		_moveKindPriorityProfiles = (IndexSet<IAgvMoveKindPriorityProfile>) inMoveKindPriorityProfiles;
	}

	@Override
	public IndexSet<IAgvPenalty> getEarlyFetchPenalties() {
		return _earlyFetchPenalties;
	}

	public void setEarlyFetchPenalties(@NotNull IndexSet<? extends IAgvPenalty> inEarlyFetchPenalties) {
		_earlyFetchPenalties = (IndexSet<IAgvPenalty>) inEarlyFetchPenalties;
	}

	@Override
	public IndexSet<IAgvPenalty> getLateFetchPenalties() {
		return _lateFetchPenalties;
	}

	public void setLateFetchPenalties(@NotNull IndexSet<? extends IAgvPenalty> inLateFetchPenalties) {
		_lateFetchPenalties = (IndexSet<IAgvPenalty>) inLateFetchPenalties;
	}

	@Override
	public IndexSet<IAgvPenalty> getTransitionPenalties() {
		return _transitionPenalties;
	}

	public void setTransitionPenalties(@NotNull IndexSet<? extends IAgvPenalty> inTransitionPenalties) {
		_transitionPenalties = (IndexSet<IAgvPenalty>) inTransitionPenalties;
	}

	@Override
	public Collection<IAgvZone> findMatchingZones(IZoneType inZoneType) {
		// Scans every zone and compares zone types with equals. The result is a new list, empty
		// when no zone matches.
		Collection<IAgvZone> result = new ArrayList<>();
		for (final IAgvZone zone : getZones()) {
			if (zone.getZoneType().equals(inZoneType)) {
				result.add(zone);
			}
		}
		return result;
	}

	@Override
	public @Nullable IAgvWorker findWorker(@NotNull Serializable inWorkerKey) {
		// A key lookup in the worker set; the method is annotated to allow null for a key with no
		// worker.
		return getWorkers().getByKey(inWorkerKey);
	}

	@Override
	public @Nullable IAgvMove findMove(@NotNull Serializable inMoveKey) {
		// A key lookup in the move set; the method is annotated to allow null for a key with no
		// move.
		return getMoves().getByKey(inMoveKey);
	}

}
