/*
 * Turns simulation pools into AGV scheduler solve contexts, runs the scheduler in process, and
 * converts the control actions it returns into simulated assignments and job step revisions.
 * schedule() cancels queued AGV dispatch events and clears AGV pending assignments. runSolver then
 * builds one context for each pool whose id starts with "AGV", through the subclass hook
 * buildSolveContext, and runSolverLocally solves each one. createAssignmentsFromEvent routes each
 * assigned control action by command type: DISPATCH and PARK produce new assignments, KEEP revises
 * job steps and CANCEL rejects the current assignment. All reads and writes go through the
 * controller's AutomationWorldModel, and the nested builder produces control actions by running
 * rule resources.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;
import com.talbero.control.portal.optimization.agv.rules.RulesThreadManagerMutableCollectionWrapper;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvParkingMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvControlActionType;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.event.SimEventTypeCheTypeFilter;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAgvSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimObject;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.SimReposition;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This agent is to simulate AGV scheduling process so that a practical sequence of AGV moves is acquired by calling the
 * actual AGV Scheduler.
 *
 */
public abstract class BaseAgvSchedulerServiceAgent
		extends AbstractSimulationAgent
		implements IAgvSchedulerServiceAgent {

	/**
	 * The id is passed unchanged to the simulation agent base.
	 */
	protected BaseAgvSchedulerServiceAgent(String inId) {
		super(inId);
	}

	/**
	 * Subclass hook that turns one AGV pool into a solve context; returning null leaves that pool
	 * out of the run, because runSolver only collects non-null contexts.
	 */
	abstract protected ISolveContext buildSolveContext(SimPool inPool);

	/**
	 * This method is used to take the snapshot of the current state of world, and pass it to AGV Scheduler with the sub
	 * pool configuration. The sub pool can be a yard sub pool or an equipment sub pool attribute.
	 */
	@Override
	public Collection<SimAssignment> runSolver(Collection<SimPool> inPools) {
        // Only pools whose id begins with "AGV" are solved. For example, pools "AGV-1" and
        // "YARD-2" yield at most one context. The contexts are solved one after another, and their
        // assignments are concatenated in the order the pools are iterated.
        Collection<ISolveContext> solveContexts = new ArrayList<>();
        for (SimPool pool : inPools) {
            if (pool.getId().startsWith("AGV")) {
                ISolveContext solveContext = buildSolveContext(pool);
                if (solveContext != null) {
                    solveContexts.add(solveContext);
                }
            }
        }
        LOGGER.debug("AGV Scheduler triggered at " + getController().getSimulationTime());
		LOGGER.debug("Solving Locally");
		return runSolverLocally(solveContexts);
	}

	/**
	 * Call the scheduler on the world model
	 */
	@Override
	public List<SimAssignment> schedule() {
        // A configuration flagged as run-disabled returns an empty list before any dispatch event
        // is cancelled or pending assignment cleared; with no configuration at all, scheduling
        // proceeds.
        SimAgvSchedulerConfiguration config = getSchedulerConfig();
        if (config != null && config.isSchedulerRunDisabled()) {
            return Collections.emptyList();
        }
        List<SimAssignment> newAssignments = new ArrayList<SimAssignment>();
        AutomationWorldModel worldModel = getWorldModel();
        // Queued AGV dispatch events are cancelled and each AGV's pending assignments cleared, so
        // this solve's results replace earlier pending plans instead of adding to them.
        getController().cancelEvent(new SimEventTypeCheTypeFilter("CHE_DISPATCH", "isAgv"));
        for (SimChe agv : worldModel.getChes()) {
            // Boolean.TRUE.equals treats a missing isAgv attribute as false, so such CHEs keep
            // their pending assignments.
            if (Boolean.TRUE.equals(agv.getAttribute("isAgv"))) {
                agv.getPendingAssignments().clear();
            }
        }
        Collection<SimPool> pools = worldModel.getPools();
        // All pools are handed over; runSolver does the filtering to AGV pools.
        newAssignments.addAll(runSolver(pools));
		return newAssignments;
	}

	/**
	 * method to create simulated Assignments based on the Scheduler solve completion event
	 * @param inEvent Agv Scheduler solve completion event.
	 * @return Collection of Assginments generated due to this call.
	 */
	protected Collection<SimAssignment> createAssignmentsFromEvent(IAgvSchedulerSolveCompletionEvent inEvent) {
		LOGGER.debug("Processing AgvSolveCompletionEvent: " + inEvent);

		List<SimAssignment> pendingWorkAssignments = new ArrayList<SimAssignment>();

		Collection<IAgvControlAction> controlActions = inEvent.getControlActions();
		// Only actions that are assigned and carry both a worker and a move are considered; all
		// others are silently ignored.
		for (IAgvControlAction controlAction : controlActions) {
			// pre-dispatch Control Assigned actions when both the worker and move are available
			if (controlAction.isAssigned() && controlAction.getWorker() != null && controlAction.getMove() != null) {
				try {
					// A TWIN_SECOND dispatch is not handled on its own; a non-single move pulls
					// its related control action in through processControlActionDispatch instead.
					if (ControlCommandType.DISPATCH.equals(controlAction.getControlCommandType()) && !controlAction.getMoveExecutionOrder().equals(JobExecutionOrderEnum.TWIN_SECOND))
					{
						String workId = controlAction.getMove().getNameKey();
						// Make sure work is not already laden. Skip if it is.
						// Alternatively, we could find the original control action that assigned the scheduler dispatch and check that.
						SimWork work = findWorkInModel(workId);
						// Dispatch is skipped when the work's transport assignment or the worker's
						// current assignment is already laden. When findWorkInModel finds nothing,
						// isWorkLaden reports false and dispatch goes ahead.
						if (!isWorkLaden(work) && !isCheLaden(controlAction))
						{
							processControlActionDispatch(pendingWorkAssignments, controlAction);
						}
					}
					else if (ControlCommandType.PARK.equals(controlAction.getControlCommandType()) &&
							(!controlAction.getWorker().isBusy() ||
									controlAction.getWorker().getAssignedMoves().size() == 1 &&
											controlAction.getRelatedControlAction() != null &&
											ControlCommandType.CANCEL.equals(controlAction.getRelatedControlAction().getControlCommandType())))
					{
						// PARK is acted on when the worker is not busy, or when its single
						// assigned move is being cancelled by the related CANCEL action.
						processContolActionPark(pendingWorkAssignments, controlAction);
					}
					else if (ControlCommandType.KEEP.equals(controlAction.getControlCommandType()) &&
							(JobExecutionOrderEnum.SINGLE.equals(controlAction.getMoveExecutionOrder()) || controlAction.isUnderway()))
					{
						//If a twin move, the control action may be from the original assignment, so we skip it.
						//This needs modification in order to support multiple moves later.
						LOGGER.debug("No dispatch required, need to reschedule existing job step projections." +
								                    controlAction);
						// KEEP is handled for single moves, or for moves already underway; it only
						// revises job steps and never adds to the returned list.
						processContolActionKeep(controlAction);
					}
					else if (ControlCommandType.CANCEL.equals(controlAction.getControlCommandType()))
					{
						// CANCEL produces no new assignment; it can only mark the worker's current
						// one as rejected.
						processControlActionCancel(controlAction);
					}
				}
				catch (Exception exception) {
					// A failure on one action is logged and the loop moves on, so the remaining
					// actions are still processed.
					LOGGER.error("Error preDispatching ControlAction: " + controlAction, exception);
				}
			}
		}
		// Holds only the assignments built for DISPATCH and PARK actions.
		return pendingWorkAssignments;
	}

	/**
	 * Check to see if work is laden, used to work around pending ITV deliver moves.
	 * @param inWork simulatedWork
	 * @return true if assignment is laden, false if not.
	 */
	private boolean isWorkLaden(SimWork inWork) {
		// Null work, or work without a transport assignment, counts as not laden; only a laden
		// transport assignment returns true.
		if (inWork != null && inWork.getTransportAssignment() != null)
		{
			if (inWork.getTransportAssignment().isLaden())
			{
				LOGGER.debug("Move is at Laden State " + inWork);
				return true;
			}
		}
		else
		{
			return false;
		}
	return false;
	}

	private boolean isCheLaden(IAgvControlAction inControlAction) {
		// The CHE is found by the worker's name key, and only its current assignment is checked,
		// not its pending ones.
		SimChe che = getWorldModel().getChe(inControlAction.getWorker().getNameKey());
		SimAssignment assignment = che.getCurrentAssignment();
		if (assignment != null && assignment.isLaden())
		{
			LOGGER.debug("Cannot dispatch, Che Assignment is at Laden State " + inControlAction);
			return true;
		}
		return false;
	}

	private void processControlActionDispatch(List<SimAssignment> inOutPendingAssignments, IAgvControlAction inControlAction) {
        // The logging block only reads estimates: LOAD moves report the crane move time of the
        // deliver stage and DSCH moves that of the receive stage.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("PreDispatching Unit move for control action: " + inControlAction);
            if ("LOAD".equals(inControlAction.getMove().getMoveKind().getNameKey())) {
                LOGGER.debug("Unit EMT: " + inControlAction.getMove().getEstimatedCraneMoveTime(AgvDriveStage.DELIVER_STAGE) +
                                     " Start time: " + inControlAction.getEstimatedStartTime());
            }
            else if ("DSCH".equals(inControlAction.getMove().getMoveKind().getNameKey())) {
                LOGGER.debug("Unit EMT: " + inControlAction.getMove().getEstimatedCraneMoveTime(AgvDriveStage.RECEIVE_STAGE) +
                                     "Start time: " + inControlAction.getEstimatedStartTime());
            }
        }
        SimChe che = getWorldModel().getChe(inControlAction.getWorker().getNameKey());
		List<SimInstruction> instructions = new ArrayList<SimInstruction>();


		// The action's own work is always the first instruction; a related move's work can only
		// follow it.
		instructions.add(preDispatchUnitMoveToWa(inControlAction));
		IAgvControlAction relatedAction = inControlAction.getRelatedControlAction();
		if (!JobExecutionOrderEnum.SINGLE.equals(inControlAction.getMoveExecutionOrder()) &&
		    relatedAction != null) {
			// For a non-single execution order, the related move joins the same assignment only
			// when both start at the same origin waypoint. Otherwise its work is still
			// pre-dispatched (stage, transfer preferences, dispatch order) but is left out of this
			// assignment.
			if (inControlAction.getOriginWaypoint().equals(relatedAction.getOriginWaypoint())) {
				instructions.add(preDispatchUnitMoveToWa(inControlAction.getRelatedControlAction()));
			} else {
				preDispatchUnitMoveToWa(inControlAction.getRelatedControlAction());
			}
		}
		// Dispatch assignments are always tagged ITV_RECEIVE.
		SimAssignment workAssignment = getPendingDispatchWorkAssignment(che, instructions);
		inOutPendingAssignments.add(workAssignment);
		// Calculate a time for JS projection. Should not precede the dispatch call in future.
		long dispatchTime = resolveDispatchTime(inControlAction, workAssignment);
		// With DISPATCH this call does not reach the job step agent, since only KEEP triggers a
		// revision; the start time set in resolveDispatchTime is what reaches the assignment.
		createOrUpdateJobStepProjection(ControlCommandType.DISPATCH, workAssignment, dispatchTime);
		LOGGER.debug("Updated job step estimates for work assignment: " + workAssignment);
	}

	private void processContolActionPark(List<SimAssignment> inOutPendingAssignments, IAgvControlAction inControlAction) {
		// Create a driving assignment for the given worker to the parking zone.
		String cheId = inControlAction.getWorker().getNameKey();
		SimChe che = getWorldModel().getChe(cheId);
		// A CHE whose reposition status is COMPLETE gets no new reposition; any other value,
		// including none, plans one. Both the reposition instruction and the CHE are marked
		// PLANNED.
		if (!DriveInstructionStatusEnum.COMPLETE.equals(che.getAttribute("repositionStatus"))) {
			LOGGER.debug("PreDispatching Driving move for control action: " + inControlAction);

			// The list may be empty, for example when the move is not a parking move; the
			// assignment is still created with it.
			List<java.io.Serializable> potentialTZs = getPotentialTZsFromControlAction(inControlAction);

			List<SimInstruction> instructions = new ArrayList<SimInstruction>();
			SimReposition reposition = new SimReposition(cheId);
			reposition.setAttribute("repositionStatus", DriveInstructionStatusEnum.PLANNED);
			instructions.add(reposition);
			che.setAttribute("repositionStatus", DriveInstructionStatusEnum.PLANNED);
			// The purpose ITV_REPOSITION and the candidate transfer zone list travel as assignment
			// attributes.
			SimAssignment assignment = new SimAssignment(che, instructions);
			assignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_REPOSITION);
			assignment.setAttribute("repositionTzList", potentialTZs);
			inOutPendingAssignments.add(assignment);
		}
	}

	/**
	 * Existing parent assignment has been rejected. Based on result, cancel it.
	 * Check validity of cancel assignment.
	 * @param inControlAction ControlAction whose move needs to be cancelled.
	 */
	private void processControlActionCancel(IAgvControlAction inControlAction) {
        LOGGER.debug("Validating cancel control action " + inControlAction);
		// Only the worker's current assignment whose id equals the move's job key can be
		// cancelled; if there is none, nothing happens.
		SimAssignment assignment = findAssignmentInModel(inControlAction);
		if (assignment != null) {
			WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) assignment.getAttribute("assignmentMovePurpose");
            // Deliver assignments and laden ones are kept as they are. Otherwise the assignment is
            // marked REJECTED, and each plan of its units that points at this assignment goes back
            // to PLANNED with its ITV dispatch flag cleared.
            if (!WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose) && !assignment.isLaden()) {
                assignment.setAttribute("assignmentStatus", WaStatusEnum.REJECTED);
                for (SimUnit unit : assignment.getAssignedUnits()) {
                    for (SimWork work : unit.getPlans()) {
                        if (assignment.equals(work.getTransportAssignment())) {
                            work.setAttribute("workMoveStage", WiMoveStageEnum.PLANNED);
                            work.setAttribute("workIsItvDispatch", false);
                        }
                    }
                }
            } else {
                LOGGER.debug("Cannot cancel Work assignment=" + assignment.getId());
            }
        }
	}

	private long resolveDispatchTime(IAgvControlAction inControlAction, SimAssignment inWorkAssignment) {
		Date simulationStartTime = getController().getSimulationStartTime();
		Date estimatedStartTime = inControlAction.getEstimatedStartTime();
		// Converts the scheduler's start estimate to seconds after the simulation start. For
		// example, an estimate 90,000 ms after the start gives 90; with a simulation time of 60 the
		// dispatch time is 90, and with 120 it stays 120. A null estimate gives 0, so the current
		// simulation time is used.
		long schedulerDispatchTime = estimatedStartTime == null ? 0:
				(estimatedStartTime.getTime() - simulationStartTime.getTime()) / 1000;
        // The later of the scheduler estimate and the current simulation time wins, so dispatch
        // never falls before the present. Integer division truncates, so 1,500 ms gives 1. An
        // estimate before the simulation start turns negative and loses to the current time. The
        // chosen value is stored as the assignment's start time and also returned.
        long dispatchTime = getController().getSimulationTime();
		dispatchTime = dispatchTime > schedulerDispatchTime ? dispatchTime : schedulerDispatchTime;
		inWorkAssignment.setStartTime(dispatchTime);
		return dispatchTime;
	}

	/**
	 * Unlike parking assignments, which carry ITV_REPOSITION, these always carry ITV_RECEIVE.
	 */
	private SimAssignment getPendingDispatchWorkAssignment(SimChe inChe, List<SimInstruction> inInstructions) {
		SimAssignment assignment = new SimAssignment(inChe, inInstructions);
		assignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
		return assignment;
	}

	/**
	 * Only KEEP reaches the job step agent; any other command type leaves job steps unchanged.
	 */
	private void createOrUpdateJobStepProjection(ControlCommandType inControlActionType, SimAssignment inWorkAssignment, long inDispatchTime) {
		if (ControlCommandType.KEEP.equals(inControlActionType)) {
			// Revise existing work asignment.
			getJobStepAgent().reviseJobSteps(inWorkAssignment, inDispatchTime);
		}
	}

	/**
	 * Processing existing work assignment
	 * @param inControlAction Supports only move existing estimated job steps projection.
	 * @return parent assignment.
	 */
	private SimAssignment processContolActionKeep(IAgvControlAction inControlAction) {
        // Revision needs a matching current assignment that has no current step; in every other
        // case the error branch logs and nothing is revised. resolveDispatchTime is evaluated only
        // on the revising path, so only then does the start time change.
        SimAssignment wa = findAssignmentInModel(inControlAction);
		if (wa != null && wa.getCurrentStep() == null) {
            createOrUpdateJobStepProjection(inControlAction.getControlCommandType(), wa, resolveDispatchTime(inControlAction, wa));
		} else {
			LOGGER.error("Could not find assignment for control action with command type " + inControlAction.getControlCommandType() + " job key "
					+ inControlAction.getMove().getJobGKey());
        }
        return wa;
	}

	private SimAssignment findAssignmentInModel(IAgvControlAction inControlAction) {
		// The move's job key is compared only with the id of the worker's current assignment;
		// pending assignments are not searched, and a null key always yields null.
		Serializable assignmentId = inControlAction.getMove().getJobGKey();
		SimChe che = getWorldModel().getChe(inControlAction.getWorker().getNameKey());
		if (assignmentId != null) {
			SimAssignment currentAssignment = che.getCurrentAssignment();
			if (currentAssignment != null && currentAssignment.getId().equals(assignmentId)) {
				LOGGER.debug("Found Assignment " + currentAssignment + " for worker " + che.getId());
				return currentAssignment;
			}
		}
		LOGGER.debug("Cannot Find Assignment " + assignmentId + " for worker " + che.getId());
		return null;
	}

	private Collection<SimAssignment> runSolverLocally(Collection<ISolveContext> inSolveContexts) {
		List<SimAssignment> assignments = new ArrayList<SimAssignment>();

		for (ISolveContext solveContext : inSolveContexts) {

			ISolveStatusEvent statusEvent;
			try {
				// Each context is solved synchronously in this thread. Unsuccessful status events
				// contribute nothing, and a BizViolation from one context is logged without
				// stopping the others.
				statusEvent = SimulationTestUtils.runScheduler(solveContext);

				if (statusEvent.isSuccess()) {
					// On success the completion event is cast to the AGV scheduler event type that
					// prepareDefaultSolveContext names as the problem solution.
					IAgvSchedulerSolveCompletionEvent event = (IAgvSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
					assignments.addAll(createAssignmentsFromEvent(event));
        }
			} catch (BizViolation bv) {
				LOGGER.error(bv.getMessage(), bv);
			}
		}
		return assignments;
	}

    @Nullable
    protected SimAgvSchedulerConfiguration getSchedulerConfig() {
        // If several scheduler configurations exist, the last one met in iteration wins; null when
        // there is none.
        SimAgvSchedulerConfiguration config = null;
        AutomationWorldModel worldModel = getWorldModel();
        for (SimObject object : worldModel.getConfigs()) {
            if (object instanceof SimAgvSchedulerConfiguration) {
                config = (SimAgvSchedulerConfiguration) object;
            }
        }
        return config;
    }

    /**
     * Create a default solve context
     * @return the context created
     */
	protected DefaultAgvSolveContext prepareDefaultSolveContext() {

		// Fixes the solver to SchedulerLightSolver, the problem type to AGV_SCHEDULER and the
		// solution class to the completion event type, all under the system user context. OPL data
		// is written under a relative build folder.
		DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();

		solveContext.setProperty("USER_CONTEXT", SYSTEM_USER_CONTEXT);
		solveContext.setProperty("PROBLEM_TO_SOLVE", PROBLEM_TYPE);
		solveContext.setProperty("SOLVER", SOLVER_CLASS);
		solveContext.setProperty("PROBLEM_SOLUTION", PROBLEM_SOLUTION_CLASS);

		solveContext.setProperty("OPTIONAL_INPUT_CALCULATOR_RESOURCES", getInputCalculatorResources());
		solveContext.setProperty("OPTIONAL_SOLUTION_CALCULATOR_RESOURCES", getSolutionCalculatorResources());
		solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");

		return solveContext;
	}
	/**
     * Get reference to Non-persistence Job Step Simulation service agent. There should be one AGV Job step service
     * agent per simulation engine.
     * @return Job Step service agent.
     */
    protected AgvJobStepServiceAgent getJobStepAgent() {
        // Looked up by service name on every call; the cast throws if a different agent type is
        // registered under that name.
        return (AgvJobStepServiceAgent) getController().getAgent("AGV_JOB_STEP_SERVICE");
    }

	/**
	 * Pre-dispatches the unit move of the given control action onto its work.
	 *
	 * @param inControlAction non persistence AGV control action.
	 */
	protected SimWork preDispatchUnitMoveToWa(IAgvControlAction inControlAction) {
		// Work is matched by the move's name key; when none is found, no attribute is touched and
		// null is returned.
		String workId = inControlAction.getMove().getNameKey();
        SimWork work = findWorkInModel(workId);
		if (work == null) {
			LOGGER.error("Could not find work for control action move: "
					+ inControlAction.getMove().getNameKey());
			return null;
		}
		//A decking restriction to prevent a direct transfer of the unit on to a STS gantry
		//Only works for TZ destinations restricts what blocks can be selected
		QueueServerClass preferredTransferTypeAtOrigin = getQueueServerClass(inControlAction.getTransferTypeAtOrigin());
		TransferLocationEnum prefTransferLocAtOrig = inControlAction.getOriginWaypoint().getTransferLocationEnum();
		QueueServerClass preferredTransferTypeAtDest = getQueueServerClass(inControlAction.getTransferTypeAtDestination());
		TransferLocationEnum prefTransferLocAtDest = inControlAction.getDestinationWaypoint().getTransferLocationEnum();

		// Vessel load works always get ROWHIGH as the destination transfer location, overriding
		// the destination waypoint's value.
		if (WiMoveKindEnum.VeslLoad.equals(work.getAttribute("workMoveKind")))
		{
			prefTransferLocAtDest = TransferLocationEnum.ROWHIGH;
		}

		// Origin preferences are stored on the unit (stowage requirement, transfer location), and
		// destination preferences on the work (decking restriction, transfer location).
		work.getUnit().setAttribute("unitRequiredStowageType", getStowageRestrictionEnum(preferredTransferTypeAtOrigin));
		work.getUnit().setAttribute("unitPreferredXferLocation", prefTransferLocAtOrig);
		work.setAttribute("workDeckingRestriction", getDeckingRestrictionEnum(preferredTransferTypeAtDest));
		work.setAttribute("workPreferredXferLocation", prefTransferLocAtDest);

		work.setAttribute("workMoveStage", WiMoveStageEnum.PLANNED);
		// The dispatch order comes from the execution order's convertTo; a null result leaves any
		// earlier workItvDispatchOrder in place.
		Long dispatchOrder = inControlAction.getMoveExecutionOrder().convertTo();
		if (dispatchOrder != null) {
		    work.setAttribute("workItvDispatchOrder", dispatchOrder);
		}


		LOGGER.debug("PreDispatching Unit move for control action: " + inControlAction);

		return work;
	}

	private SimWork findWorkInModel(String workId) {
        // Linear search through every POW's work queues; the first id match is returned, and null
        // when nothing matches.
        Collection<SimPOW> pows = getWorldModel().getPOWs();
		for (SimPOW pow : pows) {
			for (SimWorkQueue queue : pow.getWorkQueues()) {
				for (SimWork work : queue.getWork()) {
					if (work.getId().equals(workId)) {
						LOGGER.debug("Work found " + work);
						return work;
					}
				}
			}
		}
		return null;
	}

	@NotNull
	public static QueueServerClass getQueueServerClass(@NotNull ControlHorizTransferTypeEnum inHorizTransferType) {
		// A null type is handled despite the annotation and, like any name without an ASYNC or
		// SYNC prefix, yields the undefined request class. For example, a name starting with
		// "SYNC" yields the synchronous class.
		if (inHorizTransferType != null) {
			if (inHorizTransferType.getName().startsWith("ASYNC")) {
				return QueueServerClass.getAsynchronousTransferType();
			}

			if (inHorizTransferType.getName().startsWith("SYNC")) {
				return QueueServerClass.getSynchronousTransferType();
			}
		}

		return QueueServerClass.getUndefinedTransferTypeRequest();
	}


	@Nullable
	protected static DeckingRestrictionEnum getDeckingRestrictionEnum(@Nullable QueueServerClass inPreferableTransferType) {
		// Null in gives null out. Synchronous maps to TRANSFER_DIRECT, asynchronous to
		// TRANSFER_RACK, and anything else to NONE.
		if (inPreferableTransferType == null) {
			return null;
		}

		if (inPreferableTransferType.isSynchronous()) {
			return DeckingRestrictionEnum.TRANSFER_DIRECT;
		}

		if (inPreferableTransferType.isAsynchronous()) {
			return DeckingRestrictionEnum.TRANSFER_RACK;
		}

		return DeckingRestrictionEnum.NONE;
	}

	@Nullable
	protected static YardStowRqmntEnum getStowageRestrictionEnum(@Nullable QueueServerClass inPreferableTransferType) {
		// Mirrors getDeckingRestrictionEnum for stowage, with EITHER as the fallback when the
		// class is neither synchronous nor asynchronous.
		if (inPreferableTransferType == null) {
			return null;
		}

		if (inPreferableTransferType.isSynchronous()) {
			return YardStowRqmntEnum.TRANSFER_DIRECT;
		}

		if (inPreferableTransferType.isAsynchronous()) {
			return YardStowRqmntEnum.TRANSFER_RACK;
		}

		return YardStowRqmntEnum.EITHER;
	}

	@NotNull
    protected List<Serializable> getPotentialTZsFromControlAction(@NotNull IAgvControlAction inControlAction) {
        List<Serializable> potentialTZs = new ArrayList<Serializable>();
        // Only parking moves produce candidates; any other move, a missing parking zone or null
        // eligible waypoints leave the list empty.
        if (inControlAction.getMove() != null && inControlAction.getMove() instanceof AgvParkingMove) {
            IAgvZone zone = ((AgvParkingMove) inControlAction.getMove()).getParkingZone();
            if (zone == null)
            {
                LOGGER.warn("Parking zone associated with inControlAction is null. Cannot determine potential TZs. " +
                                    "Move is " + inControlAction.getMove());
                return potentialTZs;
            }

            Collection<IAgvWaypoint> tzWaypoints = zone.getEligibleWaypoints(inControlAction.getMove().getInstructionType());
            if (tzWaypoints == null){
                LOGGER.warn("Could not find any transfer zones associated with AgvZone[ " + zone.getNameKey() +
                        "] for the parking type [" + inControlAction.getMove().getInstructionType().getNameKey());
                return potentialTZs;
            }

            AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();
            // A bin qualifies when it is flagged isTz, has children and its id equals a waypoint
            // gkey. The check runs once per waypoint over all blocks, so waypoints sharing a gkey
            // add that bin more than once.
            for (IAgvWaypoint waypoint : tzWaypoints) {
                for (SimBin bin : worldModel.getBlocks()){
                    if (Boolean.TRUE.equals(bin.getAttribute("isTz"))) {
                        if (!bin.getChildren().isEmpty() && waypoint.getGkey().equals(bin.getId())){
                            potentialTZs.add(bin.getId());
                        }
                    }
                }
            }
        }
        return potentialTZs;
    }

	protected AutomationWorldModel getWorldModel() {
		return (AutomationWorldModel)getController().getWorldModel();
	}


	/**
	 * Builds control actions by running rule resources. The job step configuration goes into the
	 * globals, and the moves, workers and action type become facts. Rules append results through a
	 * mutable wrapper around the returned list.
	 */
	protected static class SimAgvControlActionBuilder implements IAgvControlActionBuilder, Serializable {

		public SimAgvControlActionBuilder(@NotNull Collection<IAgvJobStepModelContext> inJobStepConfig) {
			// The given job step contexts are wrapped once here and shared by every build through
			// the globals map.
			_jobStepConfig = new ControlActionJobStepModelConfigurator(inJobStepConfig);
		}

		@NotNull
		@Override
		public Collection<IAgvControlAction> buildControlActions(@NotNull Collection<IAgvMove> inMoves,
																 @NotNull Collection<IAgvWorker> inWorkers,
																 @NotNull IAgvControlActionType inActionType) {


			Collection<IAgvControlAction> results = new ArrayList<IAgvControlAction>();
			// The wrapper gives the rules a way to append into results, which is the list returned
			// afterwards.
			IRulesThreadManagerMutable mutableCollectionWrapper = new RulesThreadManagerMutableCollectionWrapper(results);

			Map<String, Object> globalMap = new HashMap<String, Object>();
			globalMap.put("jobStepModelConfig", _jobStepConfig);
			IResources resources = getFeasibilityCheckLogicResources();

			List<Object> facts = new ArrayList<Object>();
			facts.addAll(inMoves);
			facts.addAll(inWorkers);
			facts.add(inActionType);

			AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(resources, mutableCollectionWrapper);

			try {
				// A BizViolation is logged, and whatever the rules added before it is still
				// returned, so the result may be empty.
				agendaKnowledgeHelper.runRules(globalMap, facts);
			}
			catch (BizViolation inBizViolation) {
				LOGGER.error("Issue building control actions for " + inActionType.toString() + " [" + inBizViolation.toString() + "]");
			}

			return results;
		}

		@Nullable
		@Override
		public IAgvControlAction buildControlActions(@NotNull IAgvMove inMove, @NotNull IAgvWorker inWorker, @NotNull IAgvControlActionType inActionType) {

			Collection<IAgvMove> moves = new ArrayList<IAgvMove>();
			moves.add(inMove);

			Collection<IAgvWorker> workers = new ArrayList<IAgvWorker>();
			workers.add(inWorker);

			Collection<IAgvControlAction> results = buildControlActions(moves, workers, inActionType);

			if (!results.isEmpty()) {
				return results.iterator().next();
			}
			else {
				return null;
			}
		}

		IResources getFeasibilityCheckLogicResources() {
			// Fetched by bean name on each build; when it is the Resources implementation, it is
			// switched to CLASSPATH execution before use.
			IResources resources = (IResources)Roastery.getBean("controlActionBuilderResources");
			if (resources instanceof Resources) {
				((Resources)resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
			}
			return resources;
		}

		private static final Logger LOGGER = Logger.getLogger(SimAgvControlActionBuilder.class);

		private final ControlActionJobStepModelConfigurator _jobStepConfig;
	}

	/**
	 * Placed under USER_CONTEXT in every default solve context.
	 */
	protected static final UserContext SYSTEM_USER_CONTEXT = UserContextUtils.getSystemUserContext();


	/**
	 * Used by prepareDefaultSolveContext as the solver, problem type and solution class of each
	 * default context.
	 */
	private static final String SOLVER_CLASS = SchedulerLightSolver.class.getName();
	private static final String PROBLEM_TYPE = ControlProblemTypeEnum.AGV_SCHEDULER.getId();
	private static final String PROBLEM_SOLUTION_CLASS = IAgvSchedulerSolveCompletionEvent.class.getName();

	public static final String SERVICE_NAME = "AGV_SCHEDULER_SERVICE";

	public static final int DEFAULT_RUN_INTERVAL = 60;

	private static final Logger LOGGER = Logger.getLogger(BaseAgvSchedulerServiceAgent.class);

}
