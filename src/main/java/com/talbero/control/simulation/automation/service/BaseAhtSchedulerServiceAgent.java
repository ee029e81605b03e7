/*
 * Runs an automated-vehicle scheduler inside the simulation and turns its decisions into
 * simulation assignments. On each schedule call it first checks that at least one CHE carries the
 * scheduling type flag. It then cancels queued dispatch events for that type and puts their
 * assignments back at the head of each CHE's pending queue. Next it builds one solve context per
 * AHT pool from a snapshot read out of the world model, runs the scheduler locally, and maps each
 * control action to an outcome: DISPATCH makes a receive assignment, PARK a reposition, KEEP
 * re-projects existing job steps, and CANCEL rejects or drops an assignment. Work, assignment and
 * CHE objects from the world model are changed in place throughout.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.TransferLocationEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.IAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AgvModelAssertions;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtParkingMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.solver.context.DefaultAhtSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.event.SimEventTypeCheTypeFilter;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAhtSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.control.simulation.automation.model.SimReposition;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.automation.model.reader.AgvSchedulerSimModelReader;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DeckingRestrictionEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base for the scheduler agent: subclasses supply the scheduler configuration and may
 * override the CHE type label and the attribute name used to recognise scheduled vehicles.
 */
public abstract class BaseAhtSchedulerServiceAgent extends AbstractSimulationAgent implements IAhtSchedulerServiceAgent {

	/**
	 * Registers the agent under SERVICE_NAME, the id the controller uses to find it.
	 */
	public BaseAhtSchedulerServiceAgent() {
		super(SERVICE_NAME);
	}

	/**
	 * Lets a subclass register under a different agent id.
	 */
	protected BaseAhtSchedulerServiceAgent(String inId) {
		super(inId);
	}

	/**
	 * A null result means no configuration, and then the run-disabled checks in schedule and in
	 * the stale-move pruning are skipped; the caller's assignment target fixes T.
	 */
	@Nullable
	protected abstract <T> T getSchedulerConfig();

	/**
	 * Label used only in the debug line logged when the solver is triggered.
	 */
	protected String getSchedulingCheType() {
		return "AHT";
	}

	/**
	 * Attribute name read from each CHE to decide whether it is scheduled here; it also filters
	 * which CHE_DISPATCH events are cancelled.
	 */
	protected String getSchedulingCheIsType() {
		return "isAht";
	}

	@Override
	public Collection<SimAssignment> runSolver(Collection<SimPool> inPools) {
		// Only AHT pools are solved, and a pool whose snapshot is missing or has no moves or no
		// workers yields a null context and is skipped.
		Collection<ISolveContext> solveContexts = new ArrayList<>();
		for (SimPool pool : inPools) {
			if (pool.isAhtPool()) {
				ISolveContext solveContext = buildSolveContext(pool);
				if (solveContext != null) {
					solveContexts.add(solveContext);
				}
			}
		}
		LOGGER.debug(getSchedulingCheType() + " Scheduler triggered at " + getController().getSimulationTime() + " " + getController().getSimulationRelativeTime());
		// The contexts are solved one after another in this thread, and their assignments are
		// concatenated.
		return runSolverLocally(solveContexts);
	}

	@Override
	public List<SimAssignment> schedule() {
		// A configuration with scheduler runs disabled stops the cycle before any event is
		// cancelled or any CHE is touched.
		SimAhtSchedulerConfiguration config = getSchedulerConfig();
		if (config != null && config.isSchedulerRunDisabled()) {
			return Collections.emptyList();
		}

		List<SimAssignment> newAssignments = new ArrayList<>();
		boolean hasAhts = false;
		String cheIsType = getSchedulingCheIsType();
		AutomationWorldModel worldModel = getWorldModel();
		// A CHE counts only when its attribute is exactly Boolean.TRUE; a missing or false
		// attribute does not, and one match is enough to continue.
		for (SimChe che : worldModel.getChes()) {
			if (Boolean.TRUE.equals(che.getAttribute(cheIsType))) {
				hasAhts = true;
				break;
			}
		}
		if (!hasAhts) {
			return newAssignments;
		}
		// Queued dispatches are withdrawn so the solver sees their work as not yet dispatched;
		// each withdrawn assignment is put back in front of the CHE's pending queue, e.g. pending
		// [B, C] plus cancelled A gives [A, B, C].
		List<SimulationEvent> canceledEvents = getController().cancelEvent(new SimEventTypeCheTypeFilter("CHE_DISPATCH", cheIsType));
		for (SimulationEvent event : canceledEvents) {
			SimChe che = (SimChe) event.getAttribute("che");
			SimAssignment assignment = (SimAssignment) event.getAttribute("assignment");
			Queue<SimAssignment> pendingAssignments = new LinkedList<>();
			pendingAssignments.add(assignment);
			pendingAssignments.addAll(che.getPendingAssignments());
			// The CHE's own queue is cleared and refilled rather than replaced, so any other
			// holder of that queue object sees the new order.
			che.getPendingAssignments().clear();
			che.getPendingAssignments().addAll(pendingAssignments);
			// Tells the controller the CHE fact changed after its pending queue was reordered.
			getController().updateFact(che);
		}

		Collection<SimPool> pools = worldModel.getPools();
		// Solving happens only after all withdrawn assignments are back on their CHEs, so the
		// snapshot read from the world model includes them.
		newAssignments.addAll(runSolver(pools));
		return newAssignments;
	}

	@Override
	public IResources getSolutionCalculatorResources() {
		// The bean is switched to classpath execution only when it is the concrete Resources
		// class; any other implementation is returned unchanged.
		IResources resources = (IResources) Roastery.getBean("agvBasicSolutionCalculatorResources");
		if (resources instanceof Resources) {
			((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
		}
		return resources;
	}

	@Override
	public IResources getInputCalculatorResources() {
		// Same lookup and classpath switch as the solution calculator resources, for the input
		// calculator bean.
		IResources resources = (IResources) Roastery.getBean("agvBasicInputCalculatorResources");
		if (resources instanceof Resources) {
			((Resources) resources).setExecutionType(IResources.ExecutionType.CLASSPATH);
		}
		return resources;
	}

	@Override
	public List<SimChe> removePendingAssignmentsWithStaleMoveTimes() {
		List<SimChe> ahts = new ArrayList<>();
		SimAhtSchedulerConfiguration config = getSchedulerConfig();
		if (config != null && config.isSchedulerRunDisabled()) {
			return ahts;
		}

		for (SimChe che : getWorldModel().getChes()) {
			// Only CHEs reporting isTT are pruned.
			if (che.isTT()) {
				Queue<SimAssignment> newPendingAssignments = removePendingAssignmentsWithStaleMoveTimes(che);
				// The helper returns a filtered copy, or the CHE's own queue when nothing applies;
				// the queue is rewritten only when the copy is strictly smaller.
				if (newPendingAssignments.size() < che.getPendingAssignments().size()) {
					che.getPendingAssignments().clear();
					che.getPendingAssignments().addAll(newPendingAssignments);
					ahts.add(che);
				}
			}
		}
		return ahts;
	}

	/**
	 * Builds the pending queue the vehicle should keep by dropping assignments that hold any work
	 * whose estimated move time is stale.
	 */
	private Queue<SimAssignment> removePendingAssignmentsWithStaleMoveTimes(SimChe inAht) {
		Queue<SimAssignment> pendingAssignments = new LinkedList<>();
		// Returning the CHE's own queue here makes the caller's size comparison equal, so nothing
		// is rewritten.
		if (!inAht.isTT()) {
			return inAht.getPendingAssignments();
		}

		SimAssignment currentAssignment = inAht.getCurrentAssignment();
		// Without a non-rejected current assignment that has work there is no reference move time,
		// so pruning is skipped.
		if (currentAssignment == null || currentAssignment.getAssignedWork().isEmpty()
				|| WaStatusEnum.REJECTED.equals(currentAssignment.getAttribute("assignmentStatus"))) {
			return inAht.getPendingAssignments();
		}

		// The age check divides millisecond differences by 1000, so ages are in seconds and
		// compared with twice this interval, e.g. an interval of 60 removes work whose EMT lies
		// 121 or more seconds in the past.
		long schedulerRunInterval = getRunInterval();
		Date now = getController().getSimulationRelativeTime();
		// The reference time is the EMT of the first work item of the current assignment; if it is
		// null only the age rule can remove anything.
		Date currentEMT = (Date) (currentAssignment.getAssignedWork().get(0)).getAttribute("workEstimatedMoveTime");
		boolean removeAssignment;
		for (SimAssignment assignment : inAht.getPendingAssignments()) {
			removeAssignment = false;
			for (SimWork work : assignment.getAssignedWork()) {
				Date emt = (Date) work.getAttribute("workEstimatedMoveTime");
				// Work without an estimated move time never causes its assignment to be dropped.
				if (emt == null) {
					continue;
				}
				long diff = (now.getTime() - emt.getTime()) / 1000L;
				// An assignment goes if any one of its work items is due before the current
				// assignment's work or is older than twice the run interval.
				if ((currentEMT != null && emt.before(currentEMT)) || diff > 2 * schedulerRunInterval) {
					removeAssignment = true;
					if (currentEMT != null && emt.before(currentEMT)) {
						LOGGER.debug("removePendingAssignmentsWithStaleMoveTimes: Aht[id=" + inAht.getId() + "] Current assignment[id=" +
								inAht.getCurrentAssignment().getId() + " work=" + inAht.getCurrentAssignment().getAssignedWork() +
								"] Removed pendingAssignment[id=" + assignment.getId() + " work=" + assignment.getAssignedWork() +
								"] EMT=" + emt + " < currentEMT=" + currentEMT);
					} else {
						LOGGER.debug("removePendingAssignmentsWithStaleMoveTimes: Aht[id=" + inAht.getId() + "] Current assignment[id=" +
								inAht.getCurrentAssignment().getId() + " work=" + inAht.getCurrentAssignment().getAssignedWork() +
								"] Removed pendingAssignment[id=" + assignment.getId() + " work=" + assignment.getAssignedWork() +
								"] EMT=" + emt + " < now=" + now + " (> " + 2 * schedulerRunInterval + ")");
					}
					// One stale work item is enough to drop the assignment, so the remaining work
					// is not checked.
					break;
				}
			}
			// Surviving assignments keep their original relative order in the new queue.
			if (!removeAssignment) {
				pendingAssignments.add(assignment);
			}
		}
		return pendingAssignments;
	}


	/**
	 * Maps each assigned control action that has both a worker and a move to assignment changes;
	 * unassigned or incomplete actions are ignored.
	 */
	protected Collection<SimAssignment> createAssignmentsFromEvent(IAgvSchedulerSolveCompletionEvent inEvent) {
		LOGGER.debug("Processing AgvSolveCompletionEvent: " + inEvent);

		List<SimAssignment> pendingWorkAssignments = new ArrayList<>();
		Collection<IAhtControlAction> controlActions = inEvent.getControlActions();
		logSchedulerResult(inEvent);
		for (IAhtControlAction controlAction : controlActions) {
			if (controlAction.isAssigned() && controlAction.getWorker() != null && controlAction.getMove() != null) {
				try {
					// The second move of a twin is not dispatched on its own, because it is
					// handled through the related action of the first move in
					// processControlActionDispatch.
					if (ControlCommandType.DISPATCH.equals(controlAction.getControlCommandType()) &&
							!controlAction.getMoveExecutionOrder().equals(JobExecutionOrderEnum.TWIN_SECOND)) {
						String workId = controlAction.getMove().getNameKey();
						SimWork work = findWorkInModel(workId);
						// Work whose transport assignment exists and cannot be cancelled is
						// already under way, so it is not dispatched again.
						if (isWorkLaden(work)) {
							continue;
						}
						processControlActionDispatch(pendingWorkAssignments, controlAction);
					} else if (ControlCommandType.PARK.equals(controlAction.getControlCommandType()) &&
							(!controlAction.getWorker().isBusy() ||
									(controlAction.getWorker().getAssignedMoves().size() == 1 &&
											controlAction.getRelatedControlAction() != null && ControlCommandType.CANCEL.equals(controlAction.getRelatedControlAction().getControlCommandType())))) {
						processContolActionPark(pendingWorkAssignments, controlAction);
					} else if (ControlCommandType.KEEP.equals(controlAction.getControlCommandType()) &&
							(JobExecutionOrderEnum.SINGLE.equals(controlAction.getMoveExecutionOrder()) || controlAction.isUnderway())) {

						LOGGER.debug("No dispatch required, need to reschedule existing job step projections." + controlAction);
						processContolActionKeep(controlAction);

					} else if (ControlCommandType.CANCEL.equals(controlAction.getControlCommandType())) {

						processControlActionCancel(pendingWorkAssignments, controlAction);
					}

				} catch (Exception exception) {
					LOGGER.error("Error preDispatching ControlAction: " + controlAction, exception);
				}
			}
		}
		return pendingWorkAssignments;
	}

	@Nullable
	protected ISolveContext buildSolveContext(SimPool inPool) {

		// A null snapshot means reading the model failed; with no moves or no workers there is
		// nothing for the solver to do.
		AhtProblemSnapshot snapshot = getSnapshot(inPool);
		if (snapshot == null || snapshot.getMoves().isEmpty() || snapshot.getWorkers().isEmpty()) {
			return null;
		}

		DefaultAhtSolveContext solveContext = prepareDefaultSolveContext();
		// These properties tell the solver which Groovy data provider, strategy and configuration
		// provider to load, and hand it the prepared snapshot, action builder, job step planner
		// and calculator resources.
		solveContext.setProperty("DATA_PROVIDER", DATA_PROVIDER);
		solveContext.setProperty("SOLVE_STRATEGY", STRATEGY);
		solveContext.setProperty("CONFIG_PROVIDER", CONFIG_PROVIDER);
		solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", snapshot);
		solveContext.setProperty("OPTIONAL_CONTROL_ACTION_BUILDER", getControlActionBuilder(snapshot));
		solveContext.setProperty("OPTIONAL_JOB_STEP_PLANNER", getJobStepPlanner(snapshot.getModel()));
		solveContext.setProperty("OPTIONAL_INPUT_CALCULATOR_RESOURCES", getInputCalculatorResources());
		solveContext.setProperty("OPTIONAL_SOLUTION_CALCULATOR_RESOURCES", getSolutionCalculatorResources());

		return solveContext;

	}


	/**
	 * Reads the pool's model at the current simulation instant and validates it before use.
	 */
	private IAhtModel readModel(SimPool inPool, AhtProblemSnapshot inAhtSchedulerConfiguration) throws AssertionCollectorException {
		Calendar snapshotTime = Calendar.getInstance();
		snapshotTime.setTime(getController().getSimulationStartTime());
		Date startTime = snapshotTime.getTime();
		// Simulation time is in seconds and is narrowed to int before being added to the start
		// time, e.g. a start of 08:00 and a simulation time of 3600 give a snapshot time of 09:00.
		snapshotTime.add(Calendar.SECOND, Long.valueOf(getController().getSimulationTime()).intValue());

		AgvSchedulerSimModelReader reader = new AgvSchedulerSimModelReader(getWorldModel(), inPool, snapshotTime.getTime(), startTime, inAhtSchedulerConfiguration);
		IAhtModel model = reader.readModel();
		reader = null;
		// Failed model assertions throw AssertionCollectorException, which getSnapshot catches and
		// turns into a null snapshot.
		new AgvModelAssertions(model).doAssert();
		return model;

	}

	@Nullable
	private AhtProblemSnapshot getSnapshot(SimPool inPool) {

		AhtProblemSnapshot snapshot;

		try {
			// The configured snapshot carries the move kinds, zone types and job step models; the
			// model read from the world supplies the moves, workers and zones.
			snapshot = createConfiguredSnapshot();
			IAhtModel model = readModel(inPool, snapshot);
			snapshot.setSnapshotTime(model.getSnapshotTime());
			snapshot.setMoves(model.getMoves());
			// Each move's kind is replaced by the configured kind with the same name key, so moves
			// refer to the snapshot's configured kind objects rather than the reader's.
			for (IAhtMove move : snapshot.getMoves()) {
				move.setMoveKind(snapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
			}
			snapshot.setWorkers(model.getWorkers());
			snapshot.setZones(model.getZones());
			// Zone types are swapped for the configured instances the same way; the cast assumes
			// every zone is an AhtZone.
			for (IAhtZone zone : snapshot.getZones()) {
				((AhtZone) zone).setZoneType((ZoneType) snapshot.getZoneTypes().findByNameKey(zone.getZoneType().getNameKey()));
			}
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
		return snapshot;
	}

	private AhtProblemSnapshot createConfiguredSnapshot() {
		try {
			// The configuration reader is created from the Groovy script at CONFIGURATION_READER;
			// checked I/O and business violations are rethrown unchecked as BizFailure.
			IAgvModelConfigurationReader reader = (IAgvModelConfigurationReader) ArgoTestUtil.createGroovyClassInstance(CONFIGURATION_READER);
			return reader.readAgvModelConfiguration();
		} catch (IOException e) {
			throw BizFailure.wrap(e);
		} catch (BizViolation inBizViolation) {
			throw BizFailure.wrap(inBizViolation);
		}
	}

	private IAhtJobStepPlanner getJobStepPlanner(IAhtModel inModel) {
		// The planner comes from the job step agent, so job steps planned by the solver and those
		// projected for assignments use the same agent.
		return getJobStepAgent().getJobStepPlanner(inModel);
	}

	@NotNull
	private IAgvControlActionBuilder getControlActionBuilder(AhtProblemSnapshot inSnapshot) {
		// The builder is given the snapshot's job step models, so it must be created after the
		// configured snapshot has been read.
		return new SimAgvControlActionBuilder(inSnapshot.getJobStepModels().getCollection());
	}

	/**
	 * Debug-only dump of the solver result, with each related action logged directly after its
	 * primary action.
	 */
	private static void logSchedulerResult(IAgvSchedulerSolveCompletionEvent inEvent) {
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		for (IAhtControlAction controlAction : inEvent.getControlActions()) {
			logControlAction(controlAction);
			if (controlAction.getRelatedControlAction() != null) {
				LOGGER.debug("Related action...");
				logControlAction(controlAction.getRelatedControlAction());
			}
		}
	}

	/**
	 * Null workers or moves are printed as null rather than dereferenced.
	 */
	private static void logControlAction(IAhtControlAction inControlAction) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ControlAction Type=" + inControlAction.getControlActionType() +
					", Worker=" + (inControlAction.getWorker() == null ? null : inControlAction.getWorker().getNameKey()) +
					", Move=" + (inControlAction.getMove() == null ? null : inControlAction.getMove().getNameKey()) +
					", Order=" + inControlAction.getMoveExecutionOrder() +
					", Assigned=" + inControlAction.isAssigned());
		}
	}

	/**
	 * Laden here means the work already has a transport assignment that canCancel refuses; work
	 * with no assignment, or a null work, is not laden.
	 */
	private static boolean isWorkLaden(SimWork inWork) {
		if (inWork == null || inWork.getTransportAssignment() == null) {
			return false;
		}
		if (canCancel(inWork.getTransportAssignment())) {
			return false;
		} else {
			LOGGER.debug("Move is at Laden State " + inWork);
			return true;
		}
	}

	/**
	 * Builds one receive assignment for the dispatched move, adding the twin's related work when
	 * both start in the same block, and sets its start time and projected job steps.
	 */
	private void processControlActionDispatch(List<SimAssignment> inOutPendingAssignments, IAhtControlAction inControlAction) {
		LOGGER.debug("PreDispatching Unit move for control action: " + inControlAction);
		Date simulationStartTime = getController().getSimulationStartTime();
		// Times are converted to seconds since the simulation start, the same scale as simulation
		// time.
		long startTime = (inControlAction.getEstimatedStartTime().getTime() - simulationStartTime.getTime()) / 1000;

		// LOAD moves take the crane time of the deliver stage and other kinds that of the receive
		// stage.
		IAhtDriveStage driveStage = "LOAD".equals(inControlAction.getMove().getMoveKind().getNameKey()) ? AhtDriveStage.DELIVER_STAGE : AhtDriveStage.RECEIVE_STAGE;
		Date estimatedMoveTime = inControlAction.getMove().getEstimatedCraneMoveTime(driveStage);
		// A missing crane estimate becomes 0, which makes the dispatch time below 0; otherwise the
		// earlier value wins, e.g. start 300 and crane time 240 dispatch at 240.
		long unitTime = estimatedMoveTime == null ? 0 : (estimatedMoveTime.getTime() - simulationStartTime.getTime()) / 1000;

		LOGGER.debug("Unit EMT: " + unitTime + " Start time: " + startTime);

		SimChe che = getWorldModel().getChe(inControlAction.getWorker().getNameKey());
		List<SimInstruction> instructions = new ArrayList<>();

		// The dispatched work is the first instruction of the new assignment.
		SimWork pendingWork = preDispatchUnitMoveToWa(inControlAction);
		instructions.add(pendingWork);

		// The related action is pre-dispatched even for single moves, so its unit and work
		// attributes are updated either way.
		IAhtControlAction relatedAction = inControlAction.getRelatedControlAction();
		SimWork relatedWork = relatedAction != null ? preDispatchUnitMoveToWa(relatedAction) : null;
		// For non-single orders the related work joins this assignment only when both works start
		// in the same block; otherwise it stays out of the assignment.
		if (!JobExecutionOrderEnum.SINGLE.equals(inControlAction.getMoveExecutionOrder()) && relatedWork != null) {
			if (pendingWork.getFromLocation().getBlock().equals(relatedWork.getFromLocation().getBlock())) {
				instructions.add(relatedWork);
			} else {
				preDispatchUnitMoveToWa(inControlAction.getRelatedControlAction());
			}
		}

		// Creates the assignment as an ITV receive and marks its work as planned and not yet
		// dispatched.
		SimAssignment workAssignment = getPendingDispatchWorkAssignment(che, instructions);
		inOutPendingAssignments.add(workAssignment);

		long dispatchTime = Math.min(startTime, unitTime);
		workAssignment.setStartTime(dispatchTime);

		// DISPATCH replaces any previous job step projection with a fresh one from the job step
		// agent at the dispatch time.
		createOrUpdateJobStepProjection(ControlCommandType.DISPATCH, workAssignment, dispatchTime);

		LOGGER.debug("Updated job step estimates for work assignment: " + workAssignment);
	}

	/**
	 * Turns a park action into a reposition assignment unless the vehicle's reposition status is
	 * COMPLETE.
	 */
	private void processContolActionPark(List<SimAssignment> inOutPendingAssignments, IAhtControlAction inControlAction) {
		String cheId = inControlAction.getWorker().getNameKey();
		SimChe che = getWorldModel().getChe(cheId);

		if (!DriveInstructionStatusEnum.COMPLETE.equals(che.getAttribute("repositionStatus"))) {
			LOGGER.debug("PreDispatching Driving move for control action: " + inControlAction);

			// The transfer zones the vehicle may park in are attached to the assignment as its
			// reposition list.
			List<Serializable> potentialTZs = getPotentialTZsFromControlAction(inControlAction);

			List<SimInstruction> instructions = new ArrayList<>();
			SimReposition reposition = new SimReposition(cheId);
			reposition.setAttribute("repositionStatus", DriveInstructionStatusEnum.PLANNED);
			instructions.add(reposition);
			// The vehicle is marked PLANNED as well as the instruction.
			che.setAttribute("repositionStatus", DriveInstructionStatusEnum.PLANNED);

			SimAssignment assignment = new SimAssignment(che, instructions);
			assignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_REPOSITION);
			assignment.setAttribute("repositionTzList", potentialTZs);
			inOutPendingAssignments.add(assignment);
		}
	}

	/**
	 * Cancels the job the action points at: a started assignment is marked rejected and returned
	 * for handling, and an unstarted one is removed from its vehicle's queue.
	 */
	private void processControlActionCancel(List<SimAssignment> inOutPendingAssignments, IAhtControlAction inControlAction) {
		LOGGER.debug("Cancel control action " + inControlAction);
		SimAssignment assignment = findAssignmentInModel(inControlAction);
		if (assignment != null) {
			// Assignments that canCancel refuses, such as ITV deliveries, are left untouched and
			// only logged.
			if ((canCancel(assignment))) {
				if (assignment.getCurrentStep() != null) {
					assignment.setAttribute("assignmentStatus", WaStatusEnum.REJECTED);
					// The rejected assignment is returned with the new assignments, so whoever
					// applies them sees the rejection.
					inOutPendingAssignments.add(assignment);
					for (SimUnit unit : assignment.getAssignedUnits()) {
						for (SimWork work : unit.getPlans()) {
							// Only work still tied to this assignment goes back to planned; work
							// moved to another assignment keeps its state.
							if (assignment.equals(work.getTransportAssignment())) {
								work.setMoveStage(WiMoveStageEnum.PLANNED);
								work.setAttribute("workIsItvDispatch", Boolean.FALSE);
							}
						}
					}
					LOGGER.debug(assignment.getId() + " is scheduled to be Cancelled");
				} else {
					//assignment hasn't started yet
					assignment.getChe().getPendingAssignments().remove(assignment);
					LOGGER.debug(assignment.getId() + " is removed from pending assignment for " + assignment.getChe().getId());
					for (SimWork work : assignment.getAssignedWork()) {
						if (assignment.equals(work.getTransportAssignment())) {
							work.setTransportAssignment(null);
						}
					}
				}
			} else {
				LOGGER.debug("Cannot cancel Work assignment=" + assignment.getId() + "; the move is Laden already.");
			}
		} else {
			LOGGER.error("Could not find assignment for control action with command type " + inControlAction.getControlCommandType() +
					" job key " + inControlAction.getMove().getJobGKey());
		}
	}

	/**
	 * Move purpose decides first; only assignments that are neither delivery nor reposition defer
	 * to the assignment's own isCancellable.
	 */
	private static boolean canCancel(SimAssignment inAssignment) {
		WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inAssignment.getAttribute("assignmentMovePurpose");
		if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
			//don't preempt ITV deliver assignments
			return false;
		} else if (WaMovePurposeEnum.ITV_REPOSITION.equals(movePurpose)) {
			// reposition assignments can always be preempted
			return true;
		} else {
			return inAssignment.isCancellable();
		}
	}

	/**
	 * Also writes the chosen time onto the assignment as its start time before returning it.
	 */
	private long resolveDispatchTime(IAhtControlAction inControlAction, SimAssignment inWorkAssignment) {
		Date simulationStartTime = getController().getSimulationStartTime();
		Date estimatedStartTime = inControlAction.getEstimatedStartTime();
		// Here the scheduler estimate is measured in seconds from the simulation start time. The
		// later of it and the current simulation time wins, e.g. now 500 and estimate
		// 450 give 500; a missing estimate becomes 0, so the current time is used.
		long schedulerDispatchTime = estimatedStartTime == null ? 0 : (estimatedStartTime.getTime() - simulationStartTime.getTime()) / 1000;
		long dispatchTime = getController().getSimulationTime();
		dispatchTime = dispatchTime > schedulerDispatchTime ? dispatchTime : schedulerDispatchTime;
		inWorkAssignment.setStartTime(dispatchTime);
		return dispatchTime;
	}


	/**
	 * The assignment is always tagged ITV_RECEIVE; only SimWork instructions are reset to planned
	 * and flagged as not dispatched.
	 */
	private static SimAssignment getPendingDispatchWorkAssignment(SimChe inChe, List<SimInstruction> inInstructions) {
		SimAssignment assignment = new SimAssignment(inChe, inInstructions);
		assignment.setAttribute("assignmentMovePurpose", WaMovePurposeEnum.ITV_RECEIVE);
		for (SimInstruction instruction : inInstructions) {
			if (instruction instanceof SimWork) {
				SimWork work = (SimWork) instruction;
				work.setMoveStage(WiMoveStageEnum.PLANNED);
				work.setAttribute("workIsItvDispatch", Boolean.FALSE);
			}
		}
		return assignment;
	}

	/**
	 * DISPATCH rebuilds the projected steps from scratch while KEEP asks the job step agent to
	 * revise the existing ones; any other command type leaves them unchanged.
	 */
	private void createOrUpdateJobStepProjection(ControlCommandType inControlActionType, SimAssignment inWorkAssignment, long inDispatchTime) {
		if (ControlCommandType.DISPATCH.equals(inControlActionType)) {
			inWorkAssignment.getProjectedSteps().clear();
			inWorkAssignment.getProjectedSteps().addAll(getJobStepAgent().getJobSteps(inWorkAssignment, inDispatchTime));
		}
		if (ControlCommandType.KEEP.equals(inControlActionType)) {
			getJobStepAgent().reviseJobSteps(inWorkAssignment, inDispatchTime);
		}
	}

	/**
	 * Re-projects an existing assignment that has not started, putting it back on its vehicle's
	 * pending queue if it was missing; a missing or started assignment is only logged, and the
	 * result may be null.
	 */
	private SimAssignment processContolActionKeep(IAhtControlAction inControlAction) {
		SimAssignment wa = findAssignmentInModel(inControlAction);
		if (wa != null && wa.getCurrentStep() == null) {
			if (!wa.getChe().getPendingAssignments().contains(wa)) {
				wa.getChe().getPendingAssignments().add(wa);
			}
			// The revision uses the later of the scheduler's start estimate and the current
			// simulation time.
			createOrUpdateJobStepProjection(inControlAction.getControlCommandType(), wa, resolveDispatchTime(inControlAction, wa));
		} else {
			LOGGER.error("Skipping JSP update for control action with command type " + inControlAction.getControlCommandType() +
					" job key " + inControlAction.getMove().getJobGKey());
		}
		return wa;
	}


	@Nullable
	private SimAssignment findAssignmentInModel(IAhtControlAction inControlAction) {
		Serializable assignmentId = inControlAction.getMove().getJobGKey();
		SimChe che = getWorldModel().getChe(inControlAction.getWorker().getNameKey());

		if (assignmentId != null) {
			SimAssignment currentAssignment = che.getCurrentAssignment();
			if (currentAssignment != null && currentAssignment.getId().equals(assignmentId)) {
				LOGGER.debug("Found Assignment (current) " + currentAssignment + " job step=" + currentAssignment.getCurrentStep());
				return currentAssignment;
			}
			for (SimAssignment pendingAssignment : che.getPendingAssignments()) {
				if ((pendingAssignment.getId()).equals(assignmentId)) {
					LOGGER.debug("Found Assignment (pending) " + pendingAssignment + " for worker " + che.getId());
					return pendingAssignment;
				}
			}
		}
		LOGGER.debug("Cannot Find Assignment=" + assignmentId + " for worker " + che.getId());
		return null;
	}

	/**
	 * A failed solve status, or a BizViolation, adds nothing for that context, and the next
	 * context still runs.
	 */
	private Collection<SimAssignment> runSolverLocally(Collection<ISolveContext> inSolveContexts) {
		List<SimAssignment> assignments = new ArrayList<>();
		for (ISolveContext solveContext : inSolveContexts) {
			try {
				ISolveStatusEvent statusEvent = SimulationTestUtils.runScheduler(solveContext);
				if (statusEvent.isSuccess()) {
					IAgvSchedulerSolveCompletionEvent event = (IAgvSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
					assignments.addAll((createAssignmentsFromEvent(event)));
				}
			} catch (BizViolation bv) {
				LOGGER.error(bv.getMessage(), bv);
			}
		}
		return assignments;
	}

	/**
	 * Sets the base properties shared by every solve; buildSolveContext adds the per-pool ones
	 * afterwards.
	 */
	protected DefaultAhtSolveContext prepareDefaultSolveContext() {

		DefaultAhtSolveContext solveContext = getDefaultSolveContext();
		solveContext.setProperty("USER_CONTEXT", SYSTEM_USER_CONTEXT);
		solveContext.setProperty("PROBLEM_TO_SOLVE", PROBLEM_TYPE);
		solveContext.setProperty("SOLVER", SOLVER_CLASS);
		solveContext.setProperty("PROBLEM_SOLUTION", PROBLEM_SOLUTION_CLASS);
		// OPL data is written under the build test results folder.
		solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
		return solveContext;
	}

	/**
	 * Override point for subclasses that need a different solve context type.
	 */
	protected DefaultAhtSolveContext getDefaultSolveContext() {
		return new DefaultAhtSolveContext();
	}

	protected AhtJobStepServiceAgent getJobStepAgent() {
		// The job step agent is looked up from the controller by its service name on every call.
		return (AhtJobStepServiceAgent) getController().getAgent("AHT_JOB_STEP_SERVICE");
	}

	/**
	 * Copies the scheduler's chosen transfer types and transfer locations onto the unit and work
	 * and marks the work planned; returns null when the move's work is not in the world model.
	 */
	protected SimWork preDispatchUnitMoveToWa(IAhtControlAction inControlAction) {
		String workId = inControlAction.getMove().getNameKey();
		SimWork work = findWorkInModel(workId);
		if (work == null) {
			LOGGER.error("Could not find work for control action move: " + inControlAction.getMove().getNameKey());
			return null;
		}
		QueueServerClass preferredTransferTypeAtOrigin = getQueueServerClass(inControlAction.getTransferTypeAtOrigin());
		TransferLocationEnum prefTransferLocAtOrig = inControlAction.getOriginWaypoint().getTransferLocationEnum();
		QueueServerClass preferredTransferTypeAtDest = getQueueServerClass(inControlAction.getTransferTypeAtDestination());
		TransferLocationEnum prefTransferLocAtDest = inControlAction.getDestinationWaypoint().getTransferLocationEnum();

		// The origin transfer type becomes the unit's stowage requirement and the destination type
		// the work's decking restriction.
		work.getUnit().setAttribute("unitRequiredStowageType", getStowageRestrictionEnum(preferredTransferTypeAtOrigin));
		work.getUnit().setAttribute("unitPreferredXferLocation", prefTransferLocAtOrig);
		work.setAttribute("workDeckingRestriction", getDeckingRestrictionEnum(preferredTransferTypeAtDest));
		work.setAttribute("workPreferredXferLocation", prefTransferLocAtDest);
		work.setMoveStage(WiMoveStageEnum.PLANNED);

		// An execution order that converts to null leaves any earlier dispatch order attribute in
		// place.
		Long dispatchOrder = inControlAction.getMoveExecutionOrder().convertTo();
		if (dispatchOrder != null) {
			work.setAttribute("workItvDispatchOrder", dispatchOrder);
		}
		LOGGER.debug("PreDispatching Unit move for control action: " + inControlAction);

		return work;
	}

	@Nullable
	private SimWork findWorkInModel(String inWorkId) {
		Collection<SimPOW> pows = getWorldModel().getPOWs();
		for (SimPOW pow : pows) {
			for (SimWorkQueue queue : pow.getWorkQueues().values()) {
				for (SimWork work : queue.getWork()) {
					if (work.getId().equals(inWorkId)) {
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
	protected List<Serializable> getPotentialTZsFromControlAction(@NotNull final IAhtControlAction inControlAction) {
		List<Serializable> potentialTZs = new ArrayList<>();
		if (inControlAction.getMove() == null) {
			return potentialTZs;
		}
		if (inControlAction.getMove() instanceof AhtParkingMove) {
			IAhtZone zone = ((AhtParkingMove) inControlAction.getMove()).getParkingZone();
			if (zone == null) {
				LOGGER.warn("Parking zone associated with inControlAction is null. Cannot determine potential TZs. Move is "
									+ inControlAction.getMove());
				return potentialTZs;
			}

			Collection<IAhtWaypoint> tzWaypoints = zone.getEligibleWaypoints(inControlAction.getMove().getInstructionType());
			if (tzWaypoints == null) {
				LOGGER.warn(
						"Could not find any transfer zones associated with AhtZone[ " + zone.getNameKey() + "] for the parking type [" +
								inControlAction.getMove().getInstructionType().getNameKey());
				return potentialTZs;
			}
			AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();
			for (IAhtWaypoint waypoint : tzWaypoints) {
				for (SimBin bin : worldModel.getBlocks()) {
					// A waypoint qualifies when its gkey equals the id of a block flagged isTz
					// that has children; one entry is added per matching waypoint and block pair.
					if (Boolean.TRUE.equals(bin.getAttribute("isTz")) && !bin.getChildren().isEmpty()) {
						if (waypoint.getGkey().equals(bin.getId())) {
							potentialTZs.add(bin.getId());
						}
					}
				}
			}
			return potentialTZs;
		}
		return potentialTZs;
	}

	/**
	 * Assumes the controller's world model is an AutomationWorldModel; any other type fails with a
	 * class cast.
	 */
	protected AutomationWorldModel getWorldModel() {
		return (AutomationWorldModel) getController().getWorldModel();
	}

	protected static final UserContext SYSTEM_USER_CONTEXT = UserContextUtils.getSystemUserContext();
	/**
	 * Solver, problem type and solution class are passed to the solve context by name.
	 */
	private static final String SOLVER_CLASS = SchedulerLightSolver.class.getName();
	private static final String PROBLEM_TYPE = ControlProblemTypeEnum.AHT_SCHEDULER.getId();
	private static final String PROBLEM_SOLUTION_CLASS = IAgvSchedulerSolveCompletionEvent.class.getName();
	public static final String SERVICE_NAME = "AHT_SCHEDULER_SERVICE";
	/**
	 * Default run interval, for the same interval that the stale-move check doubles.
	 */
	public static final int DEFAULT_RUN_INTERVAL = 60;

	private static final Logger LOGGER = Logger.getLogger(BaseAhtSchedulerServiceAgent.class);
	/**
	 * Groovy script paths that buildSolveContext sets as the data provider, strategy and
	 * configuration provider properties.
	 */
	private static final String DATA_PROVIDER = "testdata/groovy/agv/snapshot/AgvSimulationDataProvider.groovy";
	private static final String STRATEGY = "extension/system/agv/basic/AgvSchedulerBasicSolveStrategy.groovy";
	private static final String CONFIG_PROVIDER = "extension/system/agv/basic/AgvSchedulerBasicConfigProvider.groovy";
	/**
	 * Script loaded by createConfiguredSnapshot to build the configured snapshot.
	 */
	public static final String CONFIGURATION_READER = "extension/system/agv/basic/AgvModelBasicConfigurationReader.groovy";
}
