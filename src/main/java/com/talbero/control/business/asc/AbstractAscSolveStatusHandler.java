package com.talbero.control.business.asc;

import com.google.common.collect.Table;
import com.google.common.collect.TreeBasedTable;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IWorkAssignmentManager;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscModelPrintStreamWriter;
import com.talbero.external.optimization.AbstractSolveStatusHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.monitor.IMonitoringEvent;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.ilog.LoggerOutputStream;
import com.talbero.services.business.IServicesFinder;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base status handler for the ASC scheduler, implementing functions shared by its subclasses.
 */
public abstract class AbstractAscSolveStatusHandler extends AbstractSolveStatusHandler {

	/**
	 * Convenience method for getting the Solve Context.
	 *
	 * @return AscSchedulerSolveContext
	 */
	protected AscSchedulerSolveContext getContext() {
		// Cast holds only while the solver runs with an AscSchedulerSolveContext; any other
		// context type fails here with ClassCastException.
		return (AscSchedulerSolveContext) getProblemSolver().getSolveContext();
	}

	protected AbstractAscDataProvider getDataProvider() {
		return (AbstractAscDataProvider) getProblemSolver().getDataProvider();
	}

	protected void printSolutionToLog(IAscSchedulerSolution inSolution) {
		// The model is written only when debug is on; the trace level is passed as the writer's
		// third argument.
		if (LOGGER.isDebugEnabled()) {
			LoggerOutputStream outputStream = new LoggerOutputStream(LOGGER);
			try (PrintStream printStream = new PrintStream(outputStream)) {
				new AscModelPrintStreamWriter(inSolution.getResultsModel(), '\t', LOGGER.isTraceEnabled()).writeTo(printStream);
			}
			catch (Exception e) {
				LOGGER.warn("while printing solution to logs", e);
			}
		}
	}

	/**
	 * Update the move steps for the ASC move entity
	 *
	 * @param inMoveEntity  persistent AscMove entity
	 * @param inSnapshotMove in-memory move
	 */
	protected void updateMoveSteps(AscMove inMoveEntity, IAscMove inSnapshotMove) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updateMoveSteps() " + inMoveEntity);
		}
		// Clear the moveSteps if it was populated
		if (inMoveEntity.getAscmoveMoveSteps() != null) {
			inMoveEntity.getAscmoveMoveSteps().clear();
		}

		// Populate the new move steps
		for (IAscMoveStep myStep : inSnapshotMove.getMoveSteps()) {
			CheJobStepStateEnum jobStepState = inSnapshotMove.getMoveWorkflow().getJobStepStateEnum(myStep.getOperationType());
			FieldChanges fieldChanges = new FieldChanges();
			fieldChanges.setFieldChange(ControlField.ASCSTEP_MOVE, inMoveEntity);
			fieldChanges.setFieldChange(ControlField.ASCSTEP_STATE, jobStepState);
			fieldChanges.setFieldChange(ControlField.ASCSTEP_START_TIME, myStep.getStartTime());
			fieldChanges.setFieldChange(ControlField.ASCSTEP_END_TIME, myStep.getEndTime());
			AscMoveStep hbrMoveStep = getAscMoveManager().createMoveStep(fieldChanges);

			Set<AscMoveStep> hbrMoveStepSet = inMoveEntity.getAscmoveMoveSteps();
			// A move entity may arrive with no step set at all; one is created on first use.
			if (hbrMoveStepSet == null) {
				hbrMoveStepSet = new HashSet<>();
				inMoveEntity.setAscmoveMoveSteps(hbrMoveStepSet);
			}
			hbrMoveStepSet.add(hbrMoveStep);
		}
	}

	/**
	 * Update the pending work assignment for the ASC move entity
	 *
	 * @param inMoveEntity  persistent AscMove entity
	 * @param inSnapshotMove in-memory move
	 * @throws BizViolation
	 */
	protected void updatePendingWorkAssignment(AscMove inMoveEntity, IAscMove inSnapshotMove) throws BizViolation {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("updatePendingWorkAssignment() " + inMoveEntity);
		}
		//In case this entity has its associated WA set, then the Wa will only be updated if the crane was changed,
		// otherwise nothing will be updated
		WorkAssignment wa = inMoveEntity.getAscmoveWorkAssignment();
		if (wa == null) {
			wa = createPendingWorkAssignment(inMoveEntity, inSnapshotMove);
		} else if (inSnapshotMove.isAssigned()) {
			Serializable cheGkey = wa.getWorkassignmentChe().getCheGkey();
			if (!cheGkey.equals(inSnapshotMove.getAssignedWorker().getGkey())) {
				LOGGER.debug("che assignment has changed, creating new pending dispatch work assignment " + inMoveEntity);
				wa = createPendingWorkAssignment(inMoveEntity, inSnapshotMove);
			}
		}
		// Null means creation was refused (unassigned, in progress or CHE gone), so no projections
		// are written.
		if (wa == null) {
			LOGGER.error("failed to create or locate work assignment for: " + inMoveEntity + ", job step projections will not be updated");
			return;
		}
		//Flushing to get any previous changes persisted in the database, e.g. if the wa was just created
		_hibernateApi.flush();
		//Refreshing the entity to make sure that it is not stale
		LOGGER.debug("refreshing " + wa.describeWa() + " to protect against concurrent updates");
		_hibernateApi.refresh(wa);
		// The status is read only after refresh, so an assignment dispatched concurrently is left
		// untouched.
		if (!WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum())) {
			LOGGER.info("work assignment is no longer pending, ASC scheduler will not update projections: " + wa.describeWa());
			return;
		}
		LOGGER.debug("updating job step estimates for " + wa.describeWa() + " at the pre-dispatch stage");
		createOrUpdateJobStepProjections(wa, inMoveEntity.getAscmoveStartTime(), JobStepRevisionReasonEnum.WA_PREDISPATCH);
	}

	/**
	 * Creates one or more job step projections per operation type for the given work assignment.
	 *
	 * @param topWa - the top Work Assignment
	 * @param referenceTime - the reference time for creating the Job Step Projections
	 * @param revisionReason the reason code for the revision
	 */
	protected void createOrUpdateJobStepProjections(
			@NotNull WorkAssignment topWa,
			Date referenceTime,
			JobStepRevisionReasonEnum revisionReason) throws BizViolation {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
		getJobStepManager().createOrUpdateJobStepProjection(topWa, referenceTime, revisionReason);
		ct.reportInterval("time taken to update job step estimates for " + topWa + ": ");
	}

	/**
	 * Returns null, never throws, when the move is unassigned, in progress, or its CHE is missing;
	 * callers must check.
	 */
	protected WorkAssignment createPendingWorkAssignment(AscMove inMoveEntity, IAscMove inSnapshotMove) {
		if (!inSnapshotMove.isAssigned()) {
			LOGGER.warn("cannot create pending work assignment for move that is unassigned: " + inMoveEntity);
			return null;
		}
		if (inSnapshotMove.isMoveInProgress()) {
			LOGGER.warn("cannot create pending work assignment for move in progress: " + inMoveEntity);
			return null;
		}
		Serializable cheGkey = inSnapshotMove.getAssignedWorker().getGkey();
		Che che = (Che) _hibernateApi.get(Che.class, cheGkey);
		if (che == null) {
			LOGGER.error("AscMove entity references Che that is no longer in database, failed to create pending work assignment [chegkey: " + cheGkey + ", " + inMoveEntity + "]");
			return null;
		}

		IWorkAssignmentManager workAssignmentManager = (IWorkAssignmentManager)Roastery.getBean("workAssignmentManager");
		WorkAssignment wa = workAssignmentManager.createPendingDispatchWorkAssignment(che, inSnapshotMove.getMovePurpose());
		wa.setWorkassignmentJobType(inSnapshotMove.getCheInstructionType());
		// Links the entity to the new assignment by gkey; updatePendingWorkAssignment reads it
		// back through getAscmoveWorkAssignment.
		inMoveEntity.setAscmoveWorkAssignmentGkey(wa.getWorkassignmentGkey());
		LOGGER.debug("created work assignment: " + wa + " for " + inMoveEntity);

		return wa;
	}

	/**
	 * This function loops through the resulting solution model looking for workers
	 * whose first planned move has a start time that is earlier than than the current
	 * system time. For such workers a time shift is applied in order to avoid problems with
	 * sending dispatches in the past.
	 *
	 * @param inSolution The problem solution.
	 */
	protected void updateTimeShiftWithPlannedMovesInThePast(IAscSchedulerSolution inSolution) {
		// Use the system time as a reference
		long now = ArgoUtils.timeNow().getTime();
		IAscModel model = inSolution.getResultsModel();
		LOGGER.debug("The reference time for the time shifting calculations is " + new Date(now));
		model.setOptionalProperty("TIME_SHIFT_REFERENCE_TIME", new Date(now));
		// Loop through all the solution workers
		for (IAscWorker worker : model.getWorkers()) {
			// Workers with no planned moves keep their current shift.
			List<IAscMove> assignedMoves = worker.getAssignedPlannedMoves();
			if (assignedMoves.isEmpty()) {
				continue;
			}
			// Find the first move
			IAscMove firstAssignedMove = null;
			// The first move is the one with the lowest assigned sequence; on a tie the earlier
			// one in the list wins.
			for (IAscMove move : assignedMoves) {
				if (firstAssignedMove == null) {
					firstAssignedMove = move;
				}
				if (move.getAssignedSequence() < firstAssignedMove.getAssignedSequence()) {
					firstAssignedMove = move;
				}
			}
			if (firstAssignedMove == null) {
				continue;
			}
			Date moveStartTime = firstAssignedMove.getStartTime();
			if (moveStartTime == null) {
				continue;
			}
			// Determine if the worker time shift must be updated
			// The problem optimized on the shifted time, so it's possible that a first move with a time
			// in the past is still overall a better option. This is why we don't use the final time for
			// this check, but the optimized time.
			long workerTimeShift = TimeUnit.MILLISECONDS.convert(getTimeShift(worker), TimeUnit.SECONDS);
			long moveStartTimeShifted = moveStartTime.getTime() + workerTimeShift;
			// Example: now 10:00:00, first move at 09:59:30 with existing shift 0 gives 30000 ms,
			// so 30 is added.
			long candidateTimeShift = now - moveStartTimeShifted;
			// Only a start in the past raises the shift; a future start never lowers it.
			if (candidateTimeShift > 0) {
				// Conversion truncates, so 1500 ms becomes 1.
				long timeShiftInSeconds = TimeUnit.SECONDS.convert(candidateTimeShift, TimeUnit.MILLISECONDS);
				addTimeShift(worker, timeShiftInSeconds);
				LOGGER.debug("A time shift was applied to " + worker + " [shift=" + timeShiftInSeconds + " seconds; " +
							 "timestamp=" + new Date(now) + "]");
			}
		}
	}

	/**
	 * Shift is revised completion minus original completion, both relative to the snapshot time;
	 * it can be negative.
	 */
	protected Long calculateOngoingMoveShift(@NotNull WorkAssignment inWorkAssignment,
	                                         @NotNull IAscMove inOngoingMove,
	                                         @NotNull Date inSnapshotTime) {
		// The revised completion time of the ongoing move is this
		IAscWorker assignedWorker = inOngoingMove.getAssignedWorker();
		// The worker's start time is taken as the moment its ongoing move completes.
		Date workerCompletionTime = assignedWorker.getStartTime();
		// Relative to the snapshot time
		int originalCompletionTime =
				AscSchedulerUtils.getRelativeTimeSecondsNotNegative(workerCompletionTime, inSnapshotTime);
		// Let's see if the ongoing move has completion time
		Set unsortedJsp = inWorkAssignment.getWorkassignmentJobStepProjections();
		if (unsortedJsp == null || unsortedJsp.isEmpty()) {
			LOGGER.debug("There are no job step projections persisted for " + inWorkAssignment.describeWa() +
						 "; using a 0 time shift");
			return DEFAULT_TIME_SHIFT;
		}
		// Order the job step projections by their completion time
		List<JobStepProjection> sortedJsps = new ArrayList<>();
		sortedJsps.addAll(unsortedJsp);
		// Sorts ascending by end time; null projections and null end times go last.
		Collections.sort(sortedJsps, new Comparator<JobStepProjection>() {
			@Override
			public int compare(JobStepProjection inJsp1, JobStepProjection inJsp2) {
				if (inJsp1 == null) {
					return (inJsp2 == null) ? 0 : 1;
				}
				if (inJsp2 == null) {
					return -1;
				}
				Date jspStartTime1 = inJsp1.getEndTime();
				Date jspStartTime2 = inJsp2.getEndTime();
				// NOTE: It is possible that two job step projections will have the
				// same completion time (because all three operations of the DTL are 0 seconds).
				// This shouldn't affect the logic of this method.
				if (jspStartTime1 == null) {
					return (jspStartTime2 == null) ? 0 : 1;
				} else if (jspStartTime2 == null) {
					return -1;
				} else {
					return jspStartTime1.compareTo(jspStartTime2);
				}
			} });
		// The last job step projection in the list has the latest completion time,
		// but we can't be sure that the ongoing operation has finished yet.
		JobStepProjection lastJsp = sortedJsps.get(sortedJsps.size() - 1);
		if (lastJsp == null) {
			LOGGER.debug("The last job step projection in the sorted list is null; using a 0 time shift " +
						 "[" + inWorkAssignment.describeWa() + "]");
			return DEFAULT_TIME_SHIFT;
		}
		Date lastJspEndTime = lastJsp.getEndTime();
		if (lastJspEndTime == null) {
			LOGGER.debug("The last job step projection in the sorted list has a null end time; using a 0 time shift " +
						 "[" + lastJsp + "]");
			return DEFAULT_TIME_SHIFT;
		}
		// We will use this as the revised completion time of the move
		// Compute the time shift relative to the snapshot time
		int revisedCompletionTime =
				AscSchedulerUtils.getRelativeTimeSecondsNotNegative(lastJspEndTime, inSnapshotTime);
		// Make sure that the ongoing move completion time is shifted accordingly
		int relativeRevisedTime = revisedCompletionTime - originalCompletionTime;
		// If the revised completion time of the ongoing move is earlier than the original,
		// this would result in a negative shift
		LOGGER.debug("The time shift for the revised completion time is " + relativeRevisedTime + " [" + inWorkAssignment.describeWa() +
					 "; revised completion time=" + lastJspEndTime + "; " + "original completion time=" + workerCompletionTime + "]");
		return new Long(relativeRevisedTime);
	}

	protected void initializeTimeShiftMap(IAscSchedulerSolution inSolution) {
		// Every worker of the original model starts at zero before any shift is added.
		IAscModel model = inSolution.getOriginalModel();
		// Set the default time shift for each worker
		for (IAscWorker worker : model.getWorkers()) {
			_craneMoveTimeShifts.put(worker, DEFAULT_TIME_SHIFT);
		}
	}

	protected void setTimeShift(@NotNull IAscWorker inWorker, @NotNull Long inTimeShift) {
		_craneMoveTimeShifts.put(inWorker, inTimeShift);
	}

	protected Long getTimeShift(@NotNull IAscWorker inWorker) {
		return _craneMoveTimeShifts.get(inWorker);
	}

	/**
	 * A worker missing from the map counts as zero.
	 */
	protected void addTimeShift(@NotNull IAscWorker inWorker, @NotNull Long inTimeShift) {
		Long existingTimeShift = getTimeShift(inWorker);
		if (existingTimeShift == null) {
			existingTimeShift = DEFAULT_TIME_SHIFT;
		}
		setTimeShift(inWorker, (existingTimeShift + inTimeShift));
	}

	protected void ensureEntityHasGkey(AscMove inMoveEntity, IAscMove inMove) {
		// Save assigns the gkey; it is copied to the snapshot move so later steps that look moves
		// up by gkey find this entity.
		if (inMoveEntity.getAscmoveGkey() == null) {
			_hibernateApi.save(inMoveEntity);
			inMove.getMutator().setAscMoveGkey(inMoveEntity.getAscmoveGkey());
		}
	}

	protected IAscMoveManager getAscMoveManager() {
		// Looked up once per handler instance and then cached.
		if (_ascMoveManager == null) {
			_ascMoveManager = (IAscMoveManager) Roastery.getBean("ascMoveManager");
		}
		return _ascMoveManager;
	}

	protected IJobStepManager getJobStepManager() {
		if (_jobStepManager == null) {
			_jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");
		}
		return _jobStepManager;
	}

	protected IControlFinder getControlFinder() {
		if (_controlFinder == null) {
			_controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
		}
		return _controlFinder;
	}

	/**
	 * Update the move precedence info that reflects the final solution.
	 *
	 * @param inResultsModel model that has the solution
	 */
	protected void updateMovePrecedence(IAscModel inResultsModel) {
		// TreeBasedTable keeps transport ids and sequences sorted, so each row iterates in
		// ascending transport sequence.
		Table<String, Integer, IAscMove> tableOfTransports = TreeBasedTable.create();

		for (IAscMove snapshotMove : inResultsModel.getMoves()) {
			String transportId = snapshotMove.getTransportId();
			// We should get this sequence from the snapshot move, rather from
			// the Ascmove entity, since it must reflect the changes made by the solver.
			if (transportId != null && snapshotMove.getTransportSequence() > 0) {
				// A second move with the same transport id and sequence replaces the first.
				tableOfTransports.put(transportId, snapshotMove.getTransportSequence(), snapshotMove);
			}
		}

		for (Map<Integer, IAscMove> row : tableOfTransports.rowMap().values()) {
			// Each move of a transport depends on the one before it in the transport sequence
			Long previousWiGkey = null;
			// Example: sequences 1, 2, 3 with WI gkeys 11, 12, 13 give dependencies null, 11, 12.
			for (IAscMove mv : row.values()) {
				// Update metadata related to move precedence
				mv.setOptionalProperty("DEPENDS_ON_MOVE_GKEY",
									   previousWiGkey);
				LOGGER.debug(
						"Move: " + mv +
						"; AscMove gkey: " + mv.getMoveGkey() +
						"; WI gkey: " + mv.getWiGkey() +
						"; trans-id: " + mv.getTransportId() +
						"; trans-seq: " + mv.getTransportSequence() +
						"; depends on: " + previousWiGkey);
				previousWiGkey = (Long) mv.getWiGkey();
			}
		}
	}

	protected void recordServiceEvents(IAscSchedulerSolution inSolution) {
		IAscModel model = inSolution.getOriginalModel();
		model.getMonitoringEventCollector().recordAllEvents();
	}

	protected void bypassBlockedWorkInstructionsIfNeeded(IAscSchedulerSolution inSolution) throws BizViolation {
		IAscModel model = inSolution.getOriginalModel();
		Collection<IMonitoringEvent> events = model.getMonitoringEventCollector().getEvents();
		for (IMonitoringEvent event :events) {
			// The configuration is read for each event; without the bypass setting no WI is
			// changed.
			IAscConfigurationProvider configurationProvider =
					(IAscConfigurationProvider)getProblemSolver().getConfigurationProvider();
			if (configurationProvider.shouldBypassMoveBlockedByReeferOrHazard() &&
				event.getReason() != null &&
				event.getReason().startsWith("This move is below a blocked reefer or hazard move (rehandle FTD) - WI is bypassed")) {
				WorkInstruction blockedWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,
																							 event.getEntityGkey());
				// The event's gkey may not belong to a work instruction; such events are logged
				// and skipped.
				if (blockedWi == null) {
					LOGGER.error("Service event \"This move is below a blocked reefer or hazard move (rehandle FTD) - WI is bypassed" +
								 "\" points to a non-WI gKey = " + event.getEntityGkey());
					continue;
				}
				blockedWi.updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
				LOGGER.debug("Move " + blockedWi + ": " + event.getReason());
			}
		}
	}

	protected void acknowledgeResolvedServiceEvents(IAscSchedulerSolution inSolution) {
		IAscModel resultsModel = inSolution.getResultsModel();
		for (IAscMove move : resultsModel.getMoves()) {
			// Moves without a gkey have no AscMove entity to hydrate and are skipped.
			if (move.getMoveGkey() != null) {
				// UFV service event
				AscMove ascMoveEntity = AscMove.hydrate(move.getMoveGkey());
				// Schedule error events are acknowledged on the unit facility visit, the transfer
				// WI and, for outbound moves, the WI after it.
				acknowledgeResolvedServiceEvent("UnitFacilityVisit",
												ascMoveEntity.getUfvGkey(),
												EventType.resolveIEventType(
														EventEnum.CHE_SCHEDULE_ERROR));
				// Transfer (TV dependents) Ufv service event
				Serializable transferWiGkey = ascMoveEntity.getAscmoveWorkInstructionGkey();
				if (transferWiGkey == null) {
					// It may be possible for a move with no WI i.e virtual moves that are used for solving or
					// work-around/simulation
					continue;
				}
				acknowledgeResolvedServiceEvent("WorkInstruction",
												transferWiGkey,
												EventType.resolveIEventType(
														EventEnum.CHE_SCHEDULE_ERROR));
				// TV-WI on AGV case
				if (ascMoveEntity.isOutbound()) {
					WorkInstruction transferWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class,
																								  transferWiGkey);
					if (transferWi == null) {
						continue;
					}
					WorkInstruction agvWi = transferWi.getNextWorkInstruction();
					if(agvWi != null) {
						acknowledgeResolvedServiceEvent("WorkInstruction",
														agvWi.getWiGkey(),
														EventType.resolveIEventType(
																EventEnum.CHE_SCHEDULE_ERROR));
					}
				}
			}
		}
	}

	/**
	 * Add the necessary info to an AscMove if it has a twin lift companion.
	 *
	 * @param inMoveEntity an ASC move entity to be persisted in the database
	 * @param inSnapshotMove the corresponding snapshot move
	 */
	protected void updateTwinLiftAscMoveFields(@NotNull AscMove inMoveEntity,
											   @NotNull IAscMove inSnapshotMove) {
		IAscMove twinAscMove =
				(IAscMove)inSnapshotMove.getOptionalProperty("AYC_TWIN_LIFT_COMPANION");
		// Twin fields are set only when a companion exists and the worker's capability flag is
		// exactly Boolean.TRUE.
		if (twinAscMove != null) {
			IAscWorker ascWorker =
					inSnapshotMove.getAssignedWorker();
			// Verify that the assigned AYC is twin lift capable
			if (ascWorker != null  &&
				Boolean.TRUE.equals(
						ascWorker.getOptionalProperty("ASC_TWIN_LIFT_CAPABLE"))) {
				inMoveEntity.updateAscTwinLiftMoveFields(twinAscMove);
				LOGGER.debug("Setting " + twinAscMove.getUnit().getUnitId() + " as twin lift companion for " + inMoveEntity);
			} else {
				LOGGER.debug("The assigned " + ascWorker + " is not twin lift capable, marking the move " +
							 inMoveEntity + " as single lift");
				// Clearing here removes twin data left from an earlier solve.
				inMoveEntity.clearAscTwinLiftMoveFields();
			}
		} else {
			LOGGER.debug("No twin lift companion found, hence marking the move " + inMoveEntity + " as single lift");
			inMoveEntity.clearAscTwinLiftMoveFields();
		}
	}

	private void acknowledgeResolvedServiceEvent(String inRelatedEntityCls,
												 @Nullable Serializable inRelatedEntityGkey,
												 EventType inEventType) {
		// A null gkey has nothing to acknowledge.
		if (inRelatedEntityGkey == null) {
			return;
		}
		List<Event> events =
				getServicesFinder().findUnacknowledgedEventByRelatedEntity(inRelatedEntityCls, inRelatedEntityGkey, inEventType);
		if (!events.isEmpty()) {
			for (Event event : events) {
				// Every unacknowledged event found is acknowledged, not only the first.
				event.updateEventAcknowledged("Via ASC Scheduler");
			}
			LOGGER.info("Service event for schedule error is acknowledged as; " +
						inRelatedEntityCls + ":" + inRelatedEntityGkey + " is scheduled");
		}
	}

	@NotNull
	private static IServicesFinder getServicesFinder() {
		return (IServicesFinder)Roastery.getBean("servicesFinder");
	}

	private   IAscMoveManager _ascMoveManager = null;
	private   IJobStepManager _jobStepManager = null;
	private   IControlFinder _controlFinder = null;
	/**
	 * Keyed by worker; filled from the original model's workers and read when shifting results
	 * model workers.
	 */
	private   Map<IAscWorker, Long> _craneMoveTimeShifts = new HashMap<>();

	protected final HibernateApi _hibernateApi = HibernateApi.getInstance();
	/**
	 * Zero shift, used when no projection data allows a revised completion time.
	 */
	protected static final Long DEFAULT_TIME_SHIFT = new Long(0);
	private static final Logger LOGGER = Logger.getLogger(AbstractAscSolveStatusHandler.class);
}
