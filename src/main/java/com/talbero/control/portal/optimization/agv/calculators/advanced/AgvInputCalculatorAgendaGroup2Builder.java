/*
 * Builds the solver input calculators that say which AGV control actions are feasible for each
 * move and each worker, plus two matrices that pair action types. build first makes sure the
 * snapshot has a named control-action set. It then runs five feasibility passes (Dispatch, Keep,
 * Park, Defer, Cancel); each fills one move vector and one worker vector per matching action type
 * and stores them in the two instance maps. Dispatch, Keep and Cancel also add the actions they
 * build to the model's control-action set. The two feasibility matrices read those maps, one row
 * per action type, so they must run after the passes within the same build call. The twin
 * precedence and same-transfer matrices depend only on the structured representation of the action
 * types.
 */
package com.talbero.control.portal.optimization.agv.calculators.advanced;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtWorkerType;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Holds state between calls: the two feasibility maps are filled by
 * createFeasibleActionCalculators and read by the matrix setters, so one instance should not serve
 * overlapping build calls.
 */
public class AgvInputCalculatorAgendaGroup2Builder implements IAgvInputCalculatorBuilder {

	/**
	 * The order is fixed: the control-action set must exist before the passes call getName and
	 * addAll on it, and the passes must finish before the matrices read the maps. The list always
	 * has four entries in this order. The jobs, ches and same-transfer getters log and return null
	 * when the snapshot is not an AhtProblemSnapshot, so those entries can be null.
	 */
	@Override
	public List<IIlogInputCalculator> build(@NotNull IAhtJobStepPlanner inJobStepPlanner,
											@NotNull IAhtProblemSnapshot inSnapshot,
											@NotNull IAgvControlActionBuilder inControlActionBuilder,
											@NotNull AssertionCollector inAssertionCollector)
	{
		List<IIlogInputCalculator> calculators = new ArrayList<IIlogInputCalculator>();

		setupControlActions(inSnapshot);

		//We generate the feasible action control calculators and keep them in this builder
		createFeasibleActionCalculators(inSnapshot, inControlActionBuilder, inAssertionCollector);

		//The action related ones which has to be run after the vector actions
		calculators.add(getFeasActionJobsInputCalculator(inSnapshot, inAssertionCollector));
		// Reads _cheFeasCalculators, so it only sees worker vectors produced by the passes run
		// above for this snapshot.
		calculators.add(getFeasActionChesInputCalculator(inSnapshot, inAssertionCollector));
		// Depends only on the structured representation of the model's action types, not on the
		// feasibility maps.
		calculators.add(getTwinActionPrecedenceInputCalculator(inSnapshot.getModel(), inControlActionBuilder, inAssertionCollector));
		calculators.add(getSameTransferTwinActionInputCalculator(inSnapshot, inAssertionCollector));

		return calculators;
	}

	/**
	 * Do not add the calculators to results, this could be done only
	 * * 1. After adding the control action set to inSnapshot.getModel();
	 * * 2. After setting the relatedAction references for control actions.
	 */
	protected void createFeasibleActionCalculators(@NotNull IAhtProblemSnapshot inSnapshot,
												   @NotNull IAgvControlActionBuilder inControlActionBuilder,
												   @NotNull AssertionCollector inAssertionCollector)
	{
		// Clearing first keeps vectors from an earlier snapshot out of the matrices built for this
		// one.
		_moveFeasCalculators.clear();
		_cheFeasCalculators.clear();

		// The later passes read the lChes and lJobs scalars through the snapshot's findCalculator,
		// so those calculators must already be present on the snapshot.
		getFeasDispatchActionInputCalculators(inSnapshot.getModel(), inControlActionBuilder, inAssertionCollector);
		getFeasKeepActionInputCalculators(inSnapshot, inControlActionBuilder, inAssertionCollector);
		getFeasParkActionInputCalculators(inSnapshot, inControlActionBuilder, inAssertionCollector);
		getFeasDeferActionInputCalculators(inSnapshot, inControlActionBuilder, inAssertionCollector);
		getFeasCancelActionInputCalculators(inSnapshot, inControlActionBuilder, inAssertionCollector);
	}


	/**
	 * Installs a fresh set named controlActions on the snapshot only when the model has no set or
	 * an unnamed one; an existing named set keeps its contents. The cast requires an
	 * AhtProblemSnapshot.
	 */
	protected void setupControlActions(IAhtProblemSnapshot inSnapshot) {
		IndexSet<IAhtControlAction> actions = inSnapshot.getModel().getControlActions();
		if (actions == null || actions.getName() == null) {
			actions = new IndexSet<IAhtControlAction>();
			actions.setName("controlActions");
			((AhtProblemSnapshot) inSnapshot).setControlActions(actions);
		}
	}

	/**
	 * For every action type whose ACTION category is Dispatch, builds control actions from all
	 * moves and workers and turns them into two vectors, indexed by zero-based move index and by
	 * zero-based worker index.
	 */
	protected void getFeasDispatchActionInputCalculators(IAhtModel inModel,
														 IAgvControlActionBuilder inControlActionBuilder,
														 final AssertionCollector inAssertionCollector)
	{
		ArrayList<IIlogInputCalculator> inputCalculatorsList = new ArrayList<IIlogInputCalculator>();

		// One setting is shared by every Dispatch type in this pass; the per-type calculators get
		// their own names below.
		BasicInputCalculatorSetting setting = new BasicInputCalculatorSetting("feas_dispatch", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

		for (IAhtControlActionType  actionType : inModel.getAgvControlActionTypes())
		{
			if (actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Dispatch")) {
				Collection<IAhtControlAction> actions = inControlActionBuilder.buildControlActions(inModel.getMoves().getCollection(), inModel.getWorkers().getCollection(), actionType);
				LOGGER.debug("AGV control action builder has created " + actions.size() +" control actions of the type [" + actionType.getNameKey() + "]");
			
				// The nameKey in these names is also the map key that later places each vector on
				// its action type's matrix row.
				String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				String cheCalculatorName  = "feas_" + actionType.getNameKey() + "_ches";
				
				String setName = inModel.getControlActions().getName();
				
				BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				IndexSet moves = inModel.getMoves();
				IndexSet workers = inModel.getWorkers();

				// Every slot starts at -1, so a move or worker that no Dispatch action touches
				// keeps -1.
				int moveData[] = new int[moves.size()];
				int cheData[] = new int[workers.size()];

				for (int i=0; i<moveData.length; i++) {
					moveData[i] = -1;
				}
				for (int j=0; j<cheData.length; j++) {
					cheData[j] = -1;
				}

				for (IAhtControlAction controlAction : actions)
				{
					try {
						IAhtMove move = controlAction.getMove();
						IAhtWorker worker = controlAction.getWorker();

						// The first action for a move records its worker; a second action on the
						// same move replaces it. With 3 workers, actions (move 0, worker 1) then
						// (move 0, worker 2) leave moveData[0] = 4, outside the worker index range
						// 0..2.
						if (moveData[move.getZeroBasedIndex()] == -1) moveData[move.getZeroBasedIndex()] = worker.getZeroBasedIndex();
						else moveData[move.getZeroBasedIndex()] = workers.size() + 1; //this is a dummy assignment to infeasible the whole problem.

						// The worker vector mirrors this: one action records its move index, and a
						// second action for the same worker gives moves.size() + 1.
						if (cheData[worker.getZeroBasedIndex()] == -1) cheData[worker.getZeroBasedIndex()] = move.getZeroBasedIndex();
						else cheData[worker.getZeroBasedIndex()] = moves.size() + 1;
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + setting.getCalculatorName() +"] because of [" + exc + "]");
						// A failing action marks both its move slot and its worker slot with the
						// calculator NaN instead of aborting, so the remaining actions are still
						// processed.
						moveData[controlAction.getMove().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
						cheData[controlAction.getWorker().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}
				
				// Adds this type's actions to the model's set; Keep and Cancel do the same, while
				// Park and Defer add none.
				inModel.getControlActions().addAll(actions);

				moveFeasCalculator.setDataAsIntVector(moveData);
				cheFeasCalculator.setDataAsIntVector(cheData);

				cheFeasCalculator.validateData(inAssertionCollector, setting);
				moveFeasCalculator.validateData(inAssertionCollector, setting);
				
				// The vectors are stored rather than returned; only the matrix setters consume
				// them.
				_cheFeasCalculators.put(actionType.getNameKey(), cheFeasCalculator);
				_moveFeasCalculators.put(actionType.getNameKey(), moveFeasCalculator);
				
			}
		}
		
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
	}

	/**
	 * Works like Dispatch, but it also links twinned actions. A later action for the same move or
	 * worker overwrites the earlier entry instead of writing the out-of-range marker.
	 */
	protected void getFeasKeepActionInputCalculators(IAhtProblemSnapshot inSnapshot,
													 IAgvControlActionBuilder inControlActionBuilder,
													 final AssertionCollector inAssertionCollector)
	{
		ArrayList<IIlogInputCalculator> inputCalculatorsList = new ArrayList<IIlogInputCalculator>();

		BasicInputCalculatorSetting setting = new BasicInputCalculatorSetting("feas_keep", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

		IAhtModel model = inSnapshot.getModel();

		// The lChes scalar must exist on the snapshot; its value sets how many leading worker
		// slots are forced back to -1 after the action loop.
		BasicIntScalarCalculator lChes = (BasicIntScalarCalculator) inSnapshot.findCalculator("lChes");

		for (IAhtControlActionType  actionType : model.getAgvControlActionTypes())
		{
			if (actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep")) {
				Collection<IAhtControlAction> actions = inControlActionBuilder.buildControlActions(model.getMoves().getCollection(), model.getWorkers().getCollection(), actionType);
				LOGGER.debug("AGV control action builder has created " + actions.size() +" control actions of the type [" + actionType.getNameKey() + "]");

				String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				String cheCalculatorName  = "feas_" + actionType.getNameKey() + "_ches";

				String setName = model.getControlActions().getName();

				BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				IndexSet<IAhtMove> moves = model.getMoves();
				IndexSet workers = model.getWorkers();

				int deferralPoolSize = lChes.getDataAsIntScalar();

				int moveData[] = new int[moves.size()];
				int cheData[] = new int[workers.size()];

				for (int i=0; i<moveData.length; i++) {
					moveData[i] = -1;
				}
				for (int j=0; j<cheData.length; j++) {
					cheData[j] = -1;
				}

				// find the relatedAction references for twinned moves.
				Collection<String> filter = new ArrayList<String>();
				filter.add("Keep");

				for (IAhtControlAction controlAction : actions)
				{
					try {
						IAhtMove move = controlAction.getMove();

						// For a move with related move keys whose action is not yet linked, each
						// related move found in the move set is paired with the first action of
						// this type on that move, and the two actions are set to point at each
						// other. Related moves not in the set, or with no action of this type,
						// stay unlinked.
						if (!move.getRelatedMoveKeys().isEmpty() && controlAction.getRelatedControlAction() == null) {
							for (Serializable key : move.getRelatedMoveKeys()) {
								IAhtMove twinnedMove = moves.getByKey(key);

								if (twinnedMove != null) {
									IAhtControlAction twinAction = null;
									for (IAhtControlAction relatedAction : actions) {
										if (relatedAction.getMove().getGkey().equals(twinnedMove.getGkey())) {
											twinAction = relatedAction;
											break;
										}
									}
									if (twinAction != null) {
										((AhtControlAction)controlAction).setRelatedAction(twinAction);
										((AhtControlAction)twinAction).setRelatedAction(controlAction);
									}
								}
							}
						}

						// Indices come from gkey lookups in the model's move and worker sets. A
						// move not in the set is skipped, so its slot stays -1.
						if (moves.containsKey(move.getMoveGkey()))
						{
							moveData[moves.getByKey(move.getMoveGkey()).getZeroBasedIndex()] = workers.getByKey(controlAction.getWorker().getGkey()).getZeroBasedIndex();
							cheData[workers.getByKey(controlAction.getWorker().getGkey()).getZeroBasedIndex()] = moves.getByKey(move.getMoveGkey()).getZeroBasedIndex();
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + setting.getCalculatorName() +"] because of [" + exc + "]");
						moveData[controlAction.getMove().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
						cheData[controlAction.getWorker().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}
				// Runs after the action loop, so the first lChes worker entries end as -1 whatever
				// the actions wrote. lChes must not exceed workers.size(). Example: with lChes =
				// 2, cheData {3, 0, 1} becomes {-1, -1, 1}.
				for (int j=0; j<deferralPoolSize; j++) {
					cheData[j] = -1;
				}

				model.getControlActions().addAll(actions);

				moveFeasCalculator.setDataAsIntVector(moveData);
				cheFeasCalculator.setDataAsIntVector(cheData);

				moveFeasCalculator.validateData(inAssertionCollector, setting);
				cheFeasCalculator.validateData(inAssertionCollector, setting);

				_cheFeasCalculators.put(actionType.getNameKey(), cheFeasCalculator);
				_moveFeasCalculators.put(actionType.getNameKey(), moveFeasCalculator);
			}
		}

		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
	}

	/**
	 * Park builds no control actions. Both vectors come from worker state and the lJobs and lChes
	 * pool sizes, and nothing is added to the control-action set.
	 */
	protected void getFeasParkActionInputCalculators(IAhtProblemSnapshot inSnapshot,
													 IAgvControlActionBuilder inControlActionBuilder,
													 final AssertionCollector inAssertionCollector)
	{
		ArrayList<IIlogInputCalculator> inputCalculatorsList = new ArrayList<IIlogInputCalculator>();

		BasicInputCalculatorSetting setting = new BasicInputCalculatorSetting("feas_park", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

		IAhtModel model = inSnapshot.getModel();

		BasicIntScalarCalculator lChes = (BasicIntScalarCalculator) inSnapshot.findCalculator("lChes");
		BasicIntScalarCalculator lJobs = (BasicIntScalarCalculator) inSnapshot.findCalculator("lJobs");

		for (IAhtControlActionType  actionType : model.getAgvControlActionTypes())
		{
			if (actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Park")) {
				String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				String cheCalculatorName  = "feas_" + actionType.getNameKey() + "_ches";

				String setName = model.getControlActions().getName();

				BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				IndexSet moves = model.getMoves();
				IndexSet<IAhtWorker> workers = model.getWorkers();

				// Both scalars must exist on the snapshot. lJobs must not exceed the move count
				// and lChes must not exceed the worker count, because they bound the loops that
				// write the leading slots.
				int parkingPoolSize = lJobs.getDataAsIntScalar();
				int deferralPoolSize = lChes.getDataAsIntScalar();

				int moveData[] = new int[moves.size()];
				// Only moveData is pre-filled; the worker loop below writes each worker's own
				// cheData slot, and a worker whose branch throws gets NaN.
				int cheData[] = new int[workers.size()];

				for (int i=0; i<moveData.length; i++) {
					moveData[i] = -1;
				}

				for (IAhtWorker worker : workers)
				{
					try {
						// For SecondCycle types, a worker whose last assigned move passes the
						// builder's cancel check gets moves.size() + 1. Every other worker gets
						// -1, including one with no assigned moves. The cast requires the concrete
						// AgvControlActionBuilder.
						if ("SecondCycle".equals(actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER))) {
							List<IAhtMove> assignedMoves = worker.getAssignedMoves();
							IAhtMove lastMove = assignedMoves.isEmpty() ? null : assignedMoves.get(assignedMoves.size() - 1);
							if (lastMove != null && ((AgvControlActionBuilder) inControlActionBuilder).isWorkerForCancelAction(worker, lastMove)) {
								cheData[worker.getZeroBasedIndex()] = moves.size() + 1;
							} else {
								cheData[worker.getZeroBasedIndex()] = -1;
							}
						} else {
							// Other Park types compare the STATUS category with the worker's busy
							// flag. A Busy type with a busy worker, or a non-Busy or absent status
							// with an idle worker, gives moves.size() + 1; a mismatch gives -1.
							// With 5 moves, a Busy type marks each busy worker 6.
							boolean typeBusy = "Busy".equals(actionType.getStructuredRepresentation().get(ControlActionTypeCategory.STATUS));
							boolean statusBusy = worker.isBusy();
							if (typeBusy == statusBusy) cheData[worker.getZeroBasedIndex()] = moves.size() + 1;
							else cheData[worker.getZeroBasedIndex()] = -1;
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + setting.getCalculatorName() +"] because of [" + exc + "]");
						cheData[worker.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				// The first lJobs move slots get this value whatever their state, and every other
				// move slot stays -1.
				for (int i=0; i<parkingPoolSize; i++) {
					moveData[i] = workers.size() + 1; //this is a dummy assignment to physically infeasible the whole problem.
				}

				// Then the first lChes worker slots are reset to -1, overriding anything the
				// worker loop wrote there.
				for (int j=0; j < deferralPoolSize; j++) {
					cheData[j] = -1;
				}

				moveFeasCalculator.setDataAsIntVector(moveData);
				cheFeasCalculator.setDataAsIntVector(cheData);

				moveFeasCalculator.validateData(inAssertionCollector, setting);
				cheFeasCalculator.validateData(inAssertionCollector, setting);

				_cheFeasCalculators.put(actionType.getNameKey(), cheFeasCalculator);
				_moveFeasCalculators.put(actionType.getNameKey(), moveFeasCalculator);
			}
		}

		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
	}

	/**
	 * True only when the worker has at least one assigned move and reports itself eligible; the
	 * last move is read only to test that the list is not empty.
	 */
	protected boolean isWorkerEligibleForCancel(IAhtWorker inWorker) {
		List<IAhtMove> assignedMoves = inWorker.getAssignedMoves();
		IAhtMove lastMove = assignedMoves.isEmpty() ? null : assignedMoves.get(assignedMoves.size() - 1);
		return lastMove != null
				&& inWorker.isEligibleForCancel();
	}

	/**
	 * For every Defer type, builds a move vector that points moves at deferral workers found for
	 * the first deferral type. The steps below run in order, and later steps override earlier
	 * ones.
	 */
	protected void getFeasDeferActionInputCalculators(IAhtProblemSnapshot inSnapshot,
													  IAgvControlActionBuilder inControlActionBuilder,
													  final AssertionCollector inAssertionCollector)
	{
		ArrayList<IIlogInputCalculator> inputCalculatorsList = new ArrayList<IIlogInputCalculator>();

		BasicInputCalculatorSetting setting = new BasicInputCalculatorSetting("feas_defer", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

		IAhtModel model = inSnapshot.getModel();

		BasicIntScalarCalculator lChes = (BasicIntScalarCalculator) inSnapshot.findCalculator("lChes");
		BasicIntScalarCalculator lJobs = (BasicIntScalarCalculator) inSnapshot.findCalculator("lJobs");

		for (IAhtControlActionType  actionType : model.getAgvControlActionTypes())
		{
			if (actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Defer")) {
				String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				String cheCalculatorName  = "feas_" + actionType.getNameKey() + "_ches";

				String setName = model.getControlActions().getName();

				BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				IndexSet<IAhtMove> moves = model.getMoves();
				IndexSet<IAhtWorker> workers = model.getWorkers();

				int parkingPoolSize = lJobs.getDataAsIntScalar();
				int deferralPoolSize = lChes.getDataAsIntScalar();

				int moveData[] = new int[moves.size()];
				int cheData[] = new int[workers.size()];

				for (int j=0; j<cheData.length; j++) {
					cheData[j] = -1;
				}
				for (int i=0; i<moves.size(); i++) {
					moveData[i] = -1;
				}

				// Requires at least one deferral type, since iterator().next() throws on an empty
				// collection.
				IAhtWorkerType deferralType = model.getDeferralTypes().iterator().next(); // only the first deferral type is used

				// Step one: each move points at the deferral worker found for it, or at
				// workers.size() + 1 when none is found; a throwing lookup gives NaN for that
				// move.
				for (IAhtMove move : moves)
				{
					try {
						IAhtWorker zoneDeferralWorker = model.findDeferralWorker(move, deferralType);

						if (zoneDeferralWorker != null) {
							moveData[move.getZeroBasedIndex()] = zoneDeferralWorker.getZeroBasedIndex();
						} else {
							moveData[move.getZeroBasedIndex()] = workers.size() + 1; //this is a dummy assignment to infeasible the whole problem.
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + setting.getCalculatorName() +"] because of [" + exc + "]");
						moveData[move.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				// Step two: the first lJobs move slots are cleared to -1, undoing step one for
				// them.
				for (int i=0; i<parkingPoolSize; i++) {
					moveData[i] = -1;
				}

				for (IAhtWorker worker : workers)
				{
					try {
						// Step three: each move already assigned to a worker is cleared to -1 when
						// it is present in the move set.
						for (IAhtMove move : worker.getAssignedMoves()) {
							if (moves.containsKey(move.getMoveGkey())) moveData[moves.getByKey(move.getMoveGkey()).getZeroBasedIndex()] = -1;
						}

						List<IAhtMove> assignedMoves = worker.getAssignedMoves();

						// Step four: if the worker's last assigned move passes the builder's
						// cancel check, that move is pointed at a deferral worker again unless the
						// exception below applies. Because this runs after step three, the last
						// move can be re-marked right after being cleared.
						if (!assignedMoves.isEmpty() && ((AgvControlActionBuilder) inControlActionBuilder).isWorkerForCancelAction(worker, assignedMoves.get(assignedMoves.size() - 1))) {
							IAhtMove lastMove = assignedMoves.get(assignedMoves.size() - 1);
							IAhtWaypoint origin = lastMove.getStartWaypoint();

							Date originEmt = lastMove.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE);
							QueueServerClass originTransferType = origin != null ? origin.getTransferType() : null;
							// The exception leaves the slot as step three set it when the start
							// waypoint is a YARD_TP with a synchronous transfer type and the
							// receive-stage estimated crane move time is less than three minutes
							// from now. A missing waypoint, time or transfer type falls through to
							// the lookup. Example: at 10:00 an estimate of 10:02 is before 10:03
							// and is left alone; 10:05 is reassigned.
							if (origin != null && originEmt != null && originTransferType != null
									&& AhtWaypointTypeEnum.YARD_TP.equals(origin.getAgvWaypointType())
									&& originTransferType.isSynchronous()
									&& originEmt.before(DateUtils.addMinutes(ArgoUtils.timeNow(), 3))) {
								// do not modify moveData
							} else {
								IAhtWorker zoneDeferralWorker = model.findDeferralWorker(lastMove, deferralType);

								if (zoneDeferralWorker != null) {
									// Here the slot is found by the move's own zero-based index,
									// not by a key lookup in the move set.
									moveData[lastMove.getZeroBasedIndex()] = zoneDeferralWorker.getZeroBasedIndex();
								} else {
									moveData[lastMove.getZeroBasedIndex()] = workers.size() + 1; //this is a dummy assignment to infeasible the whole problem.
								}
							}
						}
					} catch (Exception exc) {
						// A failure in this worker pass marks the worker's cheData slot with NaN,
						// not a move slot.
						LOGGER.error("Issue running calculator [" + setting.getCalculatorName() +"] because of [" + exc + "]");
						cheData[worker.getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}

				// cheData stays -1 except the first lChes slots, which get moves.size() + 1.
				// Example: with 4 moves, lChes = 2 and 3 workers, and no failures, cheData is {5,
				// 5, -1}.
				for (int j=0; j < deferralPoolSize; j++) {
					cheData[j] = moves.size() + 1;
				}

				moveFeasCalculator.setDataAsIntVector(moveData);
				cheFeasCalculator.setDataAsIntVector(cheData);

				moveFeasCalculator.validateData(inAssertionCollector, setting);
				cheFeasCalculator.validateData(inAssertionCollector, setting);

				_cheFeasCalculators.put(actionType.getNameKey(), cheFeasCalculator);
				_moveFeasCalculators.put(actionType.getNameKey(), moveFeasCalculator);
			}
		}

		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
	}

	/**
	 * Uses the same vector scheme as Keep, without twin linking. For every Cancel type, each built
	 * action writes its worker index into its move slot and its move index into its worker slot,
	 * and later actions overwrite earlier ones.
	 */
	protected void getFeasCancelActionInputCalculators(IAhtProblemSnapshot inSnapshot,
													   IAgvControlActionBuilder inControlActionBuilder,
													   final AssertionCollector inAssertionCollector)
	{
		ArrayList<IIlogInputCalculator> inputCalculatorsList = new ArrayList<IIlogInputCalculator>();

		BasicInputCalculatorSetting setting = new BasicInputCalculatorSetting("feas_cancel", SnapshotCalculatorDataTypeEnum.INT_VECTOR, 2);

		IAhtModel model = inSnapshot.getModel();
		BasicIntScalarCalculator lChes = (BasicIntScalarCalculator) inSnapshot.findCalculator("lChes");

		for (IAhtControlActionType  actionType : model.getAgvControlActionTypes())
		{
			if (actionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Cancel")) {
				Collection<IAhtControlAction> actions = inControlActionBuilder.buildControlActions(model.getMoves().getCollection(), model.getWorkers().getCollection(), actionType);
				LOGGER.debug("AGV control action builder has created " + actions.size() +" control actions of the type [" + actionType.getNameKey() + "]");

				String moveCalculatorName = "feas_" + actionType.getNameKey() + "_jobs";
				String cheCalculatorName  = "feas_" + actionType.getNameKey() + "_ches";

				String setName = model.getControlActions().getName();

				BasicIntVectorCalculator moveFeasCalculator = new BasicIntVectorCalculator(moveCalculatorName);
				BasicIntVectorCalculator cheFeasCalculator = new BasicIntVectorCalculator(cheCalculatorName);

				IndexSet<IAhtMove> moves = model.getMoves();
				IndexSet workers = model.getWorkers();

				int deferralPoolSize = lChes.getDataAsIntScalar();

				int moveData[] = new int[moves.size()];
				int cheData[] = new int[workers.size()];

				for (int i=0; i<moveData.length; i++) {
					moveData[i] = -1;
				}
				for (int j=0; j<cheData.length; j++) {
					cheData[j] = -1;
				}

				Collection<String> filter = new ArrayList<String>();
				filter.add("Cancel");

				for (IAhtControlAction controlAction : actions)
				{
					try {
						IAhtMove move = controlAction.getMove();

						if (moves.containsKey(move.getMoveGkey()))
						{
							moveData[moves.getByKey(move.getMoveGkey()).getZeroBasedIndex()] = workers.getByKey(controlAction.getWorker().getGkey()).getZeroBasedIndex();
							cheData[workers.getByKey(controlAction.getWorker().getGkey()).getZeroBasedIndex()] = moves.getByKey(move.getMoveGkey()).getZeroBasedIndex();
						}
					} catch (Exception exc) {
						LOGGER.error("Issue running calculator [" + setting.getCalculatorName() +"] because of [" + exc + "]");
						moveData[controlAction.getMove().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
						cheData[controlAction.getWorker().getZeroBasedIndex()] = BasicIntVectorCalculator.getNaN();
					}
				}
				// The first lChes worker slots end at -1 whatever the actions wrote; lChes must
				// not exceed the worker count.
				for (int j=0; j<deferralPoolSize; j++) {
					cheData[j] = -1;
				}

				model.getControlActions().addAll(actions);

				moveFeasCalculator.setDataAsIntVector(moveData);
				cheFeasCalculator.setDataAsIntVector(cheData);

				moveFeasCalculator.validateData(inAssertionCollector, setting);
				cheFeasCalculator.validateData(inAssertionCollector, setting);

				_cheFeasCalculators.put(actionType.getNameKey(), cheFeasCalculator);
				_moveFeasCalculators.put(actionType.getNameKey(), moveFeasCalculator);
			}
		}

		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
	}
	
	/**
	 * Logs and returns null when the snapshot is not an AhtProblemSnapshot; otherwise fills,
	 * validates and returns the matrix.
	 */
	protected IIlogInputCalculator getFeasActionJobsInputCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector)
	{
		if(!(inSnapshot instanceof AhtProblemSnapshot)) {
			LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot for feas_action_jobs calculation.");
			return null;
		}
		AhtProblemSnapshot snapshot = (AhtProblemSnapshot)inSnapshot;
		
		BasicInputCalculatorSetting setting = getFeasActionJobsInputCalculatorSetting();
		BasicIntMatrixCalculator feasCalculator = new BasicIntMatrixCalculator(setting.getCalculatorName());
		
		setFeasActionJobsInputCalculatorData(snapshot, feasCalculator);

		feasCalculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return feasCalculator;
	}
	
	/**
	 * Row r holds the move vector stored for the action type at zero-based index r in the
	 * snapshot's action-type set. A type with no stored vector, such as one whose ACTION is none
	 * of the five handled values, keeps a null row. Every map key must resolve through
	 * findByNameKey in this set.
	 */
	protected void setFeasActionJobsInputCalculatorData(AhtProblemSnapshot inSnapshot, BasicIntMatrixCalculator inFeasCalculator)
	{
		IndexSet<IAhtMove> moves = inSnapshot.getMoves();
		IndexSet actions = inSnapshot.getAgvControlActionTypes();
		
		int [][] moveData = new int[actions.size()][];
		
		for (Map.Entry<String, ISnapshotCalculator> calculator : _moveFeasCalculators.entrySet() )
		{
			BasicIntVectorCalculator moveFeasCalculator = (BasicIntVectorCalculator)calculator.getValue();
			String actionName = calculator.getKey();
			int actionIndex = actions.findByNameKey(actionName).getZeroBasedIndex();
			moveData[actionIndex] = moveFeasCalculator.getDataAsIntVector();
		}
		
		inFeasCalculator.setDataAsIntMatrix(moveData);
	}

	/**
	 * Declares the matrix as action types by moves.
	 */
	@NotNull
	protected BasicInputCalculatorSetting getFeasActionJobsInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("feas_action_jobs", SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				Arrays.asList(new String[]{"control_action_types", "moves"}), 3, 8);
	}

	/**
	 * Follows the same null-on-wrong-type rule as the jobs matrix.
	 */
	protected IIlogInputCalculator getFeasActionChesInputCalculator(IAhtProblemSnapshot inSnapshot, AssertionCollector inAssertionCollector)
	{
		IAhtModel model = inSnapshot.getModel();
		if(!(inSnapshot instanceof AhtProblemSnapshot)) {
			LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot for feas_action_ches calculation.");
			return null;
		}
		AhtProblemSnapshot snapshot = (AhtProblemSnapshot)inSnapshot;

		BasicInputCalculatorSetting setting = getFeasActionChesInputCalculatorSetting();
		BasicIntMatrixCalculator feasCalculator = new BasicIntMatrixCalculator(setting.getCalculatorName());

		setFeasActionChesInputCalculatorData(snapshot, feasCalculator);

		feasCalculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());
		return feasCalculator;
	}

	/**
	 * Mirrors the jobs matrix with worker vectors from _cheFeasCalculators, so row r lists the
	 * per-worker entries for action type r.
	 */
	protected void setFeasActionChesInputCalculatorData(AhtProblemSnapshot inSnapshot, BasicIntMatrixCalculator inFeasCalculator)
	{
		IndexSet<IAhtWorker> workers = inSnapshot.getWorkers();
		IndexSet actions = inSnapshot.getAgvControlActionTypes();

		int [][] cheData = new int[actions.size()][];

		for (Map.Entry<String, ISnapshotCalculator> calculator : _cheFeasCalculators.entrySet() )
		{
			BasicIntVectorCalculator cheFeasCalculator = (BasicIntVectorCalculator)calculator.getValue();
			String actionName = calculator.getKey();
			int actionIndex = actions.findByNameKey(actionName).getZeroBasedIndex();
			cheData[actionIndex] = cheFeasCalculator.getDataAsIntVector();
		}

		inFeasCalculator.setDataAsIntMatrix(cheData);
	}

	@NotNull
	protected BasicInputCalculatorSetting getFeasActionChesInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("feas_action_ches", SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				Arrays.asList(new String[]{"control_action_types", "workers"}), 3, 8);
	}


	/**
	 * The matrix data depends only on the model's action types.
	 */
	protected IIlogInputCalculator getTwinActionPrecedenceInputCalculator(IAhtModel inModel,
																		  IAgvControlActionBuilder inControlActionBuilder,
																		  final AssertionCollector inAssertionCollector)
	{
		Collection<IAhtControlAction> controlActions = new ArrayList<IAhtControlAction>();

		BasicInputCalculatorSetting setting = getTwinActionPrecedenceInputCalculatorSetting();
		BasicIntMatrixCalculator calculator = new BasicIntMatrixCalculator(setting.getCalculatorName());
		setTwinActionPrecedenceInputCalculatorData(inModel, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());

		return calculator;
	}

	/**
	 * Cell [i][j] is 1 when type i may precede type j. That holds for a FirstTwin followed by a
	 * SecondTwin that agree on STATUS, ACTION and ZONE, or for any FirstCycle followed by any
	 * SecondCycle. Every other cell is 0, including the diagonal, since one type has one ORDER
	 * value.
	 */
	protected void setTwinActionPrecedenceInputCalculatorData(IAhtModel inModel, BasicIntMatrixCalculator inCalculator)
	{
		IndexSet<IAhtControlActionType> actions = inModel.getAgvControlActionTypes();

		int[][] data = new int[actions.size()][actions.size()];

		List<ControlActionTypeCategory> includedCategories = new ArrayList<ControlActionTypeCategory>();
		includedCategories.add(ControlActionTypeCategory.STATUS);
		includedCategories.add(ControlActionTypeCategory.ACTION);
		includedCategories.add(ControlActionTypeCategory.ZONE);

		for(int i=0; i<actions.size(); i++)
		{
			for(int j=0; j<actions.size(); j++)
			{
				data[i][j] = 0;

				// i and j are zero-based, so the set's base index is added before lookup.
				IAhtControlActionType prevType = actions.getByIndex(actions.getBaseIndex() + i);
				IAhtControlActionType nextType = actions.getByIndex(actions.getBaseIndex()+ j);

				String prevAction = prevType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER);
				String nextAction = nextType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER);

				if (prevAction != null && nextAction != null &&
						prevAction.equals("FirstTwin") && nextAction.equals("SecondTwin")) {
					data[i][j] = 1;

					// Two absent values count as equal, but an absent value against a present one
					// does not; categories outside the three listed are not compared. Example:
					// FirstTwin/Busy/Dispatch/zone A against SecondTwin/Busy/Dispatch/zone B gives
					// 0, and the same zone gives 1.
					for (ControlActionTypeCategory category : ControlActionTypeCategory.values()) {
						if (includedCategories.contains(category)) {
							String prevValue = prevType.getStructuredRepresentation().get(category);
							String nextValue = nextType.getStructuredRepresentation().get(category);

							if (prevValue == null) {
								if (nextValue != null) {
									data[i][j] = 0;
								}
							}
							else if (!prevValue.equals(nextValue)) {
								data[i][j] = 0;
							}
						}
					}
				}

				// The cycle rule sets 1 without comparing any category.
				if (prevAction != null && nextAction != null &&
						prevAction.equals("FirstCycle") && nextAction.equals("SecondCycle")) {
					data[i][j] = 1;
				}
			}
		}

        inCalculator.setDataAsIntMatrix(data);
	}

	@NotNull
	protected BasicInputCalculatorSetting getTwinActionPrecedenceInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("twinActionPrecedence", SnapshotCalculatorDataTypeEnum.INT_MATRIX, 2, 4);
	}

	/**
	 * Logs and returns null when the snapshot is not an AhtProblemSnapshot.
	 */
	protected IIlogInputCalculator getSameTransferTwinActionInputCalculator(IAhtProblemSnapshot inSnapshot,
																			final AssertionCollector inAssertionCollector)
	{
		IAhtModel inModel = inSnapshot.getModel();

		BasicInputCalculatorSetting setting = getSameTransferTwinActionInputCalculatorSetting();
		if(!(inSnapshot instanceof AhtProblemSnapshot)) {
			LOGGER.error("Problem snapshot has to be an instance of AhtProblemSnapshot for sameTransferTwinAction calculation.");
			return null;
		}

		BasicIntMatrixCalculator calculator = new BasicIntMatrixCalculator(setting.getCalculatorName());
		setSameTransferTwinActionInputCalculatorData((AhtProblemSnapshot) inSnapshot, calculator);
		calculator.validateData(inAssertionCollector, setting);
		LOGGER.debug("Calculator generation completed: " + setting.getCalculatorName());

		return calculator;
	}

	/**
	 * Stricter than the precedence matrix: a FirstTwin/SecondTwin pair is marked 1 only when every
	 * category except ORDER matches, compared null-safely with Objects.equals. Only FirstTwin rows
	 * can hold a 1, and cells are addressed by each type's zero-based index.
	 */
	protected void setSameTransferTwinActionInputCalculatorData(AhtProblemSnapshot inSnapshot,
								 BasicIntMatrixCalculator inCalculator)
	{
		IndexSet<IAhtControlActionType> actionTypes = inSnapshot.getAgvControlActionTypes();

		int[][] data = new int[actionTypes.size()][actionTypes.size()];
		
		for (IAhtControlActionType  actionTypeFirst : actionTypes)
		{
			if ("FirstTwin".equals(actionTypeFirst.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER)))
			{
				// The first twin's non-ORDER values are captured once and reused for every
				// candidate second twin.
				Map<ControlActionTypeCategory, String> firstTwinValues = new HashMap<ControlActionTypeCategory, String>();
				for (ControlActionTypeCategory type : ControlActionTypeCategory.values()) {
					if (!ControlActionTypeCategory.ORDER.equals(type)) firstTwinValues.put(type, actionTypeFirst.getStructuredRepresentation().get(type));
				}

				for (IAhtControlActionType  actionTypeSecond : actionTypes) {
					if ("SecondTwin".equals(actionTypeSecond.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER)))
					{
						boolean isSecondTwinPair = true;
						for (ControlActionTypeCategory type : ControlActionTypeCategory.values()) {
							if (!ControlActionTypeCategory.ORDER.equals(type)) {
								if (!Objects.equals(firstTwinValues.get(type), actionTypeSecond.getStructuredRepresentation().get(type))) {
									// The first mismatching category ends the comparison for this
									// candidate.
									isSecondTwinPair = false; break;
								}
							}
						}
						if (isSecondTwinPair) {
							data[actionTypeFirst.getZeroBasedIndex()][actionTypeSecond.getZeroBasedIndex()] = 1;
						}
					}
				}
			}
		}

		inCalculator.setDataAsIntMatrix(data);
	}

	@NotNull
	protected BasicInputCalculatorSetting getSameTransferTwinActionInputCalculatorSetting()
	{
		return new BasicInputCalculatorSetting("sameTransferTwinAction", SnapshotCalculatorDataTypeEnum.INT_MATRIX,
				Arrays.asList(new String[]{"control_action_types", "control_action_types"}), 2, 4);
	}

	private static final Logger LOGGER = LogManager.getLogger(AgvInputCalculatorAgendaGroup2Builder.class);

	/**
	 * Worker vectors keyed by action type name key; filled by the feasibility passes and read by
	 * setFeasActionChesInputCalculatorData.
	 */
	private final Map<String, ISnapshotCalculator> _cheFeasCalculators = new HashMap<String, ISnapshotCalculator>();
	/**
	 * Move vectors keyed by action type name key; filled by the feasibility passes and read by
	 * setFeasActionJobsInputCalculatorData.
	 */
	private final Map<String, ISnapshotCalculator> _moveFeasCalculators = new HashMap<String, ISnapshotCalculator>();
}
