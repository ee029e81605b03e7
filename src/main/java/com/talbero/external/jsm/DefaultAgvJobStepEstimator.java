/*
 * Builds AGV job step projections for the primary work assignment held in a shared JobStepContext,
 * which every getter here reads, so the context must be filled before estimateJobStepModel runs. A
 * worker is created from the assignment's CHE; when the assignment is pending dispatch, the
 * ongoing instruction's move is queued on it first. createControlAction then adds the current
 * move, or a primary and twin move pair, and builds linked control actions carrying a shared job
 * step model context plus any earlier projections. Each job step type is estimated in sequence
 * through the projections provider, each step starting at the previous step's estimated end. The
 * resulting list is written back into the context's projection map, and the final time is saved as
 * the job start time.
 */
package com.talbero.external.jsm;

import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.IAhtMoveTransientCache;
import com.talbero.control.portal.jsm.IJobStepProjectionsProvider;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtControlCommandTypeControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.AhtJobStep;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlActionPredicate;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements job step estimation for AGV work instructions.
 */

public class DefaultAgvJobStepEstimator extends AbstractJobStepEstimator {
	/**
	 * Returns a list of projections based the JobStepContext, which must be set
	 * before calling this method.
	 */
	@Override
	public List<IJobStepProjection> estimateJobStepModel() {

		// Holds only the steps that were estimated successfully; it is stored and returned even
		// when setup fails, so it may be empty or partial.
		ArrayList<IJobStepProjection>jobStepProjections = new ArrayList<IJobStepProjection>();

		try {
			WorkAssignment primaryWA = getCurrentWorkAssignment();

			// Verbose output is enabled only when both the current model and the current execution
			// order match the primary ones in the context.
			boolean isVerbose = getCurrentJobStepModel().equals(getJobStepContext().getPrimaryJobStepModel())
				&& getCurrentJobExecutionOrder().equals(getJobStepContext().getPrimaryJobStepExecutionOrder());

			IAhtWorker agvWorker = null;
			//As of now AHT worker creation is not dependent upon Job Step Model.
			agvWorker = AgvModelHelper.createAgvWorker(primaryWA.getWorkassignmentChe(), isVerbose);

			// The underway move is queued on the worker before createControlAction adds the
			// current instruction's moves, so it comes ahead of them on the worker.
			if (WaStatusEnum.PENDING_DISPATCH.equals(primaryWA.getWorkassignmentStatusEnum())) {
				IJobStepModelInstruction underwayInstruction = getOngoingInstruction();
				if (underwayInstruction != null) {
					// With a WA_PREDISPATCH revision reason, createMove may return a cached move
					// instead of building one.
					IAhtMove underwayMove = createMove(underwayInstruction, primaryWA, isVerbose);
					agvWorker.addNextAssignedMove(underwayMove, isVerbose);
				}
			}

			// The returned action is the primary one; for twin orders, its related action carries
			// the twin move.
			IAhtControlAction agvControlAction = createControlAction(agvWorker, isVerbose);

			//Initialize start times
			Calendar estimationCalendar = Calendar.getInstance();
			// The calendar starts at the context's job start time, is advanced after each
			// estimated step, and its final value is written back as the job start time.
			estimationCalendar.setTime(getCurrentStartTime());

			IAhtJobStepProjectionsProvider jspProvider = getJobStepProjectionsProvider();

			List<IControlAction> extraContext = getExtraContext();

			// The sequence comes from the context built in createJobStepModelContext: one
			// AhtJobStepType for each provider job step, in provider order.
			for (IAhtJobStepType jobStepState : agvControlAction.getJobStepModelContext().getJobStepSequence()) {

				Date startTime = estimationCalendar.getTime();
				// Each request starts where the previous estimated step ended. For example, if the
				// first step starts at t and ends at t+4 min, the second request starts at t+4
				// min.
				AhtJobStepEstimationRequest estimationRequest = createJobStepEstimationRequest(agvControlAction, extraContext, jobStepState.getEnum(), startTime);
				IAhtJobStep jobStep = null;

				// Error in estimating job step will be indicated by a BizViolation. We will still print out job step estimates
				// for other job steps types in case of errors.
				try {
					// The provider fills in the duration on the request's control action, and the
					// estimate for this step type is then read back from that action.
					jspProvider.populateJobStepDuration(estimationRequest);
					jobStep = estimationRequest.getControlAction().getJobStepEstimate(jobStepState);

					if (jobStep != null) {
						jobStep.setJobExecutionOrder(getCurrentJobExecutionOrder());
						jobStepProjections.add(jobStep);
						// A step that comes back null or throws does not advance the calendar, so
						// the next step starts at the same time the skipped step would have
						// started.
						estimationCalendar.setTime(jobStep.getEstimatedJobStepEnd());
					} else {
						// Error in estimation has occurred? Making a note of it.
						LOGGER.warn("Could not estimate job step for job step state: " + jobStepState);
					}
				} catch (BizViolation inBizViolation) {
					// A BizViolation skips only this step type; the loop carries on with the
					// remaining types.
					LOGGER.error("Error creating jobStepEstimates for request: " + estimationRequest);
				}
			}

			// Save the current start time of job.
			super.getJobStepContext().setJobStartTime(estimationCalendar.getTime());

		} catch (Exception exc) {
			// Any other exception ends the loop early, but the projections gathered so far are
			// still stored below and returned.
			LOGGER.error("Failed to set up AGV job step estimator.", exc);
		}

		// The list replaces any earlier one under the same work assignment key, model and
		// execution order. getCurrentProjections reads this same key, so the next estimate
		// attaches these steps to its primary action as prior estimates.
		super.getJobStepContext().addOrReplaceProjectionInMap(
			getCurrentWorkAssignment().getPrimaryKey(),
			getCurrentJobStepModel(),
			getCurrentJobExecutionOrder(),
			jobStepProjections);

		return jobStepProjections;
	}

	/**
	 * A WorkInstruction is turned into a move using the preferred QC transfer type, and a
	 * DriveInstruction goes through createAgvMove. Any other instruction type yields null.
	 */
	@Nullable
	protected IAhtMove createMove(@NotNull IJobStepModelInstruction inInstruction, WorkAssignment inWa, boolean inIsVerbose)
		throws BizViolation {
		IAhtMove agvMove = null;
		if (inInstruction instanceof WorkInstruction) {
			QueueServerClass transferTypeAtQc = resolvePreferredTransferTypeAtQc(inWa);
			WorkInstruction currentWI = (WorkInstruction)inInstruction;
			// The current WI and current WA must correspond at this point
			if (JobStepRevisionReasonEnum.WA_PREDISPATCH.equals(getJobStepContext().getJobStepRevisionReason())) {
				// The transient cache is consulted only for a WA_PREDISPATCH revision; on a cache
				// miss, a new move is built below.
				agvMove = getMoveFromCache(currentWI.getWiGkey());
			}
			if (agvMove == null) {
				agvMove = AgvModelHelper.createAhtMove(currentWI, true, transferTypeAtQc, null, inIsVerbose, true);
			}
		}
		else if (inInstruction instanceof DriveInstruction) {
			DriveInstruction currentDI = (DriveInstruction)inInstruction;
			agvMove = AgvModelHelper.createAgvMove(currentDI, inIsVerbose);
		}
		return agvMove;
	}

	/**
	 * The cache bean is looked up by name from the application context on each call; a debug line
	 * is forced only when a cached move is found.
	 */
	protected IAhtMove getMoveFromCache(@NotNull Serializable inWiGkey) {
		IAhtMoveTransientCache ahtMoveTransientCache = (IAhtMoveTransientCache) PortalApplicationContext.getBean("ahtMoveTransientCache");
		IAhtMove move = ahtMoveTransientCache.getMove(inWiGkey);
		if (move != null ) {
			LogUtils.forceLogAtDebug(LOGGER, "Using AhtMove from cache");
		}
		return move;
	}


	/**
	 * An ASH-kind CHE requests an asynchronous transfer at the QC; every other kind requests a
	 * synchronous one.
	 */
	protected QueueServerClass resolvePreferredTransferTypeAtQc(WorkAssignment inWa) {
		return inWa.getWorkassignmentChe().isCheOfKind(CheKindEnum.ASH) ? QueueServerClass.getAsynchronousTransferTypeRequest(true) : QueueServerClass.getSynchronousTransferTypeRequest(true);
	}

	/**
	 * An ASH-kind CHE requests an asynchronous transfer at the yard; every other kind gets null.
	 */
	protected QueueServerClass resolvePreferredTransferTypeAtYard(WorkAssignment inWa) {
		return inWa.getWorkassignmentChe().isCheOfKind(CheKindEnum.ASH) ? QueueServerClass.getAsynchronousTransferTypeRequest(true) : null;
	}

	/**
	 * A null action is ignored, which lets createControlAction pass its twin action unchecked in
	 * the SINGLE case.
	 */
	protected void decorateAction(@Nullable AhtControlAction inAction,
								  @NotNull IAhtJobStepModelContext inContext) {
		if (inAction != null) {
			inAction.markAssigned();
			inAction.setJobStepModelContext(inContext);
		}
	}

	/**
	 * Both name arguments are the current model's name. The KEEP predicate is attached, along with
	 * one step type per provider job step state, in the same order.
	 */
	protected IAhtJobStepModelContext createJobStepModelContext() {
		List<IAhtJobStepType> jobStepTypes = new ArrayList<IAhtJobStepType>();
		for (CheJobStepStateEnum jobStepState : getCurrentJobStepTypeSequence()) {
			jobStepTypes.add(new AhtJobStepType(jobStepState.getName()));
		}
		return new AhtJobStepModelContext(getJobStepContext().getCurrentJobStepModel().getName(),
			getJobStepContext().getCurrentJobStepModel().getName(), KEEP_AS_PREDICATE, jobStepTypes);
	}

	/**
	 * Builds one control action for the SINGLE order, or two mutually related actions otherwise,
	 * adds their moves to the worker, attaches the shared model context, and rebuilds stored
	 * projections onto the primary action.
	 */
	@Nullable
	protected IAhtControlAction createControlAction(@NotNull IAhtWorker inWorker, boolean inIsVerbose) throws Exception {

		AhtControlAction primaryAction = null;
		AhtControlAction twinAction = null;
		IAhtMove primaryMove = createMove(getCurrentInstruction(), getCurrentWorkAssignment(), inIsVerbose);
		JobExecutionOrderEnum currentJobOrder = getCurrentJobExecutionOrder();
		// Every order other than SINGLE is handled as twin. For TWIN_FIRST and TWIN_BOTH, the twin
		// is the TWIN_SECOND instruction; for TWIN_SECOND, the twin is TWIN_FIRST.
		if (!JobExecutionOrderEnum.SINGLE.equals(currentJobOrder)) {
			IAhtMove twinMove = createMove(getTwinInstruction(), getCurrentWorkAssignment(), inIsVerbose);
			if (JobExecutionOrderEnum.TWIN_BOTH.equals(currentJobOrder)) {
				// We must add primary and twinned move in the order of their actual execution
				Date primaryCraneMoveTime = primaryMove.getEstimatedCraneMoveTime(getCurrentDriveStage());
				// Both crane move times are taken at the same stage, the one chosen by
				// getCurrentDriveStage.
				Date twinCraneMoveTime = twinMove.getEstimatedCraneMoveTime(getCurrentDriveStage());
				// Swaps only when the twin has a crane move time and it is earlier than the
				// primary's, or the primary has none. Example: primary at t+5 min and twin at t
				// swap, so the earlier move becomes primary with relative order 1. Equal times or a
				// missing twin time keep the original order.
				if (twinCraneMoveTime != null && (primaryCraneMoveTime == null || twinCraneMoveTime.before(primaryCraneMoveTime))) {
					// The order is decided by the estimated crane move times at the current drive stage.
					IAhtMove move = primaryMove;
					primaryMove = twinMove;
					twinMove = move;
					((AhtMove)primaryMove).setRelativeMoveOrder(1L);
					((AhtMove)twinMove).setRelativeMoveOrder(2L);
				}
			}
			// The primary move is added before the twin, so the worker receives them in the order
			// decided above.
			inWorker.addNextAssignedMove(primaryMove, inIsVerbose);
			inWorker.addNextAssignedMove(twinMove, inIsVerbose);
			primaryAction = new AhtControlAction(inWorker, primaryMove, KEEP_AS_TYPE);
			twinAction = new AhtControlAction(inWorker, twinMove, KEEP_AS_TYPE);
			// Each action points to the other, so the twin stays reachable from the returned
			// primary action.
			primaryAction.setRelatedAction(twinAction);
			twinAction.setRelatedAction(primaryAction);
		} else {
			inWorker.addNextAssignedMove(primaryMove, inIsVerbose);
			primaryAction = new AhtControlAction(inWorker, primaryMove, KEEP_AS_TYPE);
		}

		// One context instance is shared by both actions.
		IAhtJobStepModelContext context = createJobStepModelContext();

		decorateAction(primaryAction, context);
		decorateAction(twinAction, context);

		// If projections were calculated previously, attach them to the primary action.
		if (getCurrentProjections() != null) {
			// Each stored projection becomes an AhtJobStep tied to the primary worker and move,
			// keeping its key, relation and times. All of them are attached to the primary action
			// only.
			for (IJobStepProjection projection : getCurrentProjections()) {

				AhtJobStep step = new AhtJobStep(projection.getPrimaryKey(),
					primaryAction.getWorker().getGkey(),
					primaryAction.getMove().getGkey(),
					new AhtJobStepType(projection.getJobStep().getName()));

				step.setJspRelatedProjection(projection.getJspRelatedProjection());
				step.setJspRelationType(projection.getJspRelationType());
				step.setEstimates(projection.getStartTime(), projection.getEndTime());
				step.setJobExecutionOrder(getCurrentJobExecutionOrder());
				primaryAction.setJobStepEstimate(step);
			}
		}

		// Only the primary action is returned; in the SINGLE case, no twin action exists.
		return primaryAction;
	}
	
	/**
	 * Returns at once unless debug logging is on; any exception raised while dumping the context
	 * is logged at debug and not rethrown.
	 */
	private void logJobStepContext(JobStepContext inJobStepContext) {
		
		if ( !LOGGER.isDebugEnabled() ) return;
		
		try {
			LOGGER.debug("---------JOBSTEPCONTEXT START----------------------------");
			LOGGER.debug("---------------------------------------------------------");
			LOGGER.debug("ModelChain: " + inJobStepContext.getJobStepModelChain());
			LOGGER.debug("Model: " + inJobStepContext.getCurrentJobStepModel());
			LOGGER.debug("AllJsmInstrucitons: " + inJobStepContext.getAllJsmInstructions());
			LOGGER.debug("AllWAs: " + inJobStepContext.getAllWorkAssignments());
			LOGGER.debug("StartTime: " + inJobStepContext.getJobStartTime());
			LOGGER.debug("Estimator: " + inJobStepContext.getJobStepEstimator().getClass().getName());
			LOGGER.debug("EstimatorId: " + inJobStepContext.getJobStepEstimatorId());
			LOGGER.debug("Provider: " + inJobStepContext.getJobStepProvider().getClass().getName());
			LOGGER.debug("ProviderId: " + inJobStepContext.getJobStepProviderId());
			LOGGER.debug("RevisionReason: " + inJobStepContext.getJobStepRevisionReason());
			LOGGER.debug("LastModelInChain: " + inJobStepContext.getLastModelInChain());
			LOGGER.debug("OngoingJSModel: " + inJobStepContext.getOngoingJobStepModel());
			LOGGER.debug("PrimaryDI: " + inJobStepContext.getPrimaryDriveInstruction());
			LOGGER.debug("PrimaryJSModel: " + inJobStepContext.getPrimaryJobStepModel());
			LOGGER.debug("PrimaryWA: " + inJobStepContext.getPrimaryWorkAssignment().getWorkassignmentJobType());
			LOGGER.debug("PrimaryWI: " + inJobStepContext.getPrimaryWorkInstruction().getPrimaryEqId());
			LOGGER.debug("---------------------------------------------------------");
		}
		catch (Exception e) {
			LOGGER.debug("EXCEPTION: Error logging JobStepContext.", e);
		}
	}

	/**
	 * If the provider is of another type, the cast throws ClassCastException, which the outer
	 * catch in estimateJobStepModel logs.
	 */
	private IAhtJobStepProjectionsProvider getJobStepProjectionsProvider() {
		IJobStepProjectionsProvider jobStepProjectionsProvider = getJobStepContext().getJobStepProjectionsProvider();
		// Assumes an AGV job step projections provider is configured.
		return (IAhtJobStepProjectionsProvider)jobStepProjectionsProvider;
	}

	/**
	 * This is the drive stage for the current vehicle leg we're trying to model.
	 * @return the relevant drive stage
	 */
	protected IAhtDriveStage getCurrentDriveStage() {
		// The stage comes from the last step in the provider sequence when its adapter maps it to
		// a stage. Otherwise, a WorkInstruction that is being carried or has completed carry or
		// put gives DELIVER_STAGE, and anything else gives RECEIVE_STAGE. For example, an empty
		// sequence with a carried WI gives DELIVER_STAGE.
		List<CheJobStepStateEnum> steps = getCurrentJobStepTypeSequence();
		if (!steps.isEmpty()) {
			IAhtDriveStage stage = AhtJobStepTypeAdapter.getAdapter(steps.get(steps.size() - 1)).getDriveStage();
			if (stage != null) {
				return stage;
			}
		}
		if (!(getCurrentInstruction() instanceof WorkInstruction)) {
			return AhtDriveStage.RECEIVE_STAGE;
		}
		WorkInstruction currentWi = (WorkInstruction)getCurrentInstruction();
		if(currentWi.isBeingCarried() || currentWi.isCarryOrPutComplete()) {
			return AhtDriveStage.DELIVER_STAGE;
		}
		return AhtDriveStage.RECEIVE_STAGE;
	}

	protected CheInstructionTypeEnum getOngoingJobStepModel() {
		return getJobStepContext().getOngoingJobStepModel();
	}

	protected JobExecutionOrderEnum getOngoingJobExecutionOrder() {
		return getJobStepContext().getOngoingJobStepExecutionOrder();
	}

	@Nullable
	protected IJobStepModelInstruction getOngoingInstruction() {
		// Looked up by the ongoing model and order rather than the current ones;
		// estimateJobStepModel skips the underway move when this is null.
		return getJobStepContext().getJsmInstruction(getOngoingJobStepModel(), getOngoingJobExecutionOrder());
	}

	protected CheInstructionTypeEnum getCurrentJobStepModel() {
		return getJobStepContext().getCurrentJobStepModel();

	}
	protected JobExecutionOrderEnum getCurrentJobExecutionOrder() {
		return getJobStepContext().getCurrentJobStepExecutionOrder();
	}

	/**
	 * Read from the configured provider on each call; both the model context and the drive stage
	 * choice are derived from this list.
	 */
	protected List<CheJobStepStateEnum> getCurrentJobStepTypeSequence() {
		return getJobStepContext().getJobStepProvider().getJobSteps();
	}
	protected Date getCurrentStartTime() {
		return getJobStepContext().getJobStartTime();
	}

	protected WorkAssignment getCurrentWorkAssignment() {
		return getJobStepContext().getPrimaryWorkAssignment();
	}

	protected IJobStepModelInstruction getCurrentInstruction() {
		if (getCurrentJobExecutionOrder().equals(JobExecutionOrderEnum.TWIN_BOTH)) {
			// The "primary" instruction should be returned for TWIN_BOTH order.
			return getJobStepContext().getJsmInstruction(getJobStepContext().getPrimaryJobStepModel(), JobExecutionOrderEnum.TWIN_FIRST);
		}
		// For every other order, the instruction at the current order under the primary model is
		// returned.
		return getJobStepContext().getJsmInstruction(getJobStepContext().getPrimaryJobStepModel(), getCurrentJobExecutionOrder());
	}

	protected IJobStepModelInstruction getTwinInstruction() {
		// The twin is TWIN_FIRST when the current order is TWIN_SECOND, otherwise TWIN_SECOND.
		if (getCurrentJobExecutionOrder().equals(JobExecutionOrderEnum.TWIN_SECOND)) {
			return getJobStepContext().getJsmInstruction(getJobStepContext().getPrimaryJobStepModel(), JobExecutionOrderEnum.TWIN_FIRST);
		}
		return getJobStepContext().getJsmInstruction(getJobStepContext().getPrimaryJobStepModel(), JobExecutionOrderEnum.TWIN_SECOND);
	}

	/**
	 * Reads the same map key that estimateJobStepModel writes to, so the projections from the
	 * previous run are returned here.
	 */
	protected List<IJobStepProjection> getCurrentProjections() {
		return getJobStepContext().getProjectionsFromMap(
			getCurrentWorkAssignment().getPrimaryKey(),
			getCurrentJobStepModel(),
			getCurrentJobExecutionOrder());
	}

	protected AhtJobStepEstimationRequest createJobStepEstimationRequest(IAhtControlAction inPrimaryAction,
																		 List<IControlAction> inExtraContext,
																		 CheJobStepStateEnum inJobStepType,
																		 Date inStartTime) {
		// Each request carries Boolean.FALSE as its fourth argument and an ownership value
		// resolved per step type and current execution order.
		return new AhtJobStepEstimationRequest(inPrimaryAction, inJobStepType, inStartTime, Boolean.FALSE, inExtraContext, getJobStepOwnershipValue(inJobStepType));
	}

	/**
	 * Returns a new empty list on each call; subclasses may override it to pass extra control
	 * actions into every estimation request.
	 */
	protected List<IControlAction> getExtraContext() {
		return new ArrayList<IControlAction>();
	}

	protected JobStepProjectionRequestTypeEnum getJobStepOwnershipValue(CheJobStepStateEnum inJobStepType) {
		JobStepProjectionRequestTypeEnum requestTypeEnum = getJobStepContext().getOwnershipEnumForJobStepType(inJobStepType, getCurrentJobExecutionOrder());
		// Falls back to UPDATE_BY_JOB_STEP_MANAGER when the context has no ownership value for
		// this step type and order.
		return requestTypeEnum != null ? requestTypeEnum : JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER;
	}

	/**
	 * Every control action built here uses the "Keep" type, and the model context predicate
	 * matches only the KEEP control command type.
	 */
	private static IAhtControlActionType KEEP_AS_TYPE = new AhtControlActionType("Keep");
	private static IAhtControlActionPredicate KEEP_AS_PREDICATE = new AhtControlCommandTypeControlActionPredicate(
		Arrays.asList(ControlCommandType.KEEP));

	private static Logger LOGGER = LogManager.getLogger(DefaultAgvJobStepEstimator.class);
}
