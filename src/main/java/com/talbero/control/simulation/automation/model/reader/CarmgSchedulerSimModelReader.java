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
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimCarmgSchedulerConfiguration;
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

/**
 * A schedule model reader for 'Carmg' type ASCs (routinely called 'RMGs').
 */
public class CarmgSchedulerSimModelReader extends AbstractSchedulerSimModelReader implements IAscSchedulerSimModelReader {

	/**
	 * Constructor for {@link CarmgSchedulerSimModelReader}.
	 *
	 * @param inController the sim controller
	 */
	public CarmgSchedulerSimModelReader(ISimulationController inController,
	                                    SimBin inStowageBlock) {
		super(inController);

		_stowageBlock = inStowageBlock;

		// This reads _worldModel, which is only available after the super constructor has run.
		_modelConfig = getConfigFromModel();

		_snapshot = new BasicAscProblemSnapshot();
		_snapshot.setSnapshotTime(_snapshotTime);
		// The registered sets are handed over while still empty. readModel fills them afterwards
		// and never passes them to the snapshot again.
		_snapshot.setMoves(_registeredMoves);
		_snapshot.setWorkers(_registeredWorkers);
		_snapshot.setWaypoints(_registeredWaypoints);
		_snapshot.setMoveSteps(_registeredMoveSteps);
		_snapshot.setUnits(_registeredUnits);

		_snapshot.setTimeBuckets(new IndexSet<>(1));
		_snapshot.setLayout(_layout);
	}

	/**
	 * Get the ASC model parameters from the world model.
	 *
	 * @return asc model config
	 */
	private SimCarmgSchedulerConfiguration getConfigFromModel() {
		Map<String, Serializable> configs = (Map) _worldModel.get("CONFIG");
		return (SimCarmgSchedulerConfiguration) configs.get("CARMG_CFG");
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return an instance of {@link IAscModel}
	 */
	@Override
	public IAscModel readModel() {
		// These come from the configuration before the moves are read, because
		// calculateTransferType looks transfer types up by name in the snapshot.
		_snapshot.setTransferTypes(_modelConfig.getTransferTypes());
		_snapshot.setOperationTypes(_modelConfig.getOperationTypes());
		_snapshot.setMoveWorkflows(_modelConfig.getWorkflows());

		// The order of these calls matters. The layout must exist before any waypoint is added or
		// any block is tested. Workers must exist before their ranges are read, and moves before
		// workflows. Workflows are needed before move steps, move steps before workers are linked,
		// and linked current moves before ongoing jobs are set up.
		readLayout();
		readWorkers();
		readCheRanges();
		setWorkerHomeWaypoint();
		readMoves();
		readHousekeeping();

		assignWorkflows();
		assignCategories();
		initializeMoveSteps();
		setWorkerKinematicConstants();
		linkMovesAndWorkers();
		linkMovesAndUnits();
		setupOngoingJobs();

		return _snapshot;
	}

	private void initializeMoveSteps() {
		for (BasicAscMove move : _registeredMoves) {
			List<IAscMoveStep> moveStepsInThisMove = new LinkedList<IAscMoveStep>();

			// One step is created per workflow operation, in workflow order. assignWorkflows must
			// already have run. The step name, such as "move 42 operation" followed by the
			// operation key, serves as both gkey and name.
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


	private void setupOngoingJobs() {
		for (BasicAscWorker worker : _registeredWorkers) {
			if (worker.isBusy()) {
				Date workerStartTime = worker.getCurrentMove().getEndTime();
				if (workerStartTime == null) {
					workerStartTime = getSnapshotRelativeTime(DEFAULT_WORKER_START);
					LOGGER.warn("estimated worker start time was null, using default instead: " + workerStartTime);
				}
				// A busy worker must not start before the snapshot. A missing or past end time
				// becomes the snapshot plus DEFAULT_WORKER_START seconds, so 12:00:00 becomes
				// 12:00:10.
				if (workerStartTime.compareTo(_snapshotTime) < 0) {
					workerStartTime = getSnapshotRelativeTime(DEFAULT_WORKER_START);
					LOGGER.warn("estimated worker start time comes before snapshot time, using default instead: "
							+ workerStartTime);
				}
				worker.setStartTime(workerStartTime);
				IAscMove move = worker.getCurrentMove();
				List<IAscMoveStep> moveSteps = move.getMoveSteps();

				for (IAscMoveStep moveStep : moveSteps) {
					moveStep.setStartTime(workerStartTime);
					moveStep.setEndTime(workerStartTime); // initialize move steps with a start and end time, fill in known info later
				}
				// Every step was first collapsed onto the worker start, and then the first step is
				// stretched back to the snapshot. With a snapshot of 12:00 and a move ending at
				// 12:03, the first step spans 12:00 to 12:03 and the rest sit at 12:03. The move
				// needs at least one step.
				IAscMoveStep firstMoveStep = moveSteps.get(0);
				firstMoveStep.setStartTime(_snapshotTime);
			} else {
				worker.setStartTime(_snapshotTime);
			}
		}
	}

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
	 * Assign each move to the first move category where {@link MoveCategoryPredicate#apply} returns true.
	 */
	protected void assignCategories() {
		IndexSet<IAscMoveCategory> categories = new IndexSet<IAscMoveCategory>(1);
		_snapshot.setMoveCategories(categories);

		List<MoveCategoryPredicate> categoryDefinitions = _modelConfig.getMoveCategoryDefinitions();
		// Definition order is kept, so a move takes the first matching category. A move that
		// matches none keeps no category.
		Map<IAscMoveCategory, MoveCategoryPredicate> categoryPredicates
				= new LinkedHashMap<IAscMoveCategory, MoveCategoryPredicate>();
		for (MoveCategoryPredicate moveCategory : categoryDefinitions) {
			String moveCategoryName = moveCategory.getName();
			CheInstructionTypeEnum instructionType = moveCategory.getInstructionType();
			// Definitions without a name or an instruction type are skipped entirely.
			if (moveCategoryName == null || moveCategoryName.isEmpty()) {
				LOGGER.warn("A move category was defined without a name. Excluding it.");
				continue;
			}
			if (instructionType == null) {
				LOGGER.warn("The move category " + moveCategoryName
						+ " was defined with no instruction type. Excluding it.");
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
	 * For each worker, assign its current move (if it has one). Then collect the list of eligible moves for that
	 * worker into its list of assigned moves.
	 */
	private void linkMovesAndWorkers() {
		for (BasicAscWorker worker : _registeredWorkers) {
			SimChe simChe = _worldModel.getChe((String) worker.getOptionalProperty(SIM_CHE));
			int seq = 0; // Sequence number in Asc worker
			// Times in this loop are whole seconds since the simulation start. For example, a
			// start of 08:00:00 and a snapshot of 08:10:00 give 600. Each later move is pushed to
			// start no earlier than this value.
			int nextStartTime = (int) ((_snapshotTime.getTime() - _startTime.getTime()) / 1000l);
			SimAssignment currentAssignment = simChe.getCurrentAssignment();

			// identify and assign current move for this RMG
			if (currentAssignment != null) {
				SimWork work = currentAssignment.getAssignedWork().get(0);
				BasicAscMove currentMove = _registeredMoves.getByKey(work.getId());
				assertNotNull("Could not find current move for ASC " + worker, work.getId());
				// When the current work has no move in the snapshot, the worker is treated as idle
				// at its last known position.
				if (currentMove == null) {
					LOGGER.error("move " + work.getId() + " cannot be found in snapshot");
					worker.setStartWaypoint(worker.getLastKnownWaypoint());
					worker.setJobStepStateEnum(CheJobStepStateEnum.IDLE);
				} else {
					// seq is pre-incremented, so the current move always gets sequence 1 and later
					// moves follow from 2.
					currentMove.getMutator().setAssignedWorker(worker, ++seq);
					// The running time only moves forward. An assignment that ended before the
					// snapshot leaves it at the snapshot offset.
					nextStartTime = Math.max(nextStartTime, currentAssignment.getEndTime().intValue());
					List<IAscMoveStep> currentMoveSteps = currentMove.getMoveSteps();
					IAscMoveStep lastMoveStep = currentMoveSteps.get(currentMoveSteps.size() - 1);
					lastMoveStep.setEndTime(getSimulationRelativeTime(nextStartTime));
					worker.setCurrentMove(currentMove);
					worker.addNextAssignedMove(currentMove);
					// A busy worker starts planning from where its current move ends, not from
					// where it stands now.
					worker.setStartWaypoint(currentMove.getEndWaypoint());
				}
			} else {
				worker.setStartWaypoint(worker.getLastKnownWaypoint());
			}

			List<SimAssignment> missingAssignments = new ArrayList<SimAssignment>();
			for (IAscMove move : _registeredMoves) {
				if (move.isImminent()) {

					// If move is already assigned don't add it
					if (!move.isAssigned()) {
						SimUnit simUnit = _worldModel.getUnit(move.getUnit().getUnitId());
						SimWork simWork = simUnit.getPlan(move.getNameKey());
						if (simWork != null) {
							// Skip if the work is already pending for this CARMG
							if (simWork.getCheAssignment() == null
									|| !simWork.getCheAssignment().getChe().isCarmg()
									|| !simChe.getPendingAssignments().contains(simWork.getCheAssignment())) {

								// This may rewrite unitAssignedCrane before the comparison below,
								// so work can move to the worker that serves its transfer zone. It
								// runs once per worker and per matching move.
								ensureCheCanDoWork(simWork, move);
								simWork.setAttribute("workHorizon", ControlAscTimeHorizonEnum.IMMINENT);

								String workId = (String) simWork.getAttribute("unitAssignedCrane");
								if (worker.getNameKey().equals(workId)) {
									Date start = (Date) simWork.getAttribute("workEstimatedMoveTime");
									SimAssignment assignment = new SimAssignment(simChe, Arrays.<SimInstruction>asList(simWork));
									// The work's estimated move time becomes a start offset in
									// seconds since the simulation start. It must be set, and
									// start and end are equal.
									assignment.setStartTime((start.getTime() - _startTime.getTime()) / 1000);
									assignment.setEndTime(assignment.getStartTime());
									missingAssignments.add(assignment);
									LOGGER.debug(assignment + " is missing");
								}
							}
						}
					}
				}
			}


			// sort the assignments by start time - if the start times are equal, sort by the estimated move time of
			// the work instruction
			Collections.sort(missingAssignments, new Comparator<SimAssignment>() {
				@Override
				public int compare(SimAssignment inMove1, SimAssignment inMove2) {
					if (inMove1.getStartTime().equals(inMove2.getStartTime())) {
						SimWork work1 = inMove1.getAssignedWork().get(0);
						SimWork work2 = inMove2.getAssignedWork().get(0);
						Date date1 = (Date) work1.getAttribute("workEstimatedMoveTime");
						Date date2 = (Date) work2.getAttribute("workEstimatedMoveTime");
						return date1.before(date2) ? -1 : 1;
					}

					return inMove1.getStartTime() < inMove2.getStartTime() ? -1 : 1;
				}
			});

			// Pending assignments are appended after the sorted missing ones and keep their own
			// order. The seq numbers given below follow this list order.
			missingAssignments.addAll(simChe.getPendingAssignments());

			for (SimAssignment assignment : missingAssignments) {
				SimWork work = assignment.getAssignedWork().get(0);

				// Only imminent work whose che assignment is this assignment is attached to the worker
				if (ControlAscTimeHorizonEnum.IMMINENT.equals(work.getAttribute("workHorizon"))
						&& assignment.equals(work.getCheAssignment())) {
					IAscMove move = _registeredMoves.getByKey(work.getId());
					if (move == null) continue;

					boolean found = false;
					// The work must still be one of its unit's plans, compared by identity, before
					// it is given to the worker.
					for (SimWork ascWork : work.getUnit().getPlans()) {
						if (work == ascWork) {
							found = true;
							break;
						}
					}

					if (found) {
						Date start = getSimulationRelativeTime(assignment.getStartTime().intValue());

						// An assignment that starts before the running time is clamped to it, and
						// the running time stays where it is. For example, with a running time of
						// 600 and a start of 540, the move starts at 600. Otherwise the running
						// time jumps to the assignment's end, so a start of 700 and an end of 760
						// leave it at 760.
						if (assignment.getStartTime() < nextStartTime) {
							start = getSimulationRelativeTime(nextStartTime);
						} else {
							nextStartTime = assignment.getEndTime().intValue();
						}

						for (IAscMoveStep moveStep : move.getMoveSteps()) {
							moveStep.setStartTime(start);
							moveStep.setEndTime(start); // initialize move steps with a start and end time, fill in known info later
						}

						move.getMutator().setAssignedWorker(worker, ++seq);
						worker.addNextAssignedMove(move);
					}
				}
			}
		}
	}

	protected boolean isExternalBlock(SimBin inLocation) {
		return !_allBlocks.contains(inLocation.getBlock());
	}

	/**
	 * Makes sure the crane assigned to the work serves the transfer zone of the move. Otherwise the first CARMG
	 * serving that transfer zone is assigned to the work.
	 *
	 * @param inWork the work instruction
	 * @param inMove the move representing the work
	 */
	private void ensureCheCanDoWork(SimWork inWork, IAscMove inMove) {
		// The transfer zone is the start of a TRANSFER_IN move and the end of any other move.
		// Moves whose waypoint is not a TZ keep their crane.
		String tz = WaMovePurposeEnum.TRANSFER_IN.equals(inMove.getMovePurpose())
				? inMove.getStartWaypoint().getNameKey()
				: inMove.getEndWaypoint().getNameKey();

		SimBin tzBlock = _worldModel.getBlock(tz).getBlock();
		if (!tzBlock.isTZ()) return;

		// First check the crane assigned to the work instruction
		String carmg = (String) inWork.getAttribute("unitAssignedCrane");
		if (carmg != null) {
			SimChe simCarmg = _worldModel.getChe(carmg);
			if (simCarmg != null && simCarmg.getAssignedLocations().contains(tzBlock)) {
				return;
			}
		}

		// Otherwise assign the first CARMG serving the transfer zone
		for (SimChe che : _worldModel.getChes()) {
			if (!che.isCarmg()) {
				continue;
			}
			if (che.getAssignedLocations().contains(tzBlock)) {
				inWork.setAttribute("unitAssignedCrane", che.getId());
				LOGGER.debug("Unit Crane is set to " + che.getId());
				return;
			}
		}
	}

	/**
	 * Sets the home waypoint of each worker. A single worker is homed on the row-high side if its range is
	 * associated with it, otherwise on the row-low side. With two workers, one is homed on the row-high side and
	 * the other on the row-low side.
	 */
	private void setWorkerHomeWaypoint() {
		int nWorkers = _registeredWorkers.size();
		// A single worker with a column association is homed row-low, and with a row association
		// on that side. A range with no association is homed row-low. Ranges are tried in the
		// order COLHIGH, COLLOW, ROWHIGH, ROWLOW, NONE.
		if (nWorkers == 1) {
			IAscWorker myWorker = _registeredWorkers.iterator().next();

			IAscBlockRange r = findFirstMatchingCheRange(myWorker
					, TZBlockAssociationEnum.COLHIGH, TZBlockAssociationEnum.COLLOW, TZBlockAssociationEnum.ROWHIGH, TZBlockAssociationEnum.ROWLOW, TZBlockAssociationEnum.NONE);
			TZBlockAssociationEnum tzEnum = r.getTzAssociation();
			IAscWaypoint homeWaypoint;
			if (TZBlockAssociationEnum.COLHIGH.equals(tzEnum) || TZBlockAssociationEnum.COLLOW.equals(tzEnum)) {
				homeWaypoint = createHomeWaypoint(r, TZBlockAssociationEnum.ROWLOW);

			} else if (TZBlockAssociationEnum.ROWHIGH.equals(tzEnum) || TZBlockAssociationEnum.ROWLOW.equals(tzEnum)) {
				homeWaypoint = createHomeWaypoint(r, tzEnum);

			} else {
				// no row association, default to the row-low side
				homeWaypoint = createHomeWaypoint(r, TZBlockAssociationEnum.ROWLOW);
			}
			myWorker.getMutator().setHomeWaypoint(homeWaypoint);

		} else if (nWorkers == 2) {
			IAscWorker lowWorker = null;
			IAscWorker highWorker = null;
			for (IAscWorker worker : _registeredWorkers) {
				IAscWorker otherWorker = getOtherWorker(worker);
				// A worker is high or low only when it has a ROWHIGH or ROWLOW range that the
				// other worker lacks.
				if (findFirstMatchingCheRange(worker, TZBlockAssociationEnum.ROWHIGH) != null
						&& findFirstMatchingCheRange(otherWorker, TZBlockAssociationEnum.ROWHIGH) == null) {
					highWorker = worker;
				} else if (findFirstMatchingCheRange(worker, TZBlockAssociationEnum.ROWLOW) != null
						&& findFirstMatchingCheRange(otherWorker, TZBlockAssociationEnum.ROWLOW) == null) {
					lowWorker = worker;
				}
			}
			if (lowWorker != null && highWorker == null) {
				highWorker = getOtherWorker(lowWorker);
			}
			if (highWorker != null && lowWorker == null) {
				lowWorker = getOtherWorker(highWorker);
			}

			// Reaching this branch means neither side was decided. The worker with the lower bay
			// coordinate becomes the low worker.
			if (lowWorker == highWorker) {
				assertNull("high worker and low worker are the same object", lowWorker);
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
			IAscBlockRange range = findFirstMatchingCheRange(highWorker, TZBlockAssociationEnum.ROWHIGH,
					TZBlockAssociationEnum.COLHIGH, TZBlockAssociationEnum.COLLOW, TZBlockAssociationEnum.NONE, TZBlockAssociationEnum.ROWLOW);
			highWorker.getMutator().setHomeWaypoint(createHomeWaypoint(range, TZBlockAssociationEnum.ROWHIGH));

			IAscBlockRange range2 = findFirstMatchingCheRange(lowWorker, TZBlockAssociationEnum.ROWLOW,
					TZBlockAssociationEnum.COLHIGH, TZBlockAssociationEnum.COLLOW, TZBlockAssociationEnum.NONE, TZBlockAssociationEnum.ROWHIGH);
			lowWorker.getMutator().setHomeWaypoint(createHomeWaypoint(range2, TZBlockAssociationEnum.ROWLOW));

		}

		// With more than two workers no home is set above, so this check reports every worker.
		for (IAscWorker worker : _registeredWorkers) {
			assertNotNull("failed to assign home waypoint for worker: " + worker.getNameKey(),
					worker.getHomeWaypoint());
			LOGGER.info("home waypoint for worker " + worker.getNameKey() + ": " + worker.getHomeWaypoint());
		}
	}

	/**
	 * Priority follows the order of inValues, not the order of the ranges. Returns null when
	 * nothing matches.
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
	 * Returns the first worker that is not inWorker by identity, or null when inWorker is the only
	 * one.
	 */
	private IAscWorker getOtherWorker(IAscWorker inWorker) {
		for (IAscWorker w : _registeredWorkers) {
			if (w != inWorker) {
				return w;
			}
		}
		return null;
	}

	private IAscWaypoint createHomeWaypoint(IAscBlockRange inRange, TZBlockAssociationEnum inTzEnum) {
		// Row-low side uses the first bay of the range, otherwise the last bay
		int bayIndex = TZBlockAssociationEnum.ROWLOW.equals(inTzEnum)
				? inRange.getFirstBayIndex() : inRange.getLastBayIndex();
		return addWaypoint(inRange.getBlockName(), bayIndex, inRange.getFirstCellIndex(), inRange.getFirstTierIndex());

	}

	/**
	 * No housekeeping moves are read for the Carmg model.
	 */
	protected void readHousekeeping() {

	}

	/**
	 * Read all active moves and add to {@link #_registeredMoves}.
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
	 * Checks whether the specified {@link SimWork} belongs to a twin operation.
	 *
	 * @param inMove the {@link BasicAscMove} containing the {@link SimWork} to check for twin operation
	 * @param inWork the {@link SimWork} to check for twin operation
	 */
	private void populateTwinMoveAttributes(BasicAscMove inMove, SimWork inWork) {

		// Identify the Work in a chain of works where companion exists
		SimWork twinnedWorkInChain = null;
		// The twin is looked for on the work itself, then on its next work, then on its previous
		// work.
		if (inWork != null) {
			if (inWork.getTwinCompanion() != null) {
				//Belongs to a twin operation
				twinnedWorkInChain = inWork;
			} else if (inWork.getNext() != null && inWork.getNext().getTwinCompanion() != null) {
				twinnedWorkInChain = inWork.getNext();
			} else if (inWork.getPrevious() != null && inWork.getPrevious().getTwinCompanion() != null) {
				twinnedWorkInChain = inWork.getPrevious();
			}
		}

		// If companion exists
		if (twinnedWorkInChain != null) {
			// A leading twin is keyed to its own unit with sequence 1. Otherwise the move takes
			// the companion's unit id with sequence 2.
			if (Boolean.TRUE.equals(twinnedWorkInChain.isLeadingTwin())) {
				inMove.getMutator().setTransportId(inWork.getUnit().getId());
				inMove.getMutator().setTransportSequence(1);
			} else {
				SimWork twinWork = twinnedWorkInChain.getTwinCompanion();
				inMove.getMutator().setTransportId(twinWork.getUnit().getId());
				inMove.getMutator().setTransportSequence(2);
			}
		}
	}

	/**
	 * @return Filtered list of active work in asc blocks category
	 */
	protected Collection<SimWork> findActiveWork() {
		// - first step: collect the occupants of the stowage block and the current work of its CARMGs
		// - second step: remove all work items that don't fall within our defined criteria
		// - third step: sort the remaining work items and limit them to the first 15

		// note that we use a Set here, as sometimes there can be duplicates
		Set<SimWork> workSet = new HashSet<SimWork>();
		Collection<SimPositionable> positionables = _stowageBlock.getOccupants();
		for (SimChe che : _worldModel.getChes()) {
			if (che.isCarmg() && che.getAssignedLocations().contains(_stowageBlock)) {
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

				// Work no longer attached to its unit: detach it and release its assignment
				if (!work.getUnit().getPlans().contains(work)) {
					work.getLocation().removeOccupant(pos);
					LOGGER.warn(work.getId() + " is not attached to unit " + work.getUnit().getId());

					SimAssignment cheAssignment = work.getCheAssignment();
					if (cheAssignment != null) {
						// We had an assignment, so get the Che to release it
						SimChe asc = cheAssignment.getChe();
						if (cheAssignment.equals(asc.getCurrentAssignment())) {
							asc.setCurrentAssignment(null);
						} else {
							asc.getPendingAssignments().remove(cheAssignment);
						}
					}
					continue;
				}
			}
			if (pos instanceof SimUnit) {
				SimUnit unit = (SimUnit) pos;
				// A unit contributes only its first plan.
				if (!unit.getPlans().isEmpty()) {
					work = unit.getPlans().get(0);
				}
			}

			if (work == null) {
				continue;
			}

			// remove rehandles and assignment if unit was not retrieved yet
			if ("Rehandle".equals(work.getQueue().getId()) &&
					WiMoveStageEnum.PLANNED.equals(work.getAttribute("workMoveStage"))) {
				boolean removed = work.getUnit().getPlans().remove(work);
				if (removed) {
					work.getLocation().removeOccupant(work);
					LOGGER.debug("Rehandle removed " + work);
				}
				SimAssignment cheAssignment = work.getCheAssignment();
				if (cheAssignment != null && cheAssignment.getChe().isCarmg()) {
					// We had an assignment, so get the Rmg to release it
					removed = cheAssignment.getChe().getPendingAssignments()
							.remove(cheAssignment);
					if (removed) {
						LOGGER.debug("Assignment removed " + cheAssignment);
					}
				}
			} else {
				if (!filterWork(work)) {
					workSet.add(work);
				}
			}
		}

		// Rehandles found by the decker are added without going through filterWork.
		List<SimWork> rehandleWorks = invokeOtherDecker(workSet);
		workSet.addAll(rehandleWorks);

		List<SimWork> workList = new ArrayList<SimWork>(workSet);

		Collections.sort(workList, getWorkListComparator());

		// Limit the list of work to the first 15 items
		return workList.subList(0, Math.min(workList.size(), 15));
	}

	/**
	 * Should override this method if you need to define the sort order differently.
	 *
	 * @return the comparator used to sort the work list
	 */
	protected Comparator<SimWork> getWorkListComparator() {
		return new Comparator<SimWork>() {
			@Override
			public int compare(SimWork inWork1, SimWork inWork2) {
				// Any stage other than PLANNED counts as dispatched, including a missing stage.
				boolean isDispatched1 = !WiMoveStageEnum.PLANNED.equals(inWork1.getAttribute("workMoveStage"));
				boolean isDispatched2 = !WiMoveStageEnum.PLANNED.equals(inWork2.getAttribute("workMoveStage"));

				// Dispatched work needs to be always on top of the list.
				if (isDispatched1 && !isDispatched2) {
					return -1;
				}

				if (!isDispatched1 && isDispatched2) {
					return 1;
				}

				// Then work marked as Imminent, then 'Rehandle'; HouseKeeping moves go last
				if (ControlAscTimeHorizonEnum.IMMINENT.equals(inWork1.getAttribute("workHorizon")) && !ControlAscTimeHorizonEnum.IMMINENT.equals(inWork2.getAttribute("workHorizon"))) {
					return -1;
				}
				if (!ControlAscTimeHorizonEnum.IMMINENT.equals(inWork1.getAttribute("workHorizon")) && ControlAscTimeHorizonEnum.IMMINENT.equals(inWork2.getAttribute("workHorizon"))) {
					return 1;
				}
				if ("Rehandle".equals(inWork1.getQueue().getId()) && !"Rehandle".equals(inWork2.getQueue().getId())) {
					return -1;
				}
				if ("Rehandle".equals(inWork2.getQueue().getId()) && !"Rehandle".equals(inWork1.getQueue().getId())) {
					return 1;
				}
				if ("HouseKeeping".equals(inWork1.getQueue().getId()) && !"HouseKeeping".equals(inWork2.getQueue().getId())) {
					return 1;
				}
				if ("HouseKeeping".equals(inWork2.getQueue().getId()) && !"HouseKeeping".equals(inWork1.getQueue().getId())) {
					return -1;
				}

				// return based on EMT order
				Date emt1 = getEstimatedMoveTime(inWork1);
				Date emt2 = getEstimatedMoveTime(inWork2);
				if (emt1 != null && emt2 != null) return emt1.compareTo(emt2);
				if (emt1 != null) return -1;
				if (emt2 != null) return 1;
				return 0;
			}
		};
	}

	/**
	 * Filters the work instructions.
	 *
	 * @param inWork {@link SimWork}
	 * @return TRUE for unit to be filtered, FALSE for unit to be stowed in the block
	 */
	protected boolean filterWork(SimWork inWork) {
		
		// true means exclude. The checks run in order: complete work is dropped first, and yard
		// shifts are kept before any location test.
		if (WiMoveStageEnum.COMPLETE.equals(inWork.getAttribute("workMoveStage"))) {
			return true;
		}

		WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
		if (WiMoveKindEnum.YardShift.equals(moveKind)) {
			// Yard shifts are never filtered
			return false;
		}

		boolean isDestinationInBlocks = _allBlocks.contains(inWork.getToLocation().getBlock());

		boolean isOriginInBlocks = _allBlocks.contains(inWork.getFromLocation().getBlock());

		if (inWork.getFromLocation().equals(inWork.getToLocation())) {
			LOGGER.debug("filtering work instruction, work is planned to from location " + inWork);
			return true;
		}
		if (!isOriginInBlocks) {
			LOGGER.debug("filtering work instruction, fromPosition not in asc stack blocks " + inWork);
			return true;
		}
		// Work leaving the block set is kept only when it has an estimated move time.
		if (!isDestinationInBlocks) {
			Date estimatedMoveTime = getEstimatedMoveTime(inWork);
			if (estimatedMoveTime == null) {
				LOGGER.debug("filtering work instruction, because it does not contain an Estimated Move Time " + inWork);
				return true;
			}
		}
		// A Yard-queue yard move counts only when it starts in the stowage block.
		if (WiMoveKindEnum.YardMove.equals(moveKind)) {
			if ("Yard".equals(inWork.getQueue().getId())) {
				if (!inWork.getFromLocation().getBlock().equals(_stowageBlock)) {
					return true;
				}
			}
		}

		// This call also stores the move purpose on the work.
		if (!isDispatchable(inWork)) {
			return true;
		}

		return false;
	}

	/**
	 * Determines whether a work instruction is a valid candidate for a decking.
	 * This determination is based off of the state of the move.
	 * For example, if determining whether a work instruction is a valid candidate for an Outbound Yard truck decking, the performed jobs
	 * are checked, and if the truck is ready to receive a container, that work instruction is valid for decking.
	 *
	 * @param inWork The work instruction
	 * @return true if the work instruction is able to be decked.
	 */
	protected boolean isDispatchable(SimWork inWork) {
		WaMovePurposeEnum movePurpose = calculateMovePurpose(inWork);
		inWork.setAttribute("workMovePurpose", movePurpose);
		boolean isInboundMove = WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose);
		boolean isOutboundMove = WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose);
		WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");

		// An inbound receival with its own transport assignment is not dispatchable. It is
		// dispatchable when the previous work's transport stands at ATROWTODROPCNTR. Any other
		// step falls through to the check on the previous work's stage.
		if (isInboundMove) {
			SimWork previous = inWork.getPrevious();
			if (WiMoveKindEnum.Receival.equals(moveKind)) {
				if (inWork.getTransportAssignmentConsiderTwins() != null) {
					// Current work already has an assignment
					return false;
				}
				if (previous == null) {
					return false;
				}
				if (previous.getTransportAssignmentConsiderTwins() == null
						|| previous.getTransportAssignmentConsiderTwins().getCurrentStep() == null) {
					return false;

				}
				if (CheJobStepStateEnum.ATROWTODROPCNTR.getName()
						.equals(previous.getTransportAssignmentConsiderTwins().getCurrentStep().getStepId())) {
					return true;
				}
			}

			// Dispatchable once the previous work is underway or complete
			if (previous != null) {
				if (WiMoveStageEnum.CARRY_UNDERWAY.equals(previous.getAttribute("workMoveStage"))
						|| WiMoveStageEnum.COMPLETE.equals(previous.getAttribute("workMoveStage"))) {

					return true;
				}
			}
			return false;

		} else if (isOutboundMove) {
			SimAssignment transportAssignment = inWork.getTransportAssignmentConsiderTwins();
			SimWork next = inWork.getNext();
			// An outbound delivery is dispatchable only when it has no assignment of its own and
			// the follow-on work's transport is at ATROWTOCOLLECTCNTR.
			if (WiMoveKindEnum.Delivery.equals(moveKind)) {
				// AGV may be attached to inWork or follow-on work
				if (transportAssignment != null) {
					// Current work already has an assignment
					return false;
				}

				// There is no assignment
				if (next == null) {
					return false;
				}
				transportAssignment = next.getTransportAssignmentConsiderTwins();
				if (transportAssignment == null) {
					// follow-on has no assignment
					return false;

				}
				if (transportAssignment.getCurrentStep() == null) {
					return false;
				}

				return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName()
						.equals(transportAssignment.getCurrentStep().getStepId());


			} else if (WiMoveKindEnum.VeslLoad.equals(moveKind)) {
				// For a vessel load, a started transport on the follow-on work is enough. Twins
				// are held back. Work is excluded only when its estimated move time lies past the
				// snapshot plus the configured time frame in seconds. With 600 and a snapshot of
				// 10:00, that means after 10:10.
				if (next != null) {
					if (next.getTransportAssignmentConsiderTwins() != null &&
							next.getTransportAssignmentConsiderTwins().getCurrentStep() != null) {
						// The follow-on work has a started assignment
						return true;
					}
				}
				if (inWork.getTwinCompanion() != null) {
					// Belongs to a twin operation
					return false;
				}
				// AGV timeline is unknown, use estimated time to compare with time frame
				Date estimatedMoveTime = getEstimatedMoveTime(inWork);
				Date timeFrameEnd = getSnapshotRelativeTime(_modelConfig.getAscInitiatedMoveTimeFrame());

				if (estimatedMoveTime != null && estimatedMoveTime.after(timeFrameEnd)) {
					LOGGER.debug("filtering work instruction, because it has an estimated move time outside the configured time frame " + inWork);
					return false;
				}
			}
		}

		// Other outbound kinds and non-transfer purposes are always dispatchable.
		return true;
	}

	/**
	 * Returns the estimated move time of the specified work. May return null if this has not yet been determined.
	 *
	 * @param inWork {@link SimWork}
	 * @return {@link Date} estimated move time
	 */
	@Nullable
	protected Date getEstimatedMoveTime(SimWork inWork) {
		if (inWork != null) {
			return (Date) inWork.getAttribute("workEstimatedMoveTime");
		}

		return null;
	}

	@Nullable
	protected Date getScheduledAscMoveTime(SimWork inWork) {
		if (inWork != null) {
			Date ascTime = (Date) inWork.getAttribute("unitEstimatedMoveTime");
			Date emt = getEstimatedMoveTime(inWork);

			// The work's estimated move time is preferred, and the unit's estimate is the
			// fallback.
			return emt == null ? ascTime : emt;
		}

		return null;
	}

	/**
	 * Creates and returns a new move within the {@link IAscModel} representing the specified work.
	 *
	 * @param inWork {@link SimWork}
	 * @return the new move representing the specified work
	 */
	protected BasicAscMove addMove(SimWork inWork) {
		BasicAscMove theMove = new BasicAscMove(inWork.getId(), inWork.getId());

		IAscUnit unit = addUnit(inWork.getUnit());
		theMove.setUnit(unit);

		WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");

		// Rehandle-queue work is always REHANDLE, whatever its locations are. The purpose is also
		// written back to the work because calculateTransferType reads it from there.
		WaMovePurposeEnum movePurposeEnum = "Rehandle".equals(inWork.getQueue().getId())
				? WaMovePurposeEnum.REHANDLE : calculateMovePurpose(inWork);
		theMove.setMovePurpose(movePurposeEnum);
		inWork.setAttribute("workMovePurpose", movePurposeEnum);

		SimBin fromLocation = inWork.getFromLocation();
		// An origin outside the stowage block and its zones is replaced by a transfer zone. The
		// assertion below then requires the result to lie inside.
		if (isExternalBlock(fromLocation)) {
			// Use the relevant transfer zone associated with the external block
			TransferLocationEnum transferLocation = (TransferLocationEnum) inWork.getAttribute("workPreferredXferLocation");
			fromLocation = findRelevantAssociatedTZs(inWork, moveKind, transferLocation, movePurposeEnum);
		}
		IAscWaypoint startWaypoint = addWaypoint(fromLocation);
		assertFalse("The start waypoint must be contained within the Asc Block.",
				isExternalBlock(fromLocation));
		theMove.setStartWaypoint(startWaypoint);

		ITransferType transferType = calculateTransferType(inWork);
		theMove.setTransferType(transferType);

		SimBin bin = inWork.getToLocation();
		// Outbound work whose destination is not a TZ is sent to the block's relevant transfer
		// zone, chosen by the unit's preferred transfer location.
		if (!bin.isTZ() && WaMovePurposeEnum.TRANSFER_OUT.equals(movePurposeEnum)) {
			// Outbound moves go to the relevant transfer zone of the block
			TransferLocationEnum unitPreferredTransferLocation = (TransferLocationEnum)
					inWork.getUnit().getAttribute("unitPreferredXferLocation");
			bin = findRelevantAssociatedTZs(inWork, moveKind, unitPreferredTransferLocation, movePurposeEnum);
		}

		IAscWaypoint endWaypoint = addWaypoint(bin);
		theMove.setEndWaypoint(endWaypoint);

		Date transportInterchangeTime = calculateInterchangeTime(inWork);
		theMove.setTransportInterchangeTime(transportInterchangeTime);

		// Link the transport to the move if this is a sync move
		SimAssignment transportAssignment = getTransportAssignment(inWork);
		if (transportAssignment != null && theMove.getTransferType().isSync()) {
			theMove.setTransportId(transportAssignment.getChe().getId());
			// The transport sequence is 0 when this is the transport's current assignment and 1
			// when it is queued.
			theMove.setTransportSequence(transportAssignment.equals(transportAssignment.getChe().getCurrentAssignment()) ? 0 : 1);
		}

		theMove.setTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT); // For carmg scheduler - currently we don't deal with any work other than imminent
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

		// This runs last, so a twin's transport id and sequence replace those set for a sync
		// transport above.
		populateTwinMoveAttributes(theMove, inWork);

		return theMove;
	}

	/**
	 * Identifies and returns any transport assignment that may have been made for the specified {@link SimWork}. These
	 * assignments are either directly attached to the specified work, or attached to a predecessor/successor
	 * in the plan.
	 *
	 * @param inWork the work instruction for which to find a transport assignment
	 * @return the transport assignment that was found, or null if no transport assignment exists
	 */
	@Nullable
	protected SimAssignment getTransportAssignment(SimWork inWork) {
		// Only a non-rejected assignment held by a UTR is returned. The transport work is taken
		// from the unit, not from inWork itself.
		SimWork work = getTransportWork(inWork.getUnit());
		if (work != null) {
			SimAssignment transportAssignment = work.getTransportAssignmentConsiderTwins();
			if (transportAssignment != null
					&& !WaStatusEnum.REJECTED.equals(transportAssignment.getAttribute("assignmentStatus"))) {
				if (transportAssignment.getChe().isUtr()) {
					return transportAssignment;
				}
			}
		}
		return null;
	}


	/**
	 * Scans the {@link SimWork} to determine the Interchange Time for the move.
	 *
	 * @param inWork The {@link SimWork} for which to determine Interchange Time
	 * @return A {@link Date} containing the Interchange Time for the move if one could be derived. Otherwise, null
	 */
	protected Date calculateInterchangeTime(SimWork inWork) {
		// Determine whether inbound or outbound move
		WaMovePurposeEnum movePurpose = calculateMovePurpose(inWork);
		boolean isInboundMove = WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose);
		boolean isOutboundMove = WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose);
		boolean isIntrastackMove = WaMovePurposeEnum.INTRASTACK.equals(movePurpose);

		// Intrastack moves have no interchange. For any purpose that is neither inbound nor
		// outbound, only the estimated move time is used, and it may be null.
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
			transferTime = getEstimatedMoveTime(inWork);
			LOGGER.debug("Setting default transfer time for work SimWork[id=" + inWork.getId() + " interchangeTime=" + transferTime + "]");
		}

		return transferTime;
	}


	protected Date getOutboundInterchangeTime(SimWork inWork) {
		SimWork next = inWork.getNext();
		if (next != null) {
			Date agvTime = getTimeForStep(next, CheJobStepStateEnum.ATROWTOCOLLECTCNTR, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
			if (agvTime != null) return agvTime;
		}
		if (next == null) {
			next = inWork;
		}

		// The fallback is one minute before the estimated move time of the follow-on work, or of
		// this work when there is none. For example, 10:05 gives 10:04. Without that estimated move
		// time the result is null.
		return getEstimatedMoveTime(next) == null ? null : DateUtils.addMinutes(getEstimatedMoveTime(next), -1); // 1 minute before
	}

	/**
	 * Retrieves the transport work from the specified unit
	 *
	 * @param inUnit The {@link SimUnit} from which to retrieve transport work
	 * @return The {@link SimWork} representing the transport work if one was found. Otherwise, null
	 */
	protected SimWork getTransportWork(SimUnit inUnit) {
		return inUnit.getTransportWork();
	}

	private Date getInboundInterchangeTime(SimWork inWork) {
		SimWork previous = inWork.getPrevious();
		if (previous == null) {
			// Without previous work, the time is one minute after this work's estimated move time.
			// Otherwise the previous AGV drop time is used, and failing that one minute after the
			// previous work's estimated move time.
			return getEstimatedMoveTime(inWork) == null ? null : DateUtils.addMinutes(getEstimatedMoveTime(inWork), 1);
		} else {
			Date agvTime = getTimeForStep(previous, CheJobStepStateEnum.ATROWTODROPCNTR, CheJobStepStateEnum.TOROWTODROPCNTR);
			if (agvTime != null) return agvTime;
		}
		return getEstimatedMoveTime(previous) == null ? null : DateUtils.addMinutes(getEstimatedMoveTime(previous), +1); // 1 minute later
	}

	/**
	 * Look for specific AGV job step to retrieve the ending time, regardless of AGV job step is in executed or projected list
	 *
	 * @param inWork  The transport work instruction
	 * @param inAtStep The step that has an actual end time
	 * @param inToStep The step following atstep to get the estimated end time for
	 * @return A {@link Date} specifying the time for step we are looking for if present. Null if invalid move, or if step was not found
	 */
	private Date getTimeForStep(SimWork inWork, CheJobStepStateEnum inAtStep, CheJobStepStateEnum inToStep) {

		// see if we can determine the planned AGV move time
		SimAssignment agvAssignment = inWork.getTransportAssignmentConsiderTwins();
		// A rejected transport assignment gives no time, and neither does a missing one.
		if (agvAssignment == null || WaStatusEnum.REJECTED.equals(agvAssignment.getAttribute("assignmentStatus"))) {
			return null;
		}

		String currentStepId = agvAssignment.getCurrentStep() != null ? agvAssignment.getCurrentStep().getStepId() : null;
		// When the AGV's current step is inAtStep, inToStep is looked for among completed steps.
		// Failing that, the current step's estimated start is used, and as a last resort the
		// snapshot time. In every other case, only a projected inToStep counts.
		if (inAtStep.getKey().equals(currentStepId)) {
			// See if there is an executed step
			SimJobStep step = agvAssignment.getCompletedStep(inToStep.getKey());
			if (step != null) {
				// Step times are seconds since the simulation start.
				return getSimulationRelativeTime(step.getActualEndTime().intValue());
			} else {
				// See if there is a current step
				Long startTime = agvAssignment.getCurrentStep().getEstimatedStartTime();
				if (startTime != null) {
					return getSimulationRelativeTime(startTime.intValue());
				}
			}
			return getSnapshotRelativeTime(0);
		} else {
			// See if there is a projected step
			SimJobStep step = agvAssignment.getProjectedStep(inToStep.getKey());
			if (step != null) {
				return getSimulationRelativeTime(step.getEstimatedEndTime().intValue());
			}
		}

		return null;
	}

	protected WaMovePurposeEnum calculateMovePurpose(SimWork inWork) {
		SimBin fromLocation = inWork.getFromLocation();
		SimBin toLocation = inWork.getToLocation();

		boolean isFromPosTZ = Boolean.TRUE.equals(fromLocation.getAttribute("isTz"));
		boolean isToPosTZ = Boolean.TRUE.equals(toLocation.getAttribute("isTz"));

		// A TZ origin wins over a TZ destination, so a move from one TZ to another is TRANSFER_IN.
		// Without any TZ, a move within one block is INTRASTACK, and one leaving the stowage block
		// is TRANSFER_OUT. This method never returns REHANDLE.
		if (isFromPosTZ || isToPosTZ) {
			if (isFromPosTZ) {
				return WaMovePurposeEnum.TRANSFER_IN;
			}
			return WaMovePurposeEnum.TRANSFER_OUT;
		}

		fromLocation = fromLocation.getBlock();
		toLocation = toLocation.getBlock();

		if (fromLocation.equals(toLocation)) {
			return WaMovePurposeEnum.INTRASTACK;
		}

		if (fromLocation.equals(_stowageBlock)) {
			return WaMovePurposeEnum.TRANSFER_OUT;
		}

		return WaMovePurposeEnum.TRANSFER_IN;
	}

	/**
	 * Determines which type of transfer this move is dealing with due to external location.
	 *
	 * @param inWork {@link SimWork}
	 * @return {@link ITransferType} for this move
	 */
	protected ITransferType calculateTransferType(SimWork inWork) {
		ITransferType transferType = null;

		SimBin fromLocation = inWork.getFromLocation();
		SimBin toLocation = inWork.getToLocation();
		WiMoveKindEnum moveKind = (WiMoveKindEnum) inWork.getAttribute("workMoveKind");
		// This reads the purpose that addMove or isDispatchable stored on the work. It must be set
		// before this method runs.
		WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWork.getAttribute("workMovePurpose");
		if (isExternalBlock(fromLocation)) {
			// Use the relevant transfer zone associated with the external block
			TransferLocationEnum transferLocation = (TransferLocationEnum) inWork.getAttribute("workPreferredXferLocation");
			fromLocation = findRelevantAssociatedTZs(inWork, moveKind, transferLocation, movePurpose);
		}
		if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
			// find the preferred TZ of the unit - if it has one
			TransferLocationEnum unitPreferredTransferLocation = (TransferLocationEnum)
					inWork.getUnit().getAttribute("unitPreferredXferLocation");
			toLocation = findRelevantAssociatedTZs(inWork, moveKind, unitPreferredTransferLocation, movePurpose);
		}
		boolean isFromPosTZ = Boolean.TRUE.equals(fromLocation.getAttribute("isTz"));
		boolean isToPosTZ = Boolean.TRUE.equals(toLocation.getAttribute("isTz"));

		// Neither end at a TZ gives Void. No rack at either end gives SyncSoft, a rack at the
		// origin gives AsyncPutHard, and a rack only at the destination gives AsyncFetchSoft. Each
		// name must exist in the configured transfer types.
		if (!isFromPosTZ && !isToPosTZ) {
			// we have a void move in the block - ie chasing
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

	protected IAscUnit addUnit(SimUnit inUnit) {
		BasicAscUnit theUnit = _registeredUnits.getByKey(inUnit.getId());

		if (theUnit == null) {
			theUnit = new BasicAscUnit(inUnit.getId(), inUnit.getId());
			_registeredUnits.add(theUnit);
			LOGGER.debug("added unit " + theUnit);
		}


		return theUnit;
	}

	protected void readCheRanges() {
		for (SimChe che : _worldModel.getChes()) {
			if (Boolean.TRUE.equals(che.getAttribute("isCarmg")) && che.getAssignedLocations().contains(_stowageBlock)) {
				BasicAscWorker theWorker = _registeredWorkers.findByNameKey(che.getId());

				if (theWorker == null) {
					LOGGER.error("could not located worker " + che.getId());
					continue;
				}

				// The ranges are replaced on each call, with one range per assigned location.
				// Every location must be a block in the layout. The tiers and TZ association come
				// from that block.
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

					BasicAscBlockRange myRange = new BasicAscBlockRange(blockName,
							firstBayIndex, lastBayIndex, firstCellIndex, lastCellIndex,
							theBlock.getFirstTierIndex(), theBlock.getLastTierIndex(), theBlock.getTzAssociation());
					ranges.add(myRange);
					LOGGER.debug("added che range " + myRange);
				}
			}
		}
	}

	/**
	 * Create a worker for each CARMG assigned to the stowage block.
	 */
	protected void readWorkers() {
		for (SimChe che : _worldModel.getChes()) {
			if (Boolean.TRUE.equals(che.isCarmg()) && che.getAssignedLocations().contains(_stowageBlock)) {
				BasicAscWorker worker = addWorker(che);
				LOGGER.debug("created worker " + worker);
			}
		}
	}

	protected BasicAscWorker addWorker(SimChe inChe) {
		BasicAscWorker myWorker = new BasicAscWorker(inChe.getId(), inChe.getId());
		myWorker.setOptionalProperty(SIM_CHE, inChe.getId());
		myWorker.setLastKnownWaypoint(addWaypoint(inChe.getLocation()));
		// A CHE with a current assignment is marked as working on its first job. Its job step is a
		// placeholder non-idle state.
		Boolean workingOnFirstJob = inChe.getCurrentAssignment() != null;
		myWorker.setOptionalProperty(WORKING_ON_FIRST_ASSIGNED_JOB_PROPERTY, workingOnFirstJob);
		myWorker.setJobStepStateEnum(convertAssignmentStatus(inChe.getCurrentAssignment()));
		myWorker.setOptionalProperty("CHE_STATUS_PROPERTY_KEY", convertCheStatus(inChe.getCurrentStatus()));
		myWorker.setRanges(new LinkedList<IAscBlockRange>());

		Boolean suspendAutoDispatch = false; // there is no suspend flag in the sim model
		if (suspendAutoDispatch != null) {
			myWorker.setOptionalProperty("CHE_SUSPEND_AUTO_DISPATCH", suspendAutoDispatch);
		}

		_registeredWorkers.add(myWorker);
		return myWorker;
	}

	protected IAscWaypoint addWaypoint(SimBin inLocation) {
		String blockName = (String) inLocation.getAttribute("locBlockName");
		Integer rowIndex = (Integer) inLocation.getAttribute("locRowIndex");
		Integer columIndex = (Integer) inLocation.getAttribute("locColIndex");
		Integer tierIndex = (Integer) inLocation.getAttribute("locTierIndex");
		// A missing row, column or tier index defaults to 1.
		return addWaypoint(blockName,
				rowIndex == null ? 1 : rowIndex,
				columIndex == null ? 1 : columIndex,
				tierIndex == null ? 1 : tierIndex);
	}

	protected IAscWaypoint addWaypoint(String inBlockName, int inBayIndex, int inCellIndex, int inTierIndex) {
		IAscBlock block = _layout.getBlock(inBlockName);
		assertNotNull("could not locate block " + inBlockName, block);

		IAscBlockRange slot = block.getSlot(inBayIndex, inCellIndex, inTierIndex);
		IAscCoordinates c = _layout.getCoordinates(slot);
		return addWaypoint(c);
	}

	protected IAscWaypoint addWaypoint(IAscCoordinates inCoord) {
		// Each call registers a new waypoint, and equal coordinates are not merged. The name reads
		// block.bay.cell.tier, with * for a spanned axis, for example "B1.12.3.*".
		Long gkey = (long) _registeredWaypoints.nextIndex();
		String nameKey = inCoord.getBlockName() + '.' +
				(inCoord.spansMultipleBays() ? "*" : inCoord.getBayIndex()) + '.' +
				(inCoord.spansMultipleCells() ? "*" : inCoord.getCellIndex()) + '.' +
				(inCoord.spansMultipleTiers() ? "*" : inCoord.getTierIndex());
		IAscWaypoint myWaypoint = new BasicAscWaypoint(gkey, nameKey, inCoord);

		_registeredWaypoints.add(myWaypoint);

		return myWaypoint;
	}

	protected void readLayout() {
		List<IAscBlock> myBlocks = new ArrayList<IAscBlock>();
		// The stowage block must be added first. addBlock places every transfer zone relative to
		// _layout.getStowageBlock().
		myBlocks.add(addBlock(_stowageBlock, null));
		// _allBlocks decides what counts as external in isExternalBlock and filterWork. It holds
		// only the stowage block and its transfer zone bins.
		_allBlocks.add(_stowageBlock);
		Set<SimTransferZoneAssociation> tzas = _stowageBlock.getTransferZoneAssociations();
		for (SimTransferZoneAssociation tza : tzas) {
			SimBin transferBin = tza.getTransferBin();
			myBlocks.add(addBlock(transferBin, tza.getAssociationType()));
			_allBlocks.add(transferBin);
			// Every transfer zone slot gets a waypoint up front, even one that no move uses.
			for (SimBin tzSlot : transferBin.getChildren().values()) {
				addWaypoint(tzSlot);
			}
		}

		LOGGER.debug("created blocks " + StringUtils.join(myBlocks, ","));
	}

	protected IAscBlock addBlock(SimBin inBlock, SimTransferZoneAssociation.AssociationType inAssociation) {
		String blockName = inBlock.getId();

		Integer firstBayIndex = (Integer) inBlock.getAttribute("locBlockFirstBay");
		Integer lastBayIndex = (Integer) inBlock.getAttribute("locBlockLastBay");
		Integer firstCellIndex = (Integer) inBlock.getAttribute("locBlockFirstColumn");
		Integer lastCellIndex = (Integer) inBlock.getAttribute("locBlockLastColumn");
		Integer firstTierIndex = (Integer) inBlock.getAttribute("locBlockFirstTier");
		Integer lastTierIndex = (Integer) inBlock.getAttribute("locBlockLastTier");

		TZBlockAssociationEnum tzEnum = convertAssociationType(inAssociation);

		Boolean areRacks = false;

		BasicAscBlockAxis rowAxis = new BasicAscBlockAxis(firstBayIndex,
				lastBayIndex, ROW_WIDTH_CM);
		BasicAscBlockAxis columnAxis = new BasicAscBlockAxis(firstCellIndex,
				lastCellIndex, COLUMN_WIDTH_CM);
		BasicAscBlockAxis tierAxis = new BasicAscBlockAxis(firstTierIndex,
				lastTierIndex, TIER_HEIGHT_CM);

		IAscBlock thisBlock =
				new BasicAscBlock(blockName, tzEnum, rowAxis, columnAxis, tierAxis);
		thisBlock.setOptionalProperty("ARE_ALL_TP_RACKS", areRacks);

		if (TZBlockAssociationEnum.NONE.equals(tzEnum)) {
			// the stowage block is placed at the origin
			_layout.addBlock(thisBlock, 0, 0);
		}
		if (TZBlockAssociationEnum.ROWHIGH.equals(tzEnum)) {
			// place to the right of the stowage block
			double shiftRight = _layout.getStowageBlock().getBayAxis().getTotalLength();
			_layout.addBlock(thisBlock, shiftRight, 0);
		}
		if (TZBlockAssociationEnum.ROWLOW.equals(tzEnum)) {
			// place to the left of the stowage block
			double shiftLeft = -thisBlock.getBayAxis().getTotalLength();
			_layout.addBlock(thisBlock, shiftLeft, 0);
		}
		if (TZBlockAssociationEnum.COLHIGH.equals(tzEnum)) {
			double shiftUp = _layout.getStowageBlock().getCellAxis().getTotalLength();
			_layout.addBlock(thisBlock, 0, shiftUp);
		}
		if (TZBlockAssociationEnum.COLLOW.equals(tzEnum)) {
			double shiftDown = -thisBlock.getCellAxis().getTotalLength();
			_layout.addBlock(thisBlock, 0, shiftDown);
		}

		return thisBlock;
	}

	private static TZBlockAssociationEnum convertAssociationType(SimTransferZoneAssociation.AssociationType inAssociation) {
		if (inAssociation == null) {
			// A null association marks the stowage block. An unknown enum name also maps to NONE.
			return TZBlockAssociationEnum.NONE;
		}

		TZBlockAssociationEnum associationEnum = TZBlockAssociationEnum.getEnum(inAssociation.name());
		if (associationEnum != null) {
			return associationEnum;
		}

		return TZBlockAssociationEnum.NONE;
	}

	private static CheStatusEnum convertCheStatus(SimChe.Status inStatus) {

		// Only WORKING maps directly. Every other status becomes UNAVAIL.
		switch (inStatus) {
			case WORKING:
				return CheStatusEnum.WORKING;
			default:
				return CheStatusEnum.UNAVAIL;
		}
	}

	private static CheJobStepStateEnum convertAssignmentStatus(SimAssignment inAssignment) {
		if (inAssignment == null) {
			return CheJobStepStateEnum.IDLE;
		}

		// if there is an assignment, we return an arbitrary non-null state
		return CheJobStepStateEnum.EMPTYTOROW;
	}

	@Override
	protected Date getSnapshotRelativeTime(int inRelativeTimeSeconds) {
		return getRelativeTime(_snapshotTime, inRelativeTimeSeconds);
	}

	@Override
	protected Date getSimulationRelativeTime(int inRelativeTimeSeconds) {
		return getRelativeTime(_startTime, inRelativeTimeSeconds);
	}

	protected static Date getRelativeTime(Date inDate, int inRelativeTimeSeconds) {
		// The offset is whole seconds and may be negative. For example, 10:00:00 plus 90 gives
		// 10:01:30.
		Calendar myCal = Calendar.getInstance();
		myCal.setTime(inDate);
		myCal.add(Calendar.SECOND, inRelativeTimeSeconds);

		return myCal.getTime();
	}

	/**
	 * @param inWork       -
	 * @param inMoveKind   - Type of move
	 * @param inTZType     - TZ Type to find based on choice of TGO vs TGY.  NONE returns first TZA found.
	 * @param inMovePurpose
	 * @return - First TZA associated to block that supports inMoveKind and TGO/TGY if available
	 */
	protected SimBin findRelevantAssociatedTZs(SimWork inWork, WiMoveKindEnum inMoveKind,
	                                                  TransferLocationEnum inTZType,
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
		// Only zones that allow the move kind are kept. A zone matching the preferred type goes to
		// the front when the list already has entries, so with several matches the last one
		// visited wins. The order follows the set's iteration.
		for (SimTransferZoneAssociation tza : tzaList) {
			if (isTZARelevant(tza, inMoveKind)) {
				if (isTZARelevant(tza, inTZType) && !tzs.isEmpty()) {
					tzs.add(0, tza.getTransferBin());
				} else {
					tzs.add(tza.getTransferBin());
				}
			}
		}
		if (!tzs.isEmpty()) {
			return tzs.get(0);
		}
		// With no fitting zone, the non-TZ bin itself is returned, so callers may still get a
		// block location.
		return bin;
	}

	/**
	 * @param inTza      - TZA to check
	 * @param inTZType   - TZTYpe to check (NONE returns true)
	 * @return - True if TZA contains TZ type in AssociationType enum
	 */
	private static boolean isTZARelevant(SimTransferZoneAssociation inTza, TransferLocationEnum inTZType) {
		// A null or NONE preference matches every association. Otherwise the TransferLocationEnum
		// is matched by the association type's enum name.
		if (inTZType == null || inTZType.equals(TransferLocationEnum.NONE)) {
			return true;
		}
		return inTZType.equals(TransferLocationEnum.getEnum(inTza.getAssociationType().name()));
	}

	/**
	 * @param inTza      - TZA to check
	 * @param inMoveKind - MoveKind
	 * @return - True if TZA contains inMoveKind enum association
	 */
	private static boolean isTZARelevant(SimTransferZoneAssociation inTza, WiMoveKindEnum inMoveKind) {
		// Every association must carry the tzaMoveKindsAllowed list. Only move kinds in that list
		// qualify.
		List<WiMoveKindEnum> moveKindsAllowed = (List<WiMoveKindEnum>) inTza.getAttribute("tzaMoveKindsAllowed");
		return moveKindsAllowed.contains(inMoveKind);
	}

	protected List<SimWork> invokeOtherDecker(Collection<SimWork> inSimWorks) {
		List<SimWork> intraBlockDeckingCandidate = new ArrayList<SimWork>();
		List<SimWork> rehandleCandidate = new ArrayList<SimWork>();
		List<SimWork> rehandleWorks = new ArrayList<SimWork>();
		for (SimWork work : inSimWorks) {
			if (!work.getLocation().isCarmg()) {
				continue;
			}
			// A Yard-queue yard move is an intra-block candidate only when it starts in the
			// stowage block.
			if (WiMoveKindEnum.YardMove.equals(work.getAttribute("workMoveKind"))
					&& "Yard".equals(work.getQueue().getId())) {
				if (work.getFromLocation().getBlock().equals(_stowageBlock)) {
					intraBlockDeckingCandidate.add(work);
				}
				continue;
			}
			intraBlockDeckingCandidate.add(work);
		}
		for (SimWork work : inSimWorks) {
			if (work.getFromLocation().isCarmg()) {
				rehandleCandidate.add(work);
			}
		}

		// The intra-block decker runs before the rehandle decker and sees the same rehandle
		// candidates. Only the rehandle decker's result is returned.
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
	 * Filled by readLayout. It is empty until readModel runs.
	 */
	protected List<SimBin> _allBlocks = new ArrayList<SimBin>();
	protected final SimBin _stowageBlock;

	protected final SimCarmgSchedulerConfiguration _modelConfig;
	protected final BasicAscProblemSnapshot _snapshot;
	protected final IndexSet<IAscWaypoint> _registeredWaypoints = new IndexSet<IAscWaypoint>(1);
	protected final IndexSet<BasicAscMove> _registeredMoves = new IndexSet<BasicAscMove>(1);
	protected final IndexSet<BasicAscWorker> _registeredWorkers = new IndexSet<BasicAscWorker>(1);
	protected final IndexSet<BasicAscUnit> _registeredUnits = new IndexSet<BasicAscUnit>(1);
	protected final IndexSet<IAscMoveStep> _registeredMoveSteps = new IndexSet<IAscMoveStep>(1);

	protected final CoordinateAscLayout _layout = new CoordinateAscLayout();

	private static final String WORKING_ON_FIRST_ASSIGNED_JOB_PROPERTY = "WORKING_ON_FIRST_ASSIGNED_JOB";
	private static final String SIM_CHE = "SIM_CHE";

	private static final double ROW_WIDTH_CM = 609.6;
	private static final double COLUMN_WIDTH_CM = 280;
	private static final double TIER_HEIGHT_CM = 259;

	/**
	 * Seconds after the snapshot, used when a busy worker has no valid start time.
	 */
	private static final int DEFAULT_WORKER_START = 10;

	private static final Logger LOGGER = Logger.getLogger(CarmgSchedulerSimModelReader.class);
}
