/*
 * Builds an ASC scheduling problem snapshot from the simulation world model for one stowage block
 * and the transfer zones attached to it. The constructor hands the snapshot its registries of
 * moves, workers, waypoints, move steps and units and its layout while they are still empty;
 * readModel then fills them in a fixed order. That order is required: blocks must exist before
 * waypoints can be placed, workers before their ranges, transfer types before moves are typed,
 * workflows before move steps, and move steps before worker links and ongoing job times. Work is
 * drawn from the block's occupants and the ASCs' current assignments, filtered, ranked and capped
 * before it becomes moves.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.BasicAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockAxis;
import com.talbero.control.portal.optimization.asc.snapshot.layout.BasicAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.CoordinateAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.move.MoveCategoryPredicate;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.BasicAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.BasicAscWorker;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscUnitAndMoveLinker;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimPositionable;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.service.IntraBlockDeckerServiceAgent;
import com.talbero.control.simulation.automation.service.RehandleDeckerServiceAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.COLHIGH;
import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.COLLOW;
import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.NONE;
import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.ROWHIGH;
import static com.talbero.yard.business.atoms.TZBlockAssociationEnum.ROWLOW;

public class AscSchedulerSimModelReader extends AbstractSchedulerSimModelReader implements IAscSchedulerSimModelReader {

	/**
	 * Slot sizes in centimetres for the row (bay), column (cell) and tier axes; addBlock builds
	 * every block's axes from these, so they fix the geometry that block offsets and waypoint
	 * coordinates are derived from.
	 */
	private static final double ROW_WIDTH_CM = 609.6;
	private static final double COLUMN_WIDTH_CM = 280;
	private static final double TIER_HEIGHT_CM = 259;
	/**
	 * Offset in seconds after the snapshot time that setupOngoingJobs uses as a busy worker's
	 * start when the estimate is missing or earlier than the snapshot.
	 */
	private static final int DEFAULT_WORKER_START = 10;
	/**
	 * Only ASCs whose assigned locations contain this block become workers, and its occupants are
	 * the main source of work.
	 */
	protected final SimBin _stowageBlock;

	/**
	 * Field initializers run after the super call and before this body, so the registries and
	 * layout used here already exist even though they are declared at the end of the class.
	 */
	public AscSchedulerSimModelReader(ISimulationController inController, SimBin inStowageBlock) {
		super(inController);
		_stowageBlock = inStowageBlock;
		_modelConfig = getConfigFromModel();
		_snapshot = new BasicAscProblemSnapshot();
		_snapshot.setSnapshotTime(_snapshotTime);
		_snapshot.setMoves(_registeredMoves);
		_snapshot.setWorkers(_registeredWorkers);
		_snapshot.setWaypoints(_registeredWaypoints);
		_snapshot.setMoveSteps(_registeredMoveSteps);
		_snapshot.setUnits(_registeredUnits);
		// Time buckets get an empty set; nothing in this reader adds to it.
		_snapshot.setTimeBuckets(new IndexSet<>(1));
		_snapshot.setLayout(_layout);
	}

	/**
	 * Expects the world model to hold a CONFIG map with an ASC_CFG entry; a missing map throws a
	 * NullPointerException and a value of another type throws a ClassCastException, so
	 * construction fails early.
	 */
	private SimAscSchedulerConfiguration getConfigFromModel() {
		@SuppressWarnings("unchecked")
		Map<String, Serializable> configs = (Map<String, Serializable>) _worldModel.get("CONFIG");
		return (SimAscSchedulerConfiguration) configs.get("ASC_CFG");
	}

	/**
	 * Fills the snapshot in dependency order and returns it; calling it twice would register every
	 * move, worker and waypoint again.
	 */
	@Override
	public IAscModel readModel() {
		// Transfer types must be in the snapshot before readMoves, because calculateTransferType
		// looks them up by name there.
		_snapshot.setTransferTypes(_modelConfig.getTransferTypes());
		_snapshot.setOperationTypes(_modelConfig.getOperationTypes());
		_snapshot.setMoveWorkflows(_modelConfig.getWorkflows());

		readLayout();
		readWorkers();
		readCheRanges();
		readMoves();
		readHousekeeping();
		assignWorkflows();
		assignCategories();
		initializeMoveSteps();
		setWorkerHomeWaypoint();
		setWorkerKinematicConstants();
		linkMovesAndWorkers();
		linkMovesAndUnits();
		setupOngoingJobs();
		return _snapshot;
	}

	/**
	 * Creates one step per operation of the move's workflow, in workflow order, so assignWorkflows
	 * must run first. Each step uses "move <gkey> operation <operation name>" as both gkey and
	 * name key; a workflow with three operations yields three steps, added both to the move and to
	 * the shared step registry.
	 */
	private void initializeMoveSteps() {
		for (BasicAscMove move : _registeredMoves) {
			List<IAscMoveStep> moveStepsInThisMove = new LinkedList<IAscMoveStep>();
			for (IAscOperationType operationType : move.getMoveWorkflow().getOperations()) {
				String moveStepName = "move " + move.getGkey() + " operation " + operationType.getNameKey();
				BasicAscMoveStep moveStep = new BasicAscMoveStep(moveStepName, moveStepName);
				moveStep.setMoveAndOperationType(move, operationType);
				moveStepsInThisMove.add(moveStep);
				_registeredMoveSteps.add(moveStep);
				LOGGER.trace("added move step " + moveStep);
			}
			move.setMoveSteps(moveStepsInThisMove);
		}
	}

	/**
	 * Runs after linkMovesAndWorkers and overwrites the step times it set for a busy worker's
	 * current move. The worker's start becomes the current move's end time, or snapshot plus
	 * DEFAULT_WORKER_START seconds when that end is null or earlier than the snapshot. With a
	 * snapshot at 12:00:00 and an end of 11:59:50, the start becomes 12:00:10.
	 */
	private void setupOngoingJobs() {
		for (BasicAscWorker worker : _registeredWorkers) {
			if (worker.isBusy()) {
				Date workerStartTime = worker.getCurrentMove().getEndTime();
				if (workerStartTime == null) {
					workerStartTime = getSnapshotRelativeTime(DEFAULT_WORKER_START);
					LOGGER.warn("estimated worker start time was null, using default instead: " + workerStartTime);
				}
				if (workerStartTime.compareTo(_snapshotTime) < 0) {
					workerStartTime = getSnapshotRelativeTime(DEFAULT_WORKER_START);
					LOGGER.warn("estimated worker start time comes before snapshot time, using default instead: " + workerStartTime);
				}
				worker.setStartTime(workerStartTime);
				IAscMove move = worker.getCurrentMove();
				List<IAscMoveStep> moveSteps = move.getMoveSteps();
				// All steps are collapsed to the start instant, then the first step is widened
				// back to the snapshot, so the first step covers the whole time from snapshot to
				// worker start. get(0) needs a workflow with at least one operation.
				for (IAscMoveStep moveStep : moveSteps) {
					moveStep.setStartTime(workerStartTime);
					moveStep.setEndTime(workerStartTime);
				}
				IAscMoveStep firstMoveStep = moveSteps.get(0);
				firstMoveStep.setStartTime(_snapshotTime);
			} else {
				worker.setStartTime(_snapshotTime);
			}
		}
	}

	/**
	 * The configuration derives constants per worker from the finished layout, so this must follow
	 * readLayout and readWorkers.
	 */
	private void setWorkerKinematicConstants() {
		for (BasicAscWorker worker : _registeredWorkers) {
			IAscKinematicConstants kConstants = _modelConfig.getKinematicConstants(worker, _layout);
			worker.setKinematicConstants(kConstants);
		}
	}

	private void assignWorkflows() {
		for (IAscMove move : _registeredMoves) {
			_modelConfig.assignWorkflow(move);
		}
	}

	/**
	 * Builds categories from the configured definitions in order, skipping any without a name or
	 * without an instruction type. The instruction type is stored on the category under
	 * CHE_INSTRUCTION_TYPE_ENUM.
	 */
	protected void assignCategories() {
		IndexSet<IAscMoveCategory> categories = new IndexSet<IAscMoveCategory>(1);
		_snapshot.setMoveCategories(categories);
		List<MoveCategoryPredicate> categoryDefinitions = _modelConfig.getMoveCategoryDefinitions();
		// LinkedHashMap keeps definition order, so when several predicates match a move, the
		// earliest definition wins because of the break below; a move that matches none gets no
		// category here.
		Map<IAscMoveCategory, MoveCategoryPredicate> categoryPredicates = new LinkedHashMap<IAscMoveCategory, MoveCategoryPredicate>();
		for (MoveCategoryPredicate moveCategory : categoryDefinitions) {
			String moveCategoryName = moveCategory.getName();
			CheInstructionTypeEnum instructionType = moveCategory.getInstructionType();
			if (moveCategoryName == null || moveCategoryName.isEmpty()) {
				LOGGER.warn("A move category was defined without a name. Excluding it.");
				continue;
			}
			if (instructionType == null) {
				LOGGER.warn("The move category " + moveCategoryName + " was defined with no instruction type. Excluding it.");
				continue;
			}
			IAscMoveCategory ascMoveCategory = new BasicAscMoveCategory(moveCategoryName);
			ascMoveCategory.setOptionalProperty("CHE_INSTRUCTION_TYPE_ENUM", instructionType);
			categories.add(ascMoveCategory);
			categoryPredicates.put(ascMoveCategory, moveCategory);
		}

		for (IAscMove move : _registeredMoves) {
			for (Map.Entry<IAscMoveCategory, MoveCategoryPredicate> e : categoryPredicates.entrySet()) {
				IAscMoveCategory category = e.getKey();
				MoveCategoryPredicate predicate = e.getValue();
				if (predicate.apply(move)) {
					move.getMutator().setMoveCategory(category);
					break;
				}
			}
		}
	}

	private void linkMovesAndUnits() {
		new AscUnitAndMoveLinker().linkUnitsAndMoves(_registeredMoves);
	}

	/**
	 * For each worker, places its current move first and then orders further imminent moves after
	 * it with increasing sequence numbers, measuring times in whole seconds since the simulation
	 * start.
	 */
	private void linkMovesAndWorkers() {

		for (BasicAscWorker worker : _registeredWorkers) {
			// SIM_CHE holds the CHE id that addWorker stored, which links each snapshot worker
			// back to its simulated CHE.
			SimChe simChe = _worldModel.getChe((String) worker.getOptionalProperty(SIM_CHE));
			int seq = 0;
			// Seconds from simulation start to snapshot, which is the earliest start for anything
			// queued behind the current move; a start of 10:00:00 and a snapshot of 10:05:00 give
			// 300.
			int nextStartTime = (int) ((_snapshotTime.getTime() - _startTime.getTime()) / 1000);
			SimAssignment currentAssignment = simChe.getCurrentAssignment();

			if (currentAssignment != null) {
				// Only the first work of the current assignment is treated as the current move,
				// and it is found by work id, which addMove uses as the move gkey.
				SimWork work = currentAssignment.getAssignedWork().get(0);
				BasicAscMove currentMove = _registeredMoves.getByKey(work.getId());

				assertNotNull("Could not find current move for ASC " + worker, work.getId());

				// The current work may have been filtered out or cut by the cap of 15 in
				// findActiveWork; the worker is then treated as idle at its last known position.
				if (currentMove == null) {
					LOGGER.error("move " + work.getId() + " cannot be found in snapshot");
					worker.setStartWaypoint(worker.getLastKnownWaypoint());
					worker.setJobStepStateEnum(CheJobStepStateEnum.IDLE);
				} else {
					currentMove.getMutator().setAssignedWorker(worker, ++seq);
					// The queue can start no earlier than the later of the snapshot offset and the
					// current assignment's end; with an offset of 300 and an end of 420, the
					// current move's last step ends at 420 seconds.
					nextStartTime = Math.max(nextStartTime, currentAssignment.getEndTime().intValue());
					List<IAscMoveStep> currentMoveSteps = currentMove.getMoveSteps();
					IAscMoveStep lastMoveStep = currentMoveSteps.get(currentMoveSteps.size() - 1);
					lastMoveStep.setEndTime(getSimulationRelativeTime(nextStartTime));
					worker.setCurrentMove(currentMove);
					worker.addNextAssignedMove(currentMove);
					// Later moves for this worker start where the current move ends.
					worker.setStartWaypoint(currentMove.getEndWaypoint());
				}
			} else {
				worker.setStartWaypoint(worker.getLastKnownWaypoint());
			}

			List<SimAssignment> missingAssignments = new ArrayList<SimAssignment>();
			// Collects imminent moves no worker holds yet and builds a provisional assignment for
			// each whose crane attribute names this worker. Works with no plan, or whose ASC
			// assignment is already pending on this CHE, are skipped because the pending list is
			// added below anyway.
			for (IAscMove move : _registeredMoves) {
				if (move.isImminent() && !move.isAssigned()) {
					SimUnit simUnit = _worldModel.getUnit(move.getUnit().getUnitId());
					SimWork simWork = simUnit.getPlan(move.getNameKey());
					if (simWork == null || (simWork.getCheAssignment() != null &&
							simWork.getCheAssignment().getChe().isAsc() &&
							simChe.getPendingAssignments().contains(simWork.getCheAssignment()))) {
						continue;
					}

					// May rewrite the work's crane attribute to an ASC that serves the move's
					// transfer zone before the name test below reads it.
					ensureCheCanDoWork(simWork,move);
					simWork.setAttribute("workHorizon", ControlAscTimeHorizonEnum.IMMINENT);
					String workId = (String) simWork.getAttribute("unitAssignedCrane");
					if (worker.getNameKey().equals(workId)) {
						Date start = (Date) simWork.getAttribute("workEstimatedMoveTime");
						SimAssignment assignment = new SimAssignment(simChe,
								Arrays.asList(new SimInstruction[]{simWork}));

						// Start and end are both the estimated move time in seconds since
						// simulation start, so these assignments have no duration; the attribute
						// has to be set for works assigned to this worker.
						assignment.setStartTime((start.getTime() - _startTime.getTime()) / 1000);
						assignment.setEndTime(assignment.getStartTime());
						missingAssignments.add(assignment);
						LOGGER.debug(assignment + " is missing");
					}
				}
			}

			// Orders provisional assignments by start second, breaking ties by estimated move
			// time; it never returns zero, so equal times keep no defined order.
			Collections.sort(missingAssignments, new Comparator<SimAssignment>() {
				public int compare(SimAssignment inMove1, SimAssignment inMove2) {
					if (inMove1.getStartTime().equals(inMove2.getStartTime())) {
						int result;
						SimWork work1 = inMove1.getAssignedWork().get(0);
						SimWork work2 = inMove2.getAssignedWork().get(0);
						Date date1 = (Date) work1.getAttribute("workEstimatedMoveTime");
						Date date2 = (Date) work2.getAttribute("workEstimatedMoveTime");
						result = date1.before(date2) ? -1 : 1;
						return result;
					}
					return inMove1.getStartTime() < inMove2.getStartTime() ? -1 : 1;
				}
			});

			// Pending assignments are appended after the sorted provisional ones and keep their
			// own order.
			missingAssignments.addAll(simChe.getPendingAssignments());
			for (SimAssignment assignment : missingAssignments) {
				SimWork work = assignment.getAssignedWork().get(0);
				// Only works marked imminent whose own CHE assignment is this assignment are
				// scheduled, so an assignment the work does not point back to is passed over.
				if (ControlAscTimeHorizonEnum.IMMINENT.equals(work.getAttribute("workHorizon")) &&
						assignment.equals(work.getCheAssignment())) {

					IAscMove move = _registeredMoves.getByKey(work.getId());
					if (move == null) {
						continue;
					}
					boolean found = false;
					// Requires the very same work object, compared by identity, to still be one of
					// its unit's plans.
					for (SimWork ascWork: work.getUnit().getPlans()) {
						if (work == ascWork) {
							found = true;
							break;
						}
					}
					if (found) {
						Date start = getSimulationRelativeTime(assignment.getStartTime().intValue());
						// A start earlier than the running end is pushed to that end and the
						// running end is left as it is; a later start moves the running end to its
						// own end. With the end at 400, an assignment from 350 to 420 starts at
						// 400 and the end stays 400; one from 500 to 560 then starts at 500 and
						// the end becomes 560.
						if (assignment.getStartTime() < nextStartTime) {
							start = getSimulationRelativeTime(nextStartTime);
						} else {
							nextStartTime = assignment.getEndTime().intValue();
						}
						for (IAscMoveStep moveStep : move.getMoveSteps()) {
							moveStep.setStartTime(start);
							moveStep.setEndTime(start);
						}
						move.getMutator().setAssignedWorker(worker, ++seq);
						worker.addNextAssignedMove(move);
					}
				}
			}
		}
	}

	/**
	 * A location counts as external when its block is neither the stowage block nor one of its
	 * transfer bins that readLayout recorded, so this gives correct answers only after readLayout.
	 */
	protected boolean isExternalBlock(SimBin inLocation) {
		return !_allBlocks.contains(inLocation.getBlock());
	}

	/**
	 * Makes sure the work's crane attribute names an ASC assigned to the move's transfer zone. The
	 * zone comes from the start waypoint for inbound moves and the end waypoint otherwise;
	 * non-transfer-zone blocks are left alone. A crane that already covers the zone is kept;
	 * otherwise the first ASC in world order that covers it is written, and with none the
	 * attribute stays unchanged.
	 */
	private void ensureCheCanDoWork(SimWork inWork,IAscMove inMove) {
		String tz= WaMovePurposeEnum.TRANSFER_IN.equals(inMove.getMovePurpose())
				? inMove.getStartWaypoint().getNameKey():inMove.getEndWaypoint().getNameKey();
		SimBin tzBlock = _worldModel.getBlock(tz).getBlock();

		if (!tzBlock.isTZ()) {
			return;
		}
		String asc = (String) inWork.getAttribute("unitAssignedCrane");
		if (asc != null) {
			SimChe simAsc = _worldModel.getChe(asc);
			if (simAsc != null && simAsc.getAssignedLocations().contains(tzBlock)) {
				return;
			}
		}

		for (SimChe che : _worldModel.getChes()) {
			if (che.isAsc() && (che.getAssignedLocations().contains(tzBlock))) {
				inWork.setAttribute("unitAssignedCrane", che.getId());
				LOGGER.debug("Unit Crane is set to " + che.getId());
				return;
			}
		}
	}

	/**
	 * Gives each worker a home waypoint at one bay end of one of its ranges. Only one or two
	 * workers are handled; with three or more, no branch sets a home and the check at the end
	 * meets a null home waypoint.
	 */
	private void setWorkerHomeWaypoint() {
		int nWorkers = _registeredWorkers.size();
		IAscBlockRange r;
		if (nWorkers == 1) {
			// provide home waypoint at row TP for single ASC configurations
			IAscWorker myWorker = _registeredWorkers.iterator().next();
			// The preference order puts column transfer zones first; the home then goes to the
			// first bay of that range, and only a row transfer zone range moves it to its own end.
			r = findFirstMatchingCheRange(myWorker,
					COLHIGH, COLLOW, ROWHIGH, ROWLOW, NONE);
			IAscWaypoint homeWaypoint;
			TZBlockAssociationEnum tzEnum = r.getTzAssociation();
			if (COLHIGH.equals(tzEnum) ||
					COLLOW.equals(tzEnum)) {
				homeWaypoint = createHomeWaypoint(r, ROWLOW);
			} else if (ROWHIGH.equals(tzEnum) || ROWLOW.equals(tzEnum)) {
				homeWaypoint = createHomeWaypoint(r, tzEnum);
			} else {
				homeWaypoint = createHomeWaypoint(r, ROWLOW);
			}
			myWorker.getMutator().setHomeWaypoint(homeWaypoint);
		} else if (nWorkers == 2) {
			IAscWorker lowWorker = null, highWorker = null;
			// A worker is high when it alone has a ROWHIGH range, and low when it alone has a
			// ROWLOW range; if both or neither have one, that test says nothing.
			for (IAscWorker worker : _registeredWorkers) {
				IAscWorker otherWorker = getOtherWorker(worker);
				if (findFirstMatchingCheRange(worker, ROWHIGH) != null &&
						findFirstMatchingCheRange(otherWorker, ROWHIGH) == null) {
					highWorker = worker;
				} else if (findFirstMatchingCheRange(worker, ROWLOW) != null &&
						findFirstMatchingCheRange(otherWorker, ROWLOW) == null) {
					lowWorker = worker;
				}
			}
			// Once one side is known, the other worker takes the remaining side.
			if (lowWorker != null && highWorker == null) {
				highWorker = getOtherWorker(lowWorker);
			}
			if (highWorker != null && lowWorker == null) {
				lowWorker = getOtherWorker(highWorker);
			}
			// This branch handles neither side being decided, when both are still null; the worker
			// with the smaller bay coordinate at its last known position becomes low, for example
			// 12.0 against 85.5.
			if (lowWorker == highWorker) {
				assertNull("high worker and low worker are the same object", lowWorker);
				// somewhat of a last resort here - find the "lowest" worker by current coordinates
				double minCoord = Double.POSITIVE_INFINITY;
				for (IAscWorker worker : _registeredWorkers) {
					double testCoord = worker.getLastKnownWaypoint().getCoordinates().getBayCoord();
					if (testCoord < minCoord) {
						minCoord = testCoord;
						lowWorker = worker;
					}
				}
				highWorker = getOtherWorker(lowWorker);
			}
			// Each worker prefers a range on its own row side and takes the opposite row side
			// last, then its home sits at that range's last bay when high and its first bay when
			// low.
			r = findFirstMatchingCheRange(highWorker, ROWHIGH, COLHIGH, COLLOW, NONE, ROWLOW);
			highWorker.getMutator().setHomeWaypoint(createHomeWaypoint(r, ROWHIGH));
			r = findFirstMatchingCheRange(lowWorker, ROWLOW, COLHIGH, COLLOW, NONE, ROWHIGH);
			lowWorker.getMutator().setHomeWaypoint(createHomeWaypoint(r, ROWLOW));
		}

		for (IAscWorker worker : _registeredWorkers) {
			assertNotNull("failed to assign home waypoint for worker: " + worker.getNameKey(), worker.getHomeWaypoint());
			LOGGER.info("home waypoint for worker " + worker.getNameKey() + ": " + worker.getHomeWaypoint());
		}
	}

	/**
	 * The order of the values comes first: the first value that any range carries wins, whatever
	 * the order of the ranges. Given ROWHIGH then COLHIGH and ranges [COLHIGH, ROWHIGH], the
	 * ROWHIGH range is returned; with no match the result is null.
	 */
	private static IAscBlockRange findFirstMatchingCheRange(IAscWorker inWorker, TZBlockAssociationEnum... inValues) {
		for (TZBlockAssociationEnum e : inValues) {
			for (IAscBlockRange r : inWorker.getRanges()) {
				if (e.equals(r.getTzAssociation())) {
					return r;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first registered worker that is a different object, which identifies a partner
	 * only when there are exactly two.
	 */
	private IAscWorker getOtherWorker(IAscWorker inWorker) {
		for (IAscWorker w : _registeredWorkers) {
			if (w != inWorker) {
				return w;
			}
		}
		return null;
	}

	/**
	 * ROWLOW picks the range's first bay and any other value picks its last; cell and tier are
	 * always the range's first. A new waypoint is registered on each call.
	 */
	private IAscWaypoint createHomeWaypoint(IAscBlockRange inRange,
											TZBlockAssociationEnum inTzEnum) {
		int bayIndex = ROWLOW.equals(inTzEnum) ? inRange.getFirstBayIndex() : inRange.getLastBayIndex();
		return addWaypoint(inRange.getBlockName(), bayIndex,
				inRange.getFirstCellIndex(), inRange.getFirstTierIndex());
	}

	protected void readHousekeeping() {
		// TODO read housekeeping directives, add them to the registeredHousekeepings, and add them to the snapshot
	}

	/**
	 * addMove runs for every work, and registers its unit and waypoints, even when a move with the
	 * same gkey (the work id) is already present; only the first such move is kept.
	 */
	protected void readMoves() {
		Collection<SimWork> workList = findActiveWork();

		for (SimWork work : workList) {
			BasicAscMove move = addMove(work);
			if (!_registeredMoves.containsKey(move.getGkey())) {
				_registeredMoves.add(move);
				LOGGER.debug("added move " + move.getNameKey());
			}
		}
	}

	/**
	 * Gathers candidate works from the stowage block's occupants and from the current assignments
	 * of ASCs serving the block. It drops work no longer attached to its unit and planned
	 * rehandles, then filters, adds rehandles from the decker services, ranks, and returns at most
	 * the first 15.
	 */
	protected Collection<SimWork> findActiveWork() {
		Set<SimWork> workSet = new HashSet<SimWork>();
		Collection<SimPositionable> positionables = _stowageBlock.getOccupants();
		for (SimChe che : _worldModel.getChes()) {
			if (che.isAsc() && (che.getAssignedLocations().contains(_stowageBlock))) {
				SimAssignment currentAssignment = che.getCurrentAssignment();
				if (currentAssignment != null) {
					positionables.addAll(currentAssignment.getAssignedWork());
				}
			}
		}

		for (SimPositionable pos : positionables) {
			SimWork work = null;
			if (pos instanceof SimWork) {
				work = (SimWork) pos;
				// A work its unit no longer plans is taken off its location and its CHE assignment
				// is cleared, either as the current assignment or from the pending list, before
				// the work is skipped.
				if (!work.getUnit().getPlans().contains(work)) {
					work.getLocation().removeOccupant(pos);
					LOGGER.warn(work.getId() + " is not attached to unit " + work.getUnit().getId());

					SimAssignment cheAssignment = work.getCheAssignment();
					if (cheAssignment != null) {
						SimChe asc = cheAssignment.getChe();
						if (cheAssignment.equals(asc.getCurrentAssignment())) {
							asc.setCurrentAssignment(null);
						} else {
							asc.getPendingAssignments().remove(cheAssignment);
						}
					}
					work = null;
				}
			}


			// A unit occupant stands for its first plan only, and a unit with no plans adds
			// nothing.
			if (pos instanceof SimUnit) {
				SimUnit unit = (SimUnit) pos;
				if (!unit.getPlans().isEmpty()) {
					work = unit.getPlans().get(0);
				}
			}

			if (work == null) {
				continue;
			}

			// Planned rehandles are removed from the unit, the location and any ASC pending list
			// and are not kept; rehandle works returned by the decker call below are added
			// instead.
			if ("Rehandle".equals(work.getQueue().getId()) && WiMoveStageEnum.PLANNED.equals(work.getAttribute("workMoveStage"))) {
				boolean removed = work.getUnit().getPlans().remove(work);
				if (removed) {
					work.getLocation().removeOccupant(work);
					LOGGER.debug("Rehandle removed " + work);
				}
				SimAssignment cheAssignment = work.getCheAssignment();
				if (cheAssignment != null && cheAssignment.getChe().isAsc()) {
					removed = cheAssignment.getChe().getPendingAssignments().remove(cheAssignment);
					if (removed) {
						LOGGER.debug("Assignment removed " + cheAssignment);
					}
				}
				continue;
			}
			// filterWork returns true for work to drop, so only work it lets through is kept; the
			// set drops a work reached both as an occupant and through an assignment.
			if (!filterWork(work)) {
				workSet.add(work);
			}
		}

		List<SimWork> rehandleWorks = invokeOtherDecker(workSet);
		workSet.addAll(rehandleWorks);

		List<SimWork> workList = new ArrayList<SimWork>(workSet);
		Collections.sort(workList, getWorkListComparator());
		// The cap of 15 is applied after ranking, so the lowest-ranked works are the ones left
		// out.
		return workList.subList(0, Math.min(workList.size(), 15));
	}

	/**
	 * Ranks, in this order, dispatched before planned, imminent before other horizons, Rehandle
	 * queue first, HouseKeeping queue last, then earlier estimated move time, with a missing time
	 * last. For example, a planned Rehandle work falls behind any dispatched work, but comes ahead
	 * of a planned Yard work with the same horizon.
	 */
	protected Comparator<SimWork> getWorkListComparator() {
		return new Comparator<SimWork>() {
			@Override
			public int compare(SimWork inWork1, SimWork inWork2) {
				boolean isDispatched1 = !WiMoveStageEnum.PLANNED.equals(inWork1.getAttribute("workMoveStage"));
				boolean isDispatched2 = !WiMoveStageEnum.PLANNED.equals(inWork2.getAttribute("workMoveStage"));
				if (isDispatched1 && !isDispatched2) {
					return -1;
				} else if (!isDispatched1 && isDispatched2) {
					return 1;
				}

				if (ControlAscTimeHorizonEnum.IMMINENT.equals(inWork1.getAttribute("workHorizon")) &&
						!ControlAscTimeHorizonEnum.IMMINENT.equals(inWork2.getAttribute("workHorizon"))) {
					return -1;
				}
				if (!ControlAscTimeHorizonEnum.IMMINENT.equals(inWork1.getAttribute("workHorizon")) &&
						ControlAscTimeHorizonEnum.IMMINENT.equals(inWork2.getAttribute("workHorizon"))) {
					return 1;
				}

				if ("Rehandle".equals(inWork1.getQueue().getId()) &&
						!"Rehandle".equals(inWork2.getQueue().getId())) {
					return -1;
				}
				if ("Rehandle".equals(inWork2.getQueue().getId()) &&
						!"Rehandle".equals(inWork1.getQueue().getId())) {
					return 1;
				}
				if ("HouseKeeping".equals(inWork1.getQueue().getId()) && !"HouseKeeping".equals(inWork2.getQueue().getId())) {
					return 1;
				}
				if ("HouseKeeping".equals(inWork2.getQueue().getId()) && !"HouseKeeping".equals(inWork1.getQueue().getId())) {
					return -1;
				}

				Date emt1 = getEstimatedMoveTime(inWork1);
				Date emt2 = getEstimatedMoveTime(inWork2);
				if (emt1 != null && emt2 != null) {
					return emt1.compareTo(emt2);
				} else if (emt1 != null) {
					return -1;
				} else if (emt2 != null) {
					return 1;
				} else {
					return 0;
				}
			}
		};
	}


	/**
	 * Returns true when the work must be dropped. A yard shift is kept at once without the
	 * location and dispatch checks; otherwise the work is dropped when complete, when it starts
	 * and ends at the same location, when it starts outside the ASC blocks, when it ends outside
	 * them with no estimated move time, or when it is a Yard-queue yard move from another block;
	 * anything left is dropped when it is not dispatchable.
	 */
	protected boolean filterWork(SimWork inWork) {
		if (WiMoveStageEnum.COMPLETE.equals(inWork.getAttribute("workMoveStage"))) {
			return true;
		}

		WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
		if (WiMoveKindEnum.YardShift.equals(moveKind)) {
			//Yard shift will not be held at ASC Stack
			return false;
		}

		boolean isDestinationInBlocks = _allBlocks.contains(inWork.getToLocation().getBlock());
		boolean isOriginInBlocks = _allBlocks.contains(inWork.getFromLocation().getBlock());

		if (inWork.getFromLocation().equals(inWork.getToLocation())) {
			//Filtering work because the destination is the same as origin position.
			LOGGER.debug("filtering work instruction, work is planned to from location "
					+ inWork);
			return true;
		}

		if (!isOriginInBlocks) {
			//Filtering work because the origin position is not an asc stowage block.
			LOGGER.debug("filtering work instruction, fromPosition not in asc stack blocks "
					+ inWork);
			return true;
		}

		if (!isDestinationInBlocks) {
			Date estimatedMoveTime = getEstimatedMoveTime(inWork);
			if (estimatedMoveTime == null) {
				//Filtering work because Estimated Move Time and destination position is not an ASC stowage block.
				LOGGER.debug("filtering work instruction, because it does not contain an Estimated Move Time "
						+ inWork);
				return true;
			}
		}

		//If it's a yard move, not intended or planned to be stacked at ASC, should be filtered
		if (WiMoveKindEnum.YardMove.equals(moveKind) && "Yard".equals(inWork.getQueue().getId())) {
			if (!inWork.getFromLocation().getBlock().equals(_stowageBlock)) {
				return true;
			}
		}

		return !isDispatchable(inWork);
	}


	/**
	 * Writes the computed move purpose onto the work as a side effect and returns whether an ASC
	 * may take the work now; moves that are neither inbound nor outbound are always dispatchable.
	 */
	protected boolean isDispatchable(SimWork inWork) {
		WaMovePurposeEnum movePurpose = calculateMovePurpose(inWork);
		inWork.setAttribute("workMovePurpose", movePurpose);
		boolean isInboundMove = WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose);
		boolean isOutboundMove = WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose);

		WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");

		if (isInboundMove) {
			// For inbound work, readiness depends on the previous work that brings the unit to the
			// transfer zone.
			SimWork previous = inWork.getPrevious();

			// receivals not associated with an AGV as the transport are pre-pickable when the transport is at
			// the row twin lift.
			if (WiMoveKindEnum.Receival.equals(moveKind)) {
				// A receival that has its own transport assignment is never dispatchable here;
				// without one, it becomes dispatchable as soon as the previous work's transport is
				// at the drop step, and with any other known step it falls through to the move
				// stage check below.
				if (inWork.getTransportAssignment() != null) {
					return false;
				}
				// only allow the assignment to pre-pick the work when the AGV is at the row twin drop point.
				if (previous == null) {
					return false;
				} else {
					if (previous.getTransportAssignment() == null || previous.getTransportAssignment().getCurrentStep() == null) {
						// if we don't know the JobStepState of the transport, we can't assign it to the ASC.
						return false;
					} else if (CheJobStepStateEnum.ATROWTODROPCNTR.getName().equals(previous.getTransportAssignment().getCurrentStep().getStepId())) {
						return true;
					}
				}
			}

			// Inbound work with no previous work is never dispatchable.
			if (previous != null) {
				//The previous work instruction's move should be complete or underway.
				if (WiMoveStageEnum.CARRY_UNDERWAY.equals(previous.getAttribute("workMoveStage")) ||
						WiMoveStageEnum.CARRY_COMPLETE.equals(previous.getAttribute("workMoveStage")) ||
						WiMoveStageEnum.COMPLETE.equals(previous.getAttribute("workMoveStage"))) {
					return true;
				} else {
					LOGGER.debug("filtering work instruction, because the move stage=" + previous.getMoveStage().getKey() +
							" of previous work" + inWork);
				}
			}
			return false;

		} else if (isOutboundMove) {
			// For outbound work, readiness depends on the next work that takes the unit away.
			SimAssignment transportAssignment = inWork.getTransportAssignment();
			SimWork next = inWork.getNext();
			// A delivery is decided entirely here: it is dispatchable only without its own
			// transport, with a next work, and when that next work's transport is at the collect
			// step.
			if (WiMoveKindEnum.Delivery.equals(moveKind)) {
				if (transportAssignment != null) {
					return false;
				}
				if (next == null) {
					return false;
				} else {
					transportAssignment = next.getTransportAssignment();
					if (transportAssignment == null || transportAssignment.getCurrentStep() == null) {
						return false;
					} else {
						return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName().equals(transportAssignment.getCurrentStep().getStepId());
					}
				}
			}
			if (WiMoveKindEnum.VeslLoad.equals(moveKind)) {
				// A vessel load is dispatchable at once when the next work's transport has a
				// current step; otherwise it is blocked by a twin companion or by an estimated
				// move time after snapshot plus the configured time frame, and a missing estimate
				// lets it through.
				if (next != null && next.getTransportAssignment() != null && next.getTransportAssignment().getCurrentStep() != null) {
					return true;
				}
				if (inWork.getTwinCompanion() != null) {
					return false;
				}
				// filter out if the estimated move time is not in the time frame.
				Date estimatedMoveTime = getEstimatedMoveTime(inWork);
				Date timeFrameEnd = getSnapshotRelativeTime(_modelConfig.getAscInitiatedMoveTimeFrame());
				if (estimatedMoveTime != null && estimatedMoveTime.after(timeFrameEnd)) {
					LOGGER.debug("filtering work instruction, because it has an estimated move time outside the configured time frame " + inWork);
					return false;
				}
			}
		}
		return true;
	}

	@Nullable
	protected Date getEstimatedMoveTime(SimWork inWork) {
		if (inWork != null) {
			return (Date) inWork.getAttribute("workEstimatedMoveTime");
		}
		return null;
	}

	/**
	 * Prefers the work's own estimated move time and falls back to the unit's estimated move time.
	 */
	@Nullable
	protected Date getScheduledAscMoveTime(SimWork inWork) {
		if (inWork != null) {
			Date ascTime = (Date) inWork.getAttribute("unitEstimatedMoveTime");
			Date emt = getEstimatedMoveTime(inWork);
			return emt == null ? ascTime : emt;
		}
		return null;
	}

	/**
	 * Turns one work into a move whose gkey, name key and work instruction key are all the work
	 * id. Endpoints outside the ASC blocks are replaced by an associated transfer zone, and
	 * timing, transport and category data are taken from the work.
	 */
	protected BasicAscMove addMove(SimWork inWork) {
		BasicAscMove theMove = new BasicAscMove(inWork.getId(), inWork.getId());
		IAscUnit unit = addUnit(inWork.getUnit());
		theMove.setUnit(unit);

		WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");

		// Rehandle-queue work is always REHANDLE; the purpose is written back to the work because
		// calculateTransferType below reads it from that attribute.
		WaMovePurposeEnum movePurposeEnum = "Rehandle".equals(inWork.getQueue().getId()) ? WaMovePurposeEnum.REHANDLE : calculateMovePurpose(inWork);
		theMove.setMovePurpose(movePurposeEnum);
		inWork.setAttribute("workMovePurpose", movePurposeEnum);

		SimBin fromLocation = inWork.getFromLocation();
		if (isExternalBlock(fromLocation)) {
			TransferLocationEnum transferLocation = (TransferLocationEnum) inWork.getAttribute("workPreferredXferLocation");
			fromLocation = findRelevantAssociatedTZs(inWork, moveKind, transferLocation, movePurposeEnum);
		}
		IAscWaypoint startWaypoint = addWaypoint(fromLocation);
		// The start waypoint is built before this check, so a start that could not be mapped into
		// the blocks still registers a waypoint before the check runs.
		assertFalse("The start waypoint must be contained within the Asc Block.", isExternalBlock(fromLocation));
		theMove.setStartWaypoint(startWaypoint);

		ITransferType transferType = calculateTransferType(inWork);
		theMove.setTransferType(transferType);

		SimBin bin = inWork.getToLocation();
		// Only outbound moves whose destination is not already a transfer zone get a transfer zone
		// as their end; the unit's preferred transfer location guides the choice.
		if (!bin.isTZ() && (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurposeEnum))) {
			TransferLocationEnum unitPreferredTransferLocation = (TransferLocationEnum) inWork.getUnit().getAttribute("unitPreferredXferLocation");
			bin = findRelevantAssociatedTZs(inWork, moveKind, unitPreferredTransferLocation, movePurposeEnum);
		}

		IAscWaypoint endWaypoint = addWaypoint(bin);
		theMove.setEndWaypoint(endWaypoint);

		Date transportInterchangeTime = calculateInterchangeTime(inWork);
		theMove.setTransportInterchangeTime(transportInterchangeTime);

		SimAssignment transportAssignment = getTransportAssignment(inWork);
		// Transport data is recorded only for sync transfer types; sequence 0 means the AGV is on
		// this transport's current assignment and 1 means a later one.
		if (transportAssignment != null && theMove.getTransferType().isSync()) {
			theMove.setTransportId(transportAssignment.getChe().getId());
			theMove.setTransportSequence(transportAssignment.equals(transportAssignment.getChe().getCurrentAssignment()) ? 0 : 1);
		}

		// Every move built here is marked imminent, which the imminence test in
		// linkMovesAndWorkers relies on.
		theMove.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
		theMove.setBlockGkey(startWaypoint.getCoordinates().getBlockName());


		Date estimatedMoveTime = getEstimatedMoveTime(inWork);
		if (estimatedMoveTime != null) {
			theMove.setOptionalProperty("ESTIMATED_MOVE_TIME", estimatedMoveTime);
		}
		theMove.setWiGkey(inWork.getId());
		theMove.setOptionalProperty("WORK_INSTRUCTION_MOVE_KIND", moveKind);

		if (WiMoveKindEnum.VeslLoad.equals(moveKind) || WiMoveKindEnum.VeslDisch.equals(moveKind)) {
			theMove.setComponentId("AGV_MOVE_COMPONENT");
		}

		return theMove;
	}

	/**
	 * Returns the transport assignment of the unit's transport work, only when it is not REJECTED
	 * and its CHE is an AGV; otherwise null.
	 */
	@Nullable
	protected SimAssignment getTransportAssignment(SimWork inWork) {
		SimWork work = getTransportWork(inWork.getUnit());
		if (work != null) {
			SimAssignment transportAssignment = work.getTransportAssignment();
			if (transportAssignment != null
					&& !WaStatusEnum.REJECTED.equals(transportAssignment.getAttribute("assignmentStatus"))
					&& transportAssignment.getChe().isAgv()) {
				return transportAssignment;
			}
		}
		return null;
	}

	/**
	 * Recomputes the purpose from the locations, so a Rehandle-queue work gets the time of its
	 * computed purpose, not of REHANDLE. Intrastack moves get null; inbound and outbound moves use
	 * the AGV-based time and fall back to the work's own estimated move time, which can also be
	 * null.
	 */
	protected Date calculateInterchangeTime(SimWork inWork) {
		WaMovePurposeEnum movePurpose = calculateMovePurpose(inWork);
		boolean isInboundMove = WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose);
		boolean isOutboundMove = WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose);
		boolean isIntrastackMove = WaMovePurposeEnum.INTRASTACK.equals(movePurpose);
		// interchange times are only required for sync moves
		if (isIntrastackMove) {
			return null;
		}
		Date transferTime = null;
		if (isInboundMove) {
			transferTime = getInboundInterchangeTime(inWork);
		} else if (isOutboundMove) {
			transferTime = getOutboundInterchangeTime(inWork);
		}
		if (transferTime == null) {
			// scheduler requires a transport time for all "sync" moves.
			// reuse estimated move time for a valid value
			transferTime = getEstimatedMoveTime(inWork);
			LOGGER.debug("Setting default transfer time for work SimWork[id=" + inWork.getId() +
					" interchangeTime=" + transferTime + "]");
		}

		return transferTime;
	}

	/**
	 * Uses the next work's AGV time. Otherwise it uses one minute before the estimated move time
	 * of the next work, or of this work when there is no next. A missing estimated move time
	 * gives null.
	 */
	protected Date getOutboundInterchangeTime(SimWork inWork) {
		SimWork next = inWork.getNext();
		if (next != null) {
			// For outbound work, the AGV collecting the unit is the one on the next work, so its
			// collect steps are checked.
			Date agvTime = getTimeForStep(next, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
			if (agvTime != null) return agvTime;
		}
		if (next == null) {
			// without an associated "next" work, fall back to this work
			next = inWork;
		}
		Date estimatedMoveTime = getEstimatedMoveTime(next);
		return estimatedMoveTime == null ? null : DateUtils.addMinutes(estimatedMoveTime, -1);
	}

	/**
	 * Lets subclasses change where the transport work is found; this implementation asks the unit.
	 */
	protected SimWork getTransportWork(SimUnit inUnit) {
		return inUnit.getTransportWork();
	}

	/**
	 * Uses the previous work's AGV drop time when there is one, else one minute after the previous
	 * work's estimated move time; with no previous work, one minute after this work's estimate, so
	 * 10:00 gives 10:01. A missing estimate gives null.
	 */
	private Date getInboundInterchangeTime(SimWork inWork) {
		SimWork previous = inWork.getPrevious();
		if (previous == null) {
			// default the transport time to be immediately after the estimated move time
			return getEstimatedMoveTime(inWork) == null ? null : DateUtils.addMinutes(getEstimatedMoveTime(inWork), 1);
		}
		Date agvTime = getTimeForStep(previous, CheJobStepStateEnum.ATROWTODROPCNTR, CheJobStepStateEnum.TOROWTODROPCNTR);
		if (agvTime != null) return agvTime;
		// default the transport time to be immediately after the estimated move time
		return getEstimatedMoveTime(previous) == null ? null : DateUtils.addMinutes(getEstimatedMoveTime(previous), 1);
	}

	/**
	 * Only a non-rejected AGV assignment gives a time. When the AGV is at the at-step, the answer
	 * is the actual end of the completed to-step, else the current step's estimated start, else
	 * the snapshot time itself. At any other step it is the projected to-step's estimated end,
	 * else null. All step times are seconds since simulation start, so an end of 3600 after an
	 * 08:00 start gives 09:00.
	 */
	private Date getTimeForStep(SimWork inWork, CheJobStepStateEnum inAtStep, CheJobStepStateEnum inToStep) {
		SimAssignment agvAssignment = inWork.getTransportAssignment();
		if (agvAssignment != null) {
			if (!WaStatusEnum.REJECTED.equals(agvAssignment.getAttribute("assignmentStatus"))) {
				String currentStepId = agvAssignment.getCurrentStep() != null ? agvAssignment.getCurrentStep().getStepId() : null;
				if (inAtStep.getKey().equals(currentStepId)) {
					SimJobStep step = agvAssignment.getCompletedStep(inToStep.getKey());
					if (step!=null){
						return getSimulationRelativeTime(step.getActualEndTime().intValue());
					}
					Long startTime = agvAssignment.getCurrentStep().getEstimatedStartTime();
					if (startTime != null) {
						return getSimulationRelativeTime(startTime.intValue()); //start time as transfer time.
					}
					return getSnapshotRelativeTime(0);
				} else {
					SimJobStep step = agvAssignment.getProjectedStep(inToStep.getKey());
					if (step != null) {
						return getSimulationRelativeTime(step.getEstimatedEndTime().intValue());
					}
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * A transfer-zone origin wins over a transfer-zone destination, so a move between two transfer
	 * zones counts as inbound. Without transfer zones, the same block gives intrastack, leaving
	 * the stowage block gives outbound, and anything else counts as inbound.
	 */
	protected WaMovePurposeEnum calculateMovePurpose(SimWork inWork) {
		SimBin fromLocation = inWork.getFromLocation();
		SimBin toLocation = inWork.getToLocation();
		boolean isFromPosTZ = Boolean.TRUE.equals(fromLocation.getAttribute("isTz"));
		boolean isToPosTZ = Boolean.TRUE.equals(toLocation.getAttribute("isTz"));
		if (isFromPosTZ || isToPosTZ) {
			if (isFromPosTZ) {
				return WaMovePurposeEnum.TRANSFER_IN;
			} else {
				return WaMovePurposeEnum.TRANSFER_OUT;
			}
		}
		fromLocation = fromLocation.getBlock();
		toLocation = toLocation.getBlock();
		if (fromLocation.equals(toLocation)) {
			return WaMovePurposeEnum.INTRASTACK;
		} else if (fromLocation.equals(_stowageBlock)) {
			return WaMovePurposeEnum.TRANSFER_OUT;
		}
		// TODO mobile equipment
		return WaMovePurposeEnum.TRANSFER_IN;
	}

	/**
	 * Relies on workMovePurpose already being set by addMove or isDispatchable. For outbound moves
	 * the transfer zone is looked up from the origin side, because findRelevantAssociatedTZs reads
	 * the from-location for any purpose other than inbound.
	 */
	protected ITransferType calculateTransferType(SimWork inWork) {
		ITransferType transferType = null;

		SimBin fromLocation = inWork.getFromLocation();
		SimBin toLocation = inWork.getToLocation();
		WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");

		WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWork.getAttribute("workMovePurpose");
		if (isExternalBlock(fromLocation)) {
			TransferLocationEnum transferLocation = (TransferLocationEnum) inWork.getAttribute("workPreferredXferLocation");
			fromLocation = findRelevantAssociatedTZs(inWork, moveKind, transferLocation, movePurpose);
		}

		if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
			TransferLocationEnum unitPreferredTransferLocation = (TransferLocationEnum) inWork.getUnit().getAttribute("unitPreferredXferLocation");
			toLocation = findRelevantAssociatedTZs(inWork, moveKind, unitPreferredTransferLocation, movePurpose);
		}

		boolean isFromPosTZ = Boolean.TRUE.equals(fromLocation.getAttribute("isTz"));
		boolean isToPosTZ = Boolean.TRUE.equals(toLocation.getAttribute("isTz"));

		// No transfer zone at either end gives Void; no rack at either end gives SyncSoft; a rack
		// at the origin gives AsyncPutHard even when the destination also has one; a rack only at
		// the destination gives AsyncFetchSoft. The names must exist among the configured transfer
		// types.
		if (!isFromPosTZ && !isToPosTZ) {
			// intrastack moves are void
			transferType = _snapshot.getTransferTypes().findByNameKey("Void");
		} else {
			boolean fromHasRack = Boolean.TRUE.equals(fromLocation.getAttribute("locHasRack"));
			boolean toHasRack = Boolean.TRUE.equals(toLocation.getAttribute("locHasRack"));
			if (!fromHasRack && !toHasRack) {
				transferType = _snapshot.getTransferTypes().findByNameKey("SyncSoft");
			} else if (fromHasRack) {
				transferType = _snapshot.getTransferTypes().findByNameKey("AsyncPutHard");
			} else {
				transferType = _snapshot.getTransferTypes().findByNameKey("AsyncFetchSoft");
			}
		}
		assertNotNull("could not determine transfer type for work: " + inWork, transferType);
		return transferType;
	}

	/**
	 * Reuses the registered unit with the same id, so several moves of one unit share one unit
	 * object.
	 */
	protected IAscUnit addUnit(SimUnit inUnit) {
		// assume that all unit moves at this point are one-to-one relationships between moves and units.
		// each SimUnit instruction represents a "move" which gets added to the list of moves.
		BasicAscUnit theUnit = _registeredUnits.getByKey(inUnit.getId());
		if (theUnit == null) {
			theUnit = new BasicAscUnit(inUnit.getId(), inUnit.getId());
			_registeredUnits.add(theUnit);

			LOGGER.debug("added unit " + theUnit);
		}
		return theUnit;
	}

	/**
	 * Must follow readWorkers, since ranges go onto workers that are already registered. Each
	 * assigned location becomes one range: bays and columns from the location's attributes, tier
	 * span and transfer zone association from the layout block of the same name, which must have
	 * been added by readLayout.
	 */
	protected void readCheRanges() {
		for (SimChe che : _worldModel.getChes()) {
			if (Boolean.TRUE.equals(che.getAttribute("isAsc")) && (che.getAssignedLocations().contains(_stowageBlock))) {
				BasicAscWorker theWorker = _registeredWorkers.findByNameKey(che.getId());
				if (theWorker == null) {
					LOGGER.error("could not located worker " + che.getId());
					continue;
				}
				Collection<IAscBlockRange> ranges = new LinkedList<IAscBlockRange>();
				theWorker.setRanges(ranges);
				for (SimBin assignedLocation : che.getAssignedLocations()) {
					String blockName = assignedLocation.getId();

					Integer firstBayIndex = (Integer) assignedLocation.getAttribute("locBlockFirstBay");
					Integer lastBayIndex = (Integer) assignedLocation.getAttribute("locBlockLastBay");
					Integer firstCellIndex = (Integer) assignedLocation.getAttribute("locBlockFirstColumn");
					Integer lastCellIndex = (Integer) assignedLocation.getAttribute("locBlockLastColumn");
					IAscBlock theBlock = _layout.getBlock(blockName);
					assertNotNull("could not locate block: " + blockName, theBlock);

					BasicAscBlockRange myRange = new BasicAscBlockRange(
							blockName, firstBayIndex, lastBayIndex, firstCellIndex, lastCellIndex,
							theBlock.getFirstTierIndex(), theBlock.getLastTierIndex(), theBlock.getTzAssociation());
					ranges.add(myRange);
					LOGGER.debug("added che range " + myRange);
				}
			}
		}
	}


	protected void readWorkers() {
		for (SimChe che : _worldModel.getChes()) {
			if (Boolean.TRUE.equals(che.isAsc()) && (che.getAssignedLocations().contains(_stowageBlock))) {
				BasicAscWorker worker = addWorker(che);
				LOGGER.debug("created worker " + worker);
			}
		}
	}

	/**
	 * Stores the CHE id under SIM_CHE, places the worker at its CHE's current location, and
	 * derives job step state and status from the current assignment and status.
	 */
	protected BasicAscWorker addWorker(SimChe inChe) {
		BasicAscWorker myWorker  = new BasicAscWorker(inChe.getId(), inChe.getId());
		myWorker.setOptionalProperty("SIM_CHE", inChe.getId());

		myWorker.setLastKnownWaypoint(addWaypoint(inChe.getLocation()));

		Boolean workingOnFirstJob = inChe.getCurrentAssignment() != null;
		myWorker.setOptionalProperty(WORKING_ON_FIRST_ASSIGNED_JOB_PROPERTY, workingOnFirstJob);
		myWorker.setJobStepStateEnum(convertAssignmentStatus(inChe.getCurrentAssignment()));

		myWorker.setOptionalProperty("CHE_STATUS_PROPERTY_KEY", convertCheStatus(inChe.getCurrentStatus()));

		// Starts with an empty range list; readCheRanges replaces it for workers it finds.
		myWorker.setRanges(new LinkedList<IAscBlockRange>());

		// With the value fixed at false, the null check always passes and the property is always
		// set to false.
		Boolean suspendAutoDispatch = false; //TODO: find how to determine suspendAutoDispatch
		if (suspendAutoDispatch != null) {
			myWorker.setOptionalProperty("CHE_SUSPEND_AUTO_DISPATCH", suspendAutoDispatch);
		}

		_registeredWorkers.add(myWorker);
		return myWorker;
	}

	/**
	 * A missing row, column or tier index defaults to 1, so a bin carrying only a block name maps
	 * to slot 1.1.1 of that block.
	 */
	protected IAscWaypoint addWaypoint(SimBin inLocation) {

		String blockName = (String) inLocation.getAttribute("locBlockName");
		Integer rowIndex = (Integer) inLocation.getAttribute("locRowIndex");
		Integer columIndex = (Integer) inLocation.getAttribute("locColIndex");
		Integer tierIndex = (Integer) inLocation.getAttribute("locTierIndex");

		return addWaypoint(blockName, rowIndex == null ? 1 : rowIndex, columIndex == null ? 1 : columIndex, tierIndex == null ? 1 : tierIndex);
	}

	protected IAscWaypoint addWaypoint(String inBlockName, int inBayIndex, int inCellIndex, int inTierIndex) {
		// find the container slot in the block and get its coordinates
		IAscBlock block = _layout.getBlock(inBlockName);
		assertNotNull("could not locate block " + inBlockName, block);
		IAscBlockRange slot = block.getSlot(inBayIndex, inCellIndex, inTierIndex);
		IAscCoordinates c = _layout.getCoordinates(slot);
		return addWaypoint(c);
	}

	/**
	 * The gkey is the registry's next index, and every call adds a new waypoint even for
	 * coordinates already registered. The name is block.bay.cell.tier with * for an axis that
	 * spans several slots, for example B1.3.*.1.
	 */
	protected IAscWaypoint addWaypoint(IAscCoordinates inCoord) {
		Long gkey = Long.valueOf(_registeredWaypoints.nextIndex());
		String nameKey = inCoord.getBlockName() + "."
				+ (inCoord.spansMultipleBays() ? "*" : inCoord.getBayIndex()) + "."
				+ (inCoord.spansMultipleCells() ? "*" : inCoord.getCellIndex()) + "."
				+ (inCoord.spansMultipleTiers() ? "*" : inCoord.getTierIndex());
		IAscWaypoint myWaypoint = new BasicAscWaypoint(gkey, nameKey, inCoord);
		_registeredWaypoints.add(myWaypoint);
		return myWaypoint;
	}

	/**
	 * The stowage block goes in first with no association, so it sits at the origin before the
	 * transfer blocks that are placed relative to it. Each transfer block is recorded in
	 * _allBlocks and every child slot of it gets a waypoint up front.
	 */
	protected void readLayout() {
		List<IAscBlock> myBlocks = new ArrayList<IAscBlock>();

		myBlocks.add(addBlock(_stowageBlock, null));
		_allBlocks.add(_stowageBlock);

		Set<SimTransferZoneAssociation> tzas = _stowageBlock.getTransferZoneAssociations();
		for (SimTransferZoneAssociation tza : tzas)
		{
			SimBin transferBin = tza.getTransferBin();
			myBlocks.add(addBlock(transferBin, tza.getAssociationType()));
			_allBlocks.add(transferBin);
			for (SimBin tzSlot : transferBin.getChildren().values()) {
				addWaypoint(tzSlot);
			}
		}

		LOGGER.debug("created blocks " + StringUtils.join(myBlocks, ","));
	}

	/**
	 * Builds the three axes from the bin's first and last indices and the fixed slot sizes, then
	 * places the block by its association. The stowage block sits at the origin; ROWHIGH starts
	 * where the stowage bay axis ends, and ROWLOW ends where it begins, shifted left by its own
	 * bay length. COLHIGH and COLLOW do the same along the cell axis.
	 */
	protected IAscBlock addBlock(SimBin inBlock, SimTransferZoneAssociation.AssociationType inAssociation) {
		String blockName = inBlock.getId();
		Integer firstBayIndex = (Integer) inBlock.getAttribute("locBlockFirstBay");
		Integer lastBayIndex = (Integer) inBlock.getAttribute("locBlockLastBay");
		Integer firstCellIndex = (Integer) inBlock.getAttribute("locBlockFirstColumn");
		Integer lastCellIndex = (Integer) inBlock.getAttribute("locBlockLastColumn");
		Integer firstTierIndex = (Integer) inBlock.getAttribute("locBlockFirstTier");
		Integer lastTierIndex = (Integer) inBlock.getAttribute("locBlockLastTier");
		TZBlockAssociationEnum tzEnum = convertAssociationType(inAssociation);
        // The rack flag is always false, so ARE_ALL_TP_RACKS is always stored as false.
        Boolean areRacks = false;

		BasicAscBlockAxis rowAxis = new BasicAscBlockAxis(firstBayIndex, lastBayIndex, ROW_WIDTH_CM);
		BasicAscBlockAxis columnAxis = new BasicAscBlockAxis(firstCellIndex, lastCellIndex, COLUMN_WIDTH_CM);
		BasicAscBlockAxis tierAxis = new BasicAscBlockAxis(firstTierIndex, lastTierIndex, TIER_HEIGHT_CM);

		IAscBlock thisBlock = new BasicAscBlock(blockName, tzEnum, rowAxis, columnAxis, tierAxis);
		thisBlock.setOptionalProperty("ARE_ALL_TP_RACKS", areRacks);

		if (NONE.equals(tzEnum)) {
			_layout.addBlock(thisBlock, 0.0, 0.0);
		}
		if (ROWHIGH.equals(tzEnum)) {
			double shiftRight = _layout.getStowageBlock().getBayAxis().getTotalLength();
			_layout.addBlock(thisBlock, shiftRight, 0.0);
		}
		if (ROWLOW.equals(tzEnum)) {
			double shiftLeft = -thisBlock.getBayAxis().getTotalLength();
			_layout.addBlock(thisBlock, shiftLeft, 0.0);
		}
		if (COLHIGH.equals(tzEnum)) {
			double shiftUp = _layout.getStowageBlock().getCellAxis().getTotalLength();
			_layout.addBlock(thisBlock, 0.0, shiftUp);
		}
		if (COLLOW.equals(tzEnum)) {
			double shiftDown = -thisBlock.getCellAxis().getTotalLength();
			_layout.addBlock(thisBlock, 0.0, shiftDown);
		}

		return thisBlock;
	}

	/**
	 * Maps by enum constant name; null gives NONE and a name with no matching constant also gives
	 * NONE.
	 */
	private static TZBlockAssociationEnum convertAssociationType(SimTransferZoneAssociation.AssociationType inAssociation) {
		if (inAssociation == null) {
			return TZBlockAssociationEnum.NONE;
		}
		TZBlockAssociationEnum associationEnum = TZBlockAssociationEnum.getEnum(inAssociation.name());
		if (associationEnum != null) {
			return associationEnum;
		}
		// TODO mobile equipment???
		return TZBlockAssociationEnum.NONE;
	}

	/**
	 * Only WORKING stays WORKING and every other status becomes UNAVAIL; a null status throws a
	 * NullPointerException at the switch.
	 */
	private static CheStatusEnum convertCheStatus(SimChe.Status inStatus) {
		switch (inStatus) {
			case WORKING:
				return CheStatusEnum.WORKING;
			default:
				return CheStatusEnum.UNAVAIL;
		}
	}

	/**
	 * Only distinguishes having a current assignment (EMPTYTOROW) from having none (IDLE).
	 */
	private static CheJobStepStateEnum convertAssignmentStatus(SimAssignment inAssignment) {
		// TODO - need to provide an accurate mapping of state based on assignment status
		if (inAssignment == null) {
			return CheJobStepStateEnum.IDLE;
		} else {
			return CheJobStepStateEnum.EMPTYTOROW;
		}
	}

	@Override
	protected Date getSnapshotRelativeTime(int inRelativeTimeSeconds) {
		return getRelativeTime(_snapshotTime, inRelativeTimeSeconds);
	}

	@Override
	protected Date getSimulationRelativeTime(int inRelativeTimeSeconds) {
		return getRelativeTime(_startTime, inRelativeTimeSeconds);
	}

	/**
	 * Adds whole seconds, which may be negative, using a Calendar in the default time zone.
	 */
	protected static Date getRelativeTime(Date inDate, int inRelativeTimeSeconds) {
		Calendar myCal = Calendar.getInstance();
		myCal.setTime(inDate);
		myCal.add(Calendar.SECOND, inRelativeTimeSeconds);
		return myCal.getTime();
	}

	/**
	 * Picks the transfer zone for a move's outside end, which is the destination for inbound moves
	 * and the origin otherwise; a bin that already is a transfer zone is returned as it is.
	 * Otherwise only associations that allow the move kind are considered, and the bin itself is
	 * returned when none qualify.
	 */
	protected SimBin findRelevantAssociatedTZs(SimWork inWork, WiMoveKindEnum inMoveKind, TransferLocationEnum inTZType,
	                                           WaMovePurposeEnum inMovePurpose) {
		SimBin bin = inWork.getFromLocation();
		if (WaMovePurposeEnum.TRANSFER_IN.equals(inMovePurpose)) {
			bin = inWork.getToLocation();
		}
		if (Boolean.TRUE.equals(bin.getAttribute("isTz"))) {
			return bin;
		}
		SimBin blockBin = bin.getBlock();

		List<SimBin> cheRange = null;
		if (inWork.getAttribute("unitAssignedCrane") != null) {
			SimChe asc = _worldModel.getChe((String) inWork.getAttribute("unitAssignedCrane"));
			cheRange = asc.getAssignedLocations();
		}


		Set<SimTransferZoneAssociation> tzaList = blockBin.getTransferZoneAssociations();
		List<SimBin> tzs = new ArrayList<SimBin>();
		for (SimTransferZoneAssociation tza : tzaList) {
			if (isTZARelevant(tza, inMoveKind)) {
				// A preferred zone goes to the front only once the list is not empty, and later
				// preferred zones push earlier ones back, so the last preferred zone seen wins.
				// With A allowed, B and C preferred, the list becomes [C, B, A] and C is chosen;
				// with no preferred type, every zone counts as preferred, so again the last one
				// seen wins.
				if ((isTZARelevant(tza, inTZType)) && !tzs.isEmpty()) {
					tzs.add(0, tza.getTransferBin());
				} else {
					tzs.add(tza.getTransferBin());
				}
			}
		}
		if (!tzs.isEmpty()) {
			return tzs.get(0);
		}
		return bin; //TODO: Not sure what to default. Virtual doesn't exists, it's an empty list.
	}

	/**
	 * A null or NONE preferred type matches every association; otherwise names must match.
	 */
	private static boolean isTZARelevant(SimTransferZoneAssociation inTza, TransferLocationEnum inTZType) {
		if (inTZType == null || inTZType.equals(TransferLocationEnum.NONE)) {
			return true;
		}
		return inTZType.equals(TransferLocationEnum.getEnum(inTza.getAssociationType().name()));
	}

	/**
	 * Expects every association to carry a tzaMoveKindsAllowed list; a missing list throws a
	 * NullPointerException.
	 */
	private static boolean isTZARelevant(SimTransferZoneAssociation inTza, WiMoveKindEnum inMoveKind) {
		List<WiMoveKindEnum> moveKindsAllowed = (List<WiMoveKindEnum>) inTza.getAttribute("tzaMoveKindsAllowed");
		return moveKindsAllowed.contains(inMoveKind);
	}

	/**
	 * Sorts works into decking candidates, which sit at an ASC location and exclude Yard-queue
	 * yard moves from other blocks, and rehandle candidates, whose origin is an ASC location. The
	 * intra-block decker gets both lists; only the rehandle decker's result is returned, and each
	 * agent is fetched only when its list has entries.
	 */
	protected List<SimWork> invokeOtherDecker(Collection<SimWork> inSimWorks) {
		List<SimWork> intraBlockDeckingCandidate = new ArrayList<SimWork>();
		List<SimWork> rehandleCandidate = new ArrayList<>();
		List<SimWork> rehandleWorks = new ArrayList<>();
		for (SimWork work : inSimWorks) {
			if (work.getLocation().isAsc()) {

				if(WiMoveKindEnum.YardMove.equals(work.getAttribute("workMoveKind")) &&
						"Yard".equals(work.getQueue().getId())) {
					if (work.getFromLocation().getBlock().equals(_stowageBlock)) {
						intraBlockDeckingCandidate.add(work);
					}
				}else {
					intraBlockDeckingCandidate.add(work);
				}
			}

			if (work.getFromLocation().isAsc()) {
				rehandleCandidate.add(work);
			}
		}
		if (!intraBlockDeckingCandidate.isEmpty()) {
			IntraBlockDeckerServiceAgent agent = (IntraBlockDeckerServiceAgent) _controller.getAgent("INTRABLOCK_DECKER_SERVICE");
			agent.findValidBinForInBoundMove(intraBlockDeckingCandidate, rehandleCandidate);
		}

		if (!rehandleCandidate.isEmpty()) {
			RehandleDeckerServiceAgent agent = (RehandleDeckerServiceAgent) _controller.getAgent("REHANDLE_DECKER_SERVICE");
			rehandleWorks = agent.findRehandles(_stowageBlock, rehandleCandidate);
		}

		return rehandleWorks;
	}

	/**
	 * Holds the stowage block and its transfer bins in the order readLayout found them;
	 * isExternalBlock and filterWork test membership against it.
	 */
	protected List<SimBin> _allBlocks = new ArrayList<SimBin>();
	protected final SimAscSchedulerConfiguration _modelConfig;
	protected final BasicAscProblemSnapshot _snapshot;
	protected final IndexSet<IAscWaypoint> _registeredWaypoints = new IndexSet<IAscWaypoint>(1);
	/**
	 * Moves are looked up by work id through getByKey in linkMovesAndWorkers, which matches the
	 * gkey that addMove assigns.
	 */
	protected final IndexSet<BasicAscMove> _registeredMoves = new IndexSet<BasicAscMove>(1);
	protected final IndexSet<BasicAscWorker> _registeredWorkers = new IndexSet<BasicAscWorker>(1);
	protected final IndexSet<BasicAscUnit> _registeredUnits = new IndexSet<BasicAscUnit>(1);
	protected final IndexSet<IAscMoveStep> _registeredMoveSteps = new IndexSet<IAscMoveStep>(1);
	protected final CoordinateAscLayout _layout = new CoordinateAscLayout();
	private static final String WORKING_ON_FIRST_ASSIGNED_JOB_PROPERTY = "WORKING_ON_FIRST_ASSIGNED_JOB";
	private static final String SIM_CHE = "SIM_CHE";
	private static final Logger LOGGER = Logger.getLogger(AscSchedulerSimModelReader.class);

}
