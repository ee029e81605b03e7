/*
 * Builds the two integer matrices that tell the solver which control-action types are feasible for
 * each job and for each worker. The private init step runs one builder per action category in a
 * fixed order: Cancel, Dispatch, Keep, Defer, Park. Each builder fills one job vector and one
 * worker vector per matching action type and appends them to two shared instance lists. The two
 * matrix builders then read those lists and place each vector in the matrix row given by its
 * action type's index, so they must run after the init step. In every vector, -1 marks no feasible
 * pairing.
 */
package com.talbero.control.portal.optimization.autoshuttle.calculators;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.calculators.BaseAhtCompositeInputCalculator;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.ilog.BasicInputCalculatorSetting;
import com.talbero.optimization.portal.solver.ilog.BasicIntMatrixCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntScalarCalculator;
import com.talbero.optimization.portal.solver.ilog.BasicIntVectorCalculator;
import com.talbero.optimization.portal.solver.ilog.SnapshotCalculatorDataTypeEnum;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unchecked")
public class FeasibilityActionCompositeAdvInputCalculator extends BaseAhtCompositeInputCalculator {
	/**
	 * Returns exactly two calculators, worker matrix first and job matrix second. It also has side
	 * effects on the model: the Cancel, Dispatch and Keep builders add the control actions they
	 * build to the model's control-action collection.
	 */
	@Override
	public List<IIlogInputCalculator> run(@NotNull IAhtModel inModel, @NotNull IAhtJobStepPlanner inJobStepPlanner,
		@NotNull AssertionCollector inAssertionCollector) {

		final List<IIlogInputCalculator> calculators = new ArrayList<>();
		// Must come first, because the matrix builders below only read the vectors this call
		// appends to the shared lists.
		initFeasibilityCalculators(inModel, inAssertionCollector);
		calculators.add(createCheFeasibilityActionCalculator(inModel, inAssertionCollector));
		calculators.add(createJobFeasibilityActionCalculator(inModel, inAssertionCollector));
		return calculators;
	}

	/**
	 * Only the two matrix settings are reported; the per-type vectors are intermediate data used
	 * to fill those matrices and are not returned by run.
	 */
	@Override
	public List<BasicInputCalculatorSetting> getCalculatorSettings() {
		return Arrays.asList(FEAS_ACTION_CHES_SETTING, FEAS_ACTION_JOBS_SETTING);
	}

	/**
	 * The order matters. Cancel runs first, so its actions are already in the model's
	 * control-action collection when Dispatch and Park check whether a worker has a Cancel action.
	 */
	private void initFeasibilityCalculators(@NotNull IAhtModel inModel, @NotNull AssertionCollector inAssertionCollector) {
		createFeasCancelActionCalculators(inModel, inAssertionCollector);
		createFeasDispatchActionCalculators(inModel, inAssertionCollector);
		createFeasKeepActionCalculators(inModel, inAssertionCollector);
		createFeasDeferActionCalculators(inModel, inAssertionCollector);
		createFeasParkActionCalculators(inModel, inAssertionCollector);
	}

	/**
	 * Has one row per action type in the model, and each row is the job vector built for that
	 * type. A row stays null when no per-type builder produced a vector for that action type.
	 */
	private BasicIntMatrixCalculator createJobFeasibilityActionCalculator(@NotNull IAhtModel inModel,
	                                                                      @NotNull AssertionCollector inAssertionCollector) {
		final IndexSet<IAhtControlActionType> actions = inModel.getAgvControlActionTypes();
		final int[][] moveData = new int[actions.size()][];

		for (final ISnapshotCalculator calculator : _jobFeasibilityActionCalculators) {
			final BasicIntVectorCalculator moveFeasCalculator = (BasicIntVectorCalculator) calculator;

			// Strips the five-character prefix "feas_" and the five-character suffix "_jobs" to
			// recover the action type's name key. For example, "feas_Keep_jobs" has length 14, so
			// substring(5, 9) yields "Keep".
			final String actionName = moveFeasCalculator.getCalculatorName().
				substring(5, moveFeasCalculator.getCalculatorName().length() - 5);
			// findByNameKey must find the recovered key. The per-type builders form their names
			// from getNameKey, so any name format other than "feas_<key>_<suffix>" breaks this
			// lookup.
			final int actionIndex = actions.findByNameKey(actionName).getZeroBasedIndex();
			moveData[actionIndex] = moveFeasCalculator.getDataAsIntVector();
		}

		final BasicIntMatrixCalculator feasCalculator = new BasicIntMatrixCalculator(FEAS_ACTION_JOBS_SETTING.getCalculatorName());
		feasCalculator.setDataAsIntMatrix(moveData);
		// The assembled matrix is checked against the job matrix setting, and any problems are
		// recorded in the assertion collector.
		feasCalculator.validateData(inAssertionCollector, FEAS_ACTION_JOBS_SETTING);
		return feasCalculator;
	}

	/**
	 * Mirrors the job matrix builder but reads the worker vectors. Its rows are indexed by action
	 * type, and each row has one entry per worker.
	 */
	private BasicIntMatrixCalculator createCheFeasibilityActionCalculator(@NotNull IAhtModel inModel,
	                                                                      @NotNull AssertionCollector inAssertionCollector) {

		final IndexSet<IAhtControlActionType> actions = inModel.getAgvControlActionTypes();
		final int[][] cheData = new int[actions.size()][];

		for (final ISnapshotCalculator calculator : _cheFeasibilityActionCalculators) {
			BasicIntVectorCalculator cheFeasCalculator = (BasicIntVectorCalculator) calculator;

			// The suffix "_ches" is also five characters long, so the same substring bounds
			// recover the name key.
			final String actionName = cheFeasCalculator.getCalculatorName().
				substring(5, cheFeasCalculator.getCalculatorName().length() - 5);
			final int actionIndex = actions.findByNameKey(actionName).getZeroBasedIndex();
			cheData[actionIndex] = cheFeasCalculator.getDataAsIntVector();
		}

		final BasicIntMatrixCalculator feasCalculator = new BasicIntMatrixCalculator(FEAS_ACTION_CHES_SETTING.getCalculatorName());
		feasCalculator.setDataAsIntMatrix(cheData);
		feasCalculator.validateData(inAssertionCollector, FEAS_ACTION_CHES_SETTING);
		return feasCalculator;
	}

	/**
	 * Runs once for each action type whose ACTION category is "Dispatch". For every (move, worker)
	 * pair the model builds, it records the partner's index when exactly one pairing exists, and
	 * size()+1 when a move or worker appears in more than one pairing.
	 */
	protected void createFeasDispatchActionCalculators(@NotNull IAhtModel inModel,
	                                                   @NotNull AssertionCollector inAssertionCollector) {
		for (final IAhtControlActionType actionType : inModel.getAgvControlActionTypes()) {
			if (actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Dispatch")) {

				// The built actions cover all moves and all workers. They are added to the model's
				// control actions after the vectors are filled.
				final Collection<IAhtControlAction> actions = inModel.buildControlActions(inModel.getMoves().getCollection(), inModel.getWorkers().getCollection(), actionType);
				LOGGER.debug("AGV control action builder has created " + actions.size() + " control actions of the type [" + actionType.getNameKey() + "]");

				final String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				final String cheCalculatorName = "feas_" + actionType.getNameKey() + "_ches";

				final BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				final BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				final IndexSet<IAhtMove> moves = inModel.getMoves();
				final IndexSet<IAhtWorker> workers = inModel.getWorkers();
				// Both vectors start at -1, so any move or worker without a built action stays
				// infeasible.
				final int[] moveData = new int[moves.size()];
				final int[] cheData = new int[workers.size()];

				for (int i = 0; i < moveData.length; i++) {
					moveData[i] = -1;
				}

				for (int j = 0; j < cheData.length; j++) {
					cheData[j] = -1;
				}

				for (final IAhtControlAction controlAction : actions) {
					try {
						IAhtMove move = controlAction.getMove();
						final IAhtWorker worker = controlAction.getWorker();

						// For action types that AgvControlActionBuilder classifies as
						// dispatch-to-busy-second-cycle, a pairing counts only if the worker also
						// has a Cancel action for its last assigned move. Otherwise the pairing is
						// skipped and the entries keep their current value.
						if (AgvControlActionBuilder.isActionForDispatchToBusySecondCycleAction(actionType) && !workerHasPotentialCancelAction(inModel, worker)) {
							LOGGER.warn(getWorkerHasNoCancelActionMessage(worker));
							continue;
						}

						// This records the first worker paired with the move. A second pairing
						// replaces the index with workers.size()+1. Example with 4 workers and 8
						// moves, for pairs (move 5, worker 2), (move 5, worker 3) and (move 1,
						// worker 2): moveData[5] goes 2 then 5, moveData[1] is 2, cheData[2] goes
						// 5 then 9, and cheData[3] is 5.
						if (moveData[move.getZeroBasedIndex()] == -1) {
							moveData[move.getZeroBasedIndex()] = worker.getZeroBasedIndex();
						} else {
							moveData[move.getZeroBasedIndex()] = workers.size() + 1;
						}

						if (cheData[worker.getZeroBasedIndex()] == -1) {
							cheData[worker.getZeroBasedIndex()] = move.getZeroBasedIndex();
						} else {
							cheData[worker.getZeroBasedIndex()] = moves.size() + 1;
						}
					} catch (Exception exc) {
						// When an exception occurs, the move and worker of the failing action are
						// both marked with the calculator's NaN value instead of a valid index.
						LOGGER.error("Issue running calculator [" + FEAS_DISPATCH_SETTING.getCalculatorName() + "] because of [" + exc + "]");
						moveData[controlAction.getMove().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
						cheData[controlAction.getWorker().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				inModel.getControlActions().addAll(actions);
				moveFeasCalculator.setDataAsIntVector(moveData);
				_jobFeasibilityActionCalculators.add(moveFeasCalculator);
				cheFeasCalculator.setDataAsIntVector(cheData);
				_cheFeasibilityActionCalculators.add(cheFeasCalculator);

				// Both vectors are validated against the shared dispatch setting, not against a
				// setting named after the action type.
				cheFeasCalculator.validateData(inAssertionCollector, FEAS_DISPATCH_SETTING);
				moveFeasCalculator.validateData(inAssertionCollector, FEAS_DISPATCH_SETTING);
			}
		}
	}

	/**
	 * Runs for action types whose ACTION category is "Park". Unlike Dispatch, it builds no control
	 * actions. It derives each worker's entry from the action type's ORDER or STATUS category and
	 * the worker's own state. Feasible workers get moves.size()+1, the same marker Dispatch uses
	 * for several candidates.
	 */
	protected void createFeasParkActionCalculators(@NotNull IAhtModel inModel,
	                                               @NotNull AssertionCollector inAssertionCollector) {

		// The model must actually be an AhtProblemSnapshot, or this cast fails. Either named
		// calculator may be missing; the pool sizes below then fall back to 0.
		final BasicIntScalarCalculator lChesCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator("lChes");
		final BasicIntScalarCalculator lJobsCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator("lJobs");

		for (IAhtControlActionType action : inModel.getAgvControlActionTypes()) {
			if (action.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Park")) {

				final IAhtControlActionType actionType = action;

				final String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				final String cheCalculatorName = "feas_" + actionType.getNameKey() + "_ches";

				final BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				final BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				final IndexSet<IAhtMove> moves = inModel.getMoves();
				final IndexSet<IAhtWorker> workers = inModel.getWorkers();
				// A missing scalar gives 0, so the pool loops further down do nothing. A pool size
				// larger than the vector length would overrun the array.
				final int parkingPoolSize = (lJobsCalc != null) ? lJobsCalc.getDataAsIntScalar() : 0;
				final int deferralPoolSize = (lChesCalc != null) ? lChesCalc.getDataAsIntScalar() : 0;
				final int[] moveData = new int[moves.size()];
				final int[] cheData = new int[workers.size()];

				for (int i = 0; i < moveData.length; i++) {
					moveData[i] = -1;
				}

				for (final IAhtWorker worker : workers) {
					try {
						// For "SecondCycle" types, a worker is feasible only when it is eligible
						// for cancel and a Cancel action exists for its last assigned move.
						if ("SecondCycle".equals(actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER))) {
							if (worker.isEligibleForCancel()) {
								if (workerHasPotentialCancelAction(inModel, worker)) {
									cheData[worker.getZeroBasedIndex()] = moves.size() + 1;
								} else {
									LOGGER.warn(getWorkerHasNoCancelActionMessage(worker));
									cheData[worker.getZeroBasedIndex()] = -1;
								}
							} else {
								cheData[worker.getZeroBasedIndex()] = -1;
							}
						} else {
							// For every other order, the worker is feasible when the type's STATUS
							// being "Busy" matches worker.isBusy(). For example, a non-busy worker
							// fits only a type whose STATUS is not "Busy".
							boolean typeBusy = "Busy".equals(actionType.getStructuredRepresentation().get(ControlActionTypeCategory.STATUS));
							final boolean statusBusy = worker.isBusy();

							if (typeBusy == statusBusy) {
								cheData[worker.getZeroBasedIndex()] = moves.size() + 1;
							} else {
								cheData[worker.getZeroBasedIndex()] = -1;
							}
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + FEAS_PARK_SETTING.getCalculatorName() + "] because of [" + exc + "]");
						cheData[worker.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				// Only the first lJobs moves become feasible for parking. Every other move keeps
				// the -1 it started with.
				for (int i = 0; i < parkingPoolSize; i++) {
					moveData[i] = workers.size() + 1;
				}

				// The first lChes workers are made infeasible after the loop, which overrides
				// whatever the loop decided for them.
				for (int j = 0; j < deferralPoolSize; j++) {
					cheData[j] = -1;
				}

				moveFeasCalculator.setDataAsIntVector(moveData);
				_jobFeasibilityActionCalculators.add(moveFeasCalculator);
				cheFeasCalculator.setDataAsIntVector(cheData);
				_cheFeasibilityActionCalculators.add(cheFeasCalculator);

				cheFeasCalculator.validateData(inAssertionCollector, FEAS_PARK_SETTING);
				moveFeasCalculator.validateData(inAssertionCollector, FEAS_PARK_SETTING);
			}
		}
	}

	/**
	 * Builds a log message using the worker's last assigned move, so the worker must have at least
	 * one assigned move.
	 */
	protected String getWorkerHasNoCancelActionMessage(IAhtWorker inWorker) {
		return String.format("Worker %s with assigned move queue size %s, last assigned move %s is eligible for cancel action but no cancel action found",
				inWorker.getNameKey(),
				inWorker.getAssignedMoves().size(),
				inWorker.getAssignedMoves().get(inWorker.getAssignedMoves().size() - 1));
	}

	/**
	 * Looks up an action that passes the "Cancel" inclusive filter for this worker and its last
	 * assigned move, and reports whether one was found. The worker must have at least one assigned
	 * move.
	 */
	protected boolean workerHasPotentialCancelAction(@NotNull IAhtModel inModel, IAhtWorker inWorker) {
		IAhtMove lastMove = inWorker.getAssignedMoves().get(inWorker.getAssignedMoves().size() - 1);
		IAhtControlAction cancelAction = inModel.findActionWithInclusiveFilter(inWorker, lastMove, Collections.singletonList("Cancel"));
		return cancelAction != null;
	}

	/**
	 * Runs for action types whose ACTION category is "Defer". It fills the job vector with the
	 * index of the deferral worker found for each move, or workers.size()+1 when none is found.
	 * Later passes overwrite parts of that result, so the order of the steps below decides the
	 * final values.
	 */
	private void createFeasDeferActionCalculators(@NotNull IAhtModel inModel,
	                                              @NotNull AssertionCollector inAssertionCollector) {

		final BasicIntScalarCalculator lChesCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator("lChes");
		final BasicIntScalarCalculator lJobsCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator("lJobs");

		for (IAhtControlActionType action : inModel.getAgvControlActionTypes()) {
			if (action.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Defer")) {

				final IAhtControlActionType actionType = action;

				final String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				final String cheCalculatorName = "feas_" + actionType.getNameKey() + "_ches";

				final BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				final BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				final IndexSet<IAhtMove> moves = inModel.getMoves();
				final IndexSet<IAhtWorker> workers = inModel.getWorkers();
				// Unlike the Park builder, this one reads lJobs and lChes without a null check, so
				// both calculators must exist in the snapshot.
				final int parkingPoolSize = lJobsCalc.getDataAsIntScalar();
				final int deferralPoolSize = lChesCalc.getDataAsIntScalar();
				final int[] moveData = new int[moves.size()];
				final int[] cheData = new int[workers.size()];

				for (int j = 0; j < cheData.length; j++) {
					cheData[j] = -1;
				}

				for (int i = 0; i < moves.size(); i++) {
					moveData[i] = -1;
				}

				// Only the first deferral type in the model is used, and the model must have at
				// least one.
				final IAhtWorkerType deferralType = inModel.getDeferralTypes().iterator().next();

				// First pass: every move gets its deferral worker's index, or workers.size()+1
				// when findDeferralWorker returns null.
				for (final IAhtMove move : moves) {
					try {
						final IAhtWorker zoneDeferralWorker = inModel.findDeferralWorker(move, deferralType);
						if (zoneDeferralWorker != null) {
							moveData[move.getZeroBasedIndex()] = zoneDeferralWorker.getZeroBasedIndex();
						} else {
							moveData[move.getZeroBasedIndex()] = workers.size() + 1;
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + FEAS_DEFER_SETTING.getCalculatorName() + "] because of [" + exc + "]");
						moveData[move.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				// The first lJobs moves are then reset to -1.
				for (int i = 0; i < parkingPoolSize; i++) {
					moveData[i] = -1;
				}

				// Second pass: each worker's assigned moves that are in the move set are reset to
				// -1. For a cancel-eligible worker, only its last assigned move gets a deferral
				// value back. When this pass throws, the worker's entry is set to NaN.
				for (final IAhtWorker worker : workers) {
					try {
						for (IAhtMove move : worker.getAssignedMoves()) {
							if (moves.containsKey(move.getMoveGkey())) {
								moveData[moves.getByKey(move.getMoveGkey()).getZeroBasedIndex()] = -1;
							}
						}

						// Only cancel-eligible workers reach this branch. Their last assigned move
						// is indexed by its own getZeroBasedIndex rather than being looked up by
						// key in the move set.
						if (worker.isEligibleForCancel()) {
							final IAhtMove lastMove = worker.getAssignedMoves().get(worker.getAssignedMoves().size() - 1);
							final IAhtWaypoint origin = lastMove.getStartWaypoint();
							final Date originEmt = lastMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE);
							final QueueServerClass originTransferType = (origin != null) ? origin.getTransferType() : null;
							// Each nullable value is tested before it is used. When the whole
							// condition holds, the continue leaves the last move at the -1 set
							// above.
							if (origin != null && originEmt != null && originTransferType != null &&
									AhtWaypointTypeEnum.YARD_TP.equals(origin.getAgvWaypointType()) &&
									originTransferType.isSynchronous() &&
									originEmt.before(DateUtils.addMinutes(ArgoUtils.timeNow(), 3))) {
								// synchronous yard transfer due within three minutes: not deferred
								continue;
							}
							// Uses the same rule as the first pass: the deferral worker's index,
							// or workers.size()+1 when there is none.
							final IAhtWorker zoneDeferralWorker = inModel.findDeferralWorker(lastMove, deferralType);
							if (zoneDeferralWorker != null) {
								moveData[lastMove.getZeroBasedIndex()] = zoneDeferralWorker.getZeroBasedIndex();
							} else {
								moveData[lastMove.getZeroBasedIndex()] = workers.size() + 1;
							}
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + FEAS_DEFER_SETTING.getCalculatorName() + "] because of [" + exc + "]");
						cheData[worker.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				// Only the first lChes workers are feasible for deferral. For example, with 10
				// moves, 4 workers and lChes equal to 2, cheData ends as [11, 11, -1, -1], unless
				// an exception above stored NaN for the third or fourth worker.
				for (int j = 0; j < deferralPoolSize; j++) {
					cheData[j] = moves.size() + 1;
				}

				moveFeasCalculator.setDataAsIntVector(moveData);
				_jobFeasibilityActionCalculators.add(moveFeasCalculator);
				cheFeasCalculator.setDataAsIntVector(cheData);
				_cheFeasibilityActionCalculators.add(cheFeasCalculator);

				cheFeasCalculator.validateData(inAssertionCollector, FEAS_DEFER_SETTING);
				moveFeasCalculator.validateData(inAssertionCollector, FEAS_DEFER_SETTING);
			}
		}
	}

	/**
	 * Runs for action types whose ACTION category is "Keep". It builds the control actions, links
	 * actions whose moves are related, and records each pairing's indices. When a move or worker
	 * appears in several actions, the last action processed wins, unlike Dispatch, which marks
	 * duplicates with size()+1.
	 */
	private void createFeasKeepActionCalculators(@NotNull IAhtModel inModel,
	                                             @NotNull AssertionCollector inAssertionCollector) {

		for (final IAhtControlActionType action : inModel.getAgvControlActionTypes()) {
			if (action.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep")) {

				final Collection<IAhtControlAction> actions = inModel.buildControlActions(inModel.getMoves().getCollection(), inModel.getWorkers().getCollection(), action);
				LOGGER.debug("AGV control action builder has created " + actions.size() + " control actions of the type [" + action.getNameKey() + "]");

				final String moveCalculatorName = "feas_" + action.getNameKey() + "_jobs";
				final String cheCalculatorName = "feas_" + action.getNameKey() + "_ches";

				final BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				final BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				// As with the other builders, the model must be an AhtProblemSnapshot, and here
				// lChes must exist.
				final BasicIntScalarCalculator lChesCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator("lChes");

				final IndexSet<IAhtMove> moves = inModel.getMoves();
				final IndexSet<IAhtWorker> workers = inModel.getWorkers();
				final int deferralPoolSize = lChesCalc.getDataAsIntScalar();
				final int[] moveData = new int[moves.size()];
				final int[] cheData = new int[workers.size()];

				for (int i = 0; i < moveData.length; i++) {
					moveData[i] = -1;
				}

				for (int j = 0; j < cheData.length; j++) {
					cheData[j] = -1;
				}

				final Collection<String> filter = new ArrayList<>();
				filter.add("Keep");

				for (final IAhtControlAction controlAction : actions) {
					try {
						final IAhtMove move = controlAction.getMove();

						// Linking is skipped for an action that already has a related action. This
						// way, an action linked from its twin's side is not searched again.
						if (!move.getRelatedMoveKeys().isEmpty() && controlAction.getRelatedControlAction() == null) {
							for (Serializable key : move.getRelatedMoveKeys()) {
								final IAhtMove twinnedMove = moves.getByKey(key);
								if (twinnedMove != null) {
									IAhtControlAction twinAction = null;

									// This is a linear search over the same action collection for
									// the first action on the twinned move. The link is set in
									// both directions, so each action of the pair points at the
									// other.
									for (IAhtControlAction relatedAction : actions) {
										if (relatedAction.getMove().getGkey().equals(twinnedMove.getGkey())) {
											twinAction = relatedAction;
											break;
										}
									}

									if (twinAction != null) {
										controlAction.setRelatedAction(twinAction);
										twinAction.setRelatedAction(controlAction);
									}
								}
							}
						}

						// Moves are checked and fetched with getMoveGkey, while workers are
						// fetched by getGkey. An action whose move is not in the move set leaves
						// both vectors unchanged.
						if (moves.containsKey(move.getMoveGkey())) {
							moveData[moves.getByKey(move.getMoveGkey()).getZeroBasedIndex()] = workers.getByKey(controlAction.getWorker().getGkey()).getZeroBasedIndex();
							cheData[workers.getByKey(controlAction.getWorker().getGkey()).getZeroBasedIndex()] = moves.getByKey(move.getMoveGkey()).getZeroBasedIndex();
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + FEAS_KEEP_SETTING.getCalculatorName() + "] because of [" + exc + "]");
						moveData[controlAction.getMove().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
						cheData[controlAction.getWorker().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				// The first lChes workers are made infeasible for Keep after all pairings have
				// been recorded.
				for (int j = 0; j < deferralPoolSize; j++) {
					cheData[j] = -1;
				}

				// The Keep actions, including their related-action links, are added to the model
				// only after pairing is complete.
				inModel.getControlActions().addAll(actions);
				moveFeasCalculator.setDataAsIntVector(moveData);
				_jobFeasibilityActionCalculators.add(moveFeasCalculator);
				cheFeasCalculator.setDataAsIntVector(cheData);
				_cheFeasibilityActionCalculators.add(cheFeasCalculator);

				cheFeasCalculator.validateData(inAssertionCollector, FEAS_KEEP_SETTING);
				moveFeasCalculator.validateData(inAssertionCollector, FEAS_KEEP_SETTING);
			}
		}
	}

	/**
	 * Runs for action types whose ACTION category is "Cancel". For each built action whose move is
	 * in the move set, it stores the worker's index for the move and the move's index for the
	 * worker; the last action processed wins. Because the init step runs this builder first, the
	 * later Cancel lookups can see these actions.
	 */
	private void createFeasCancelActionCalculators(@NotNull IAhtModel inModel,
	                                               @NotNull AssertionCollector inAssertionCollector) {
		for (final IAhtControlActionType action : inModel.getAgvControlActionTypes()) {
			if (action.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Cancel")) {

				final IAhtControlActionType actionType = action;
				final Collection<IAhtControlAction> actions = inModel.buildControlActions(inModel.getMoves().getCollection(), inModel.getWorkers().getCollection(), actionType);
				LOGGER.debug("AGV control action builder has created " + actions.size() + " control actions of the type [" + actionType.getNameKey() + "]");

				final String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				final String cheCalculatorName = "feas_" + actionType.getNameKey() + "_ches";

				final BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				final BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				final BasicIntScalarCalculator lChesCalc = (BasicIntScalarCalculator) ((AhtProblemSnapshot) inModel).findCalculator("lChes");

				final IndexSet<IAhtMove> moves = inModel.getMoves();
				final IndexSet<IAhtWorker> workers = inModel.getWorkers();
				final int deferralPoolSize = lChesCalc.getDataAsIntScalar();
				final int[] moveData = new int[moves.size()];
				final int[] cheData = new int[workers.size()];

				for (int i = 0; i < moveData.length; i++) {
					moveData[i] = -1;
				}

				for (int j = 0; j < cheData.length; j++) {
					cheData[j] = -1;
				}

				for (final IAhtControlAction controlAction : actions) {
					try {
						final IAhtMove move = controlAction.getMove();
						if (moves.containsKey(move.getMoveGkey())) {
							moveData[moves.getByKey(move.getMoveGkey()).getZeroBasedIndex()] = workers.getByKey(controlAction.getWorker().getGkey()).getZeroBasedIndex();
							cheData[workers.getByKey(controlAction.getWorker().getGkey()).getZeroBasedIndex()] = moves.getByKey(move.getMoveGkey()).getZeroBasedIndex();
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + FEAS_CANCEL_SETTING.getCalculatorName() + "] because of [" + exc + "]");
						moveData[controlAction.getMove().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
						cheData[controlAction.getWorker().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				// As in the Keep builder, the first lChes workers are forced to -1, overriding any
				// pairing recorded above.
				for (int j = 0; j < deferralPoolSize; j++) {
					cheData[j] = -1;
				}

				moveFeasCalculator.setDataAsIntVector(moveData);
				_jobFeasibilityActionCalculators.add(moveFeasCalculator);
				cheFeasCalculator.setDataAsIntVector(cheData);
				_cheFeasibilityActionCalculators.add(cheFeasCalculator);

				// These are the actions that workerHasPotentialCancelAction later looks for with
				// the "Cancel" filter.
				inModel.getControlActions().addAll(actions);

				cheFeasCalculator.validateData(inAssertionCollector, FEAS_CANCEL_SETTING);
				moveFeasCalculator.validateData(inAssertionCollector, FEAS_CANCEL_SETTING);
			}
		}
	}

	/**
	 * These lists are filled by the per-type builders and read by the matrix builders. The two
	 * lists receive their vectors in the same order.
	 */
	protected List<BasicIntVectorCalculator> _jobFeasibilityActionCalculators = new ArrayList<>();
	protected List<BasicIntVectorCalculator> _cheFeasibilityActionCalculators = new ArrayList<>();



	/**
	 * The job and worker matrix settings both use the INT_MATRIX data type. Their names are the
	 * ones reported by getCalculatorSettings.
	 */
	private static final BasicInputCalculatorSetting FEAS_ACTION_JOBS_SETTING = new BasicInputCalculatorSetting(
		"feas_action_jobs", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3);

	private static final BasicInputCalculatorSetting FEAS_ACTION_CHES_SETTING = new BasicInputCalculatorSetting(
		"feas_action_ches", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 3);

	/**
	 * The per-category settings are shared by every action type in their category. They are used
	 * for validation and for error logs, while each vector keeps its own "feas_<key>_..." name.
	 */
	private static final BasicInputCalculatorSetting FEAS_DISPATCH_SETTING = new BasicInputCalculatorSetting(
		"feas_dispatch", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

	private static final BasicInputCalculatorSetting FEAS_PARK_SETTING = new BasicInputCalculatorSetting(
		"feas_park", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

	private static final BasicInputCalculatorSetting FEAS_DEFER_SETTING = new BasicInputCalculatorSetting(
		"feas_defer", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

	private static final BasicInputCalculatorSetting FEAS_KEEP_SETTING = new BasicInputCalculatorSetting(
		"feas_keep", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

	private static final BasicInputCalculatorSetting FEAS_CANCEL_SETTING = new BasicInputCalculatorSetting(
		"feas_cancel", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

	/**
	 * A single class-level logger is shared by all builders, both for debug counts of built
	 * actions and for per-item errors.
	 */
	private static final Logger LOGGER = LogManager.getLogger(FeasibilityActionCompositeAdvInputCalculator.class);
}
