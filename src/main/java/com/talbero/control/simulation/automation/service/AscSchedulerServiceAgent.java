/*
 * Runs one ASC scheduling pass per call and returns the assignments the simulation should queue
 * next. When an ASC scheduler configuration is present and enabled, it drops queued ASC dispatch
 * events and picks the ASC blocks that have an ASC working in them or in their transfer zones. It
 * builds one solve context per block that has moves and solves them locally or through the remote
 * helper. Solver moves become start-time-sorted assignments, followed by non-imminent pending
 * assignments. Otherwise it re-queues orphaned planned-work assignments by estimated move time and
 * drains each ASC's pending queue. The model-logging flag is read lazily from the Groovy
 * configuration and cached in _writeResult.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.event.SimEventTypeCheTypeFilter;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimPositionable;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.reader.AscSchedulerSimModelReader;
import com.talbero.control.simulation.automation.model.reader.IAscSchedulerSimModelReader;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.control.simulation.mule.SimulationMuleHelper;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Simulation agent that schedules ASC work.
 * <p/>
 * The agent reads a model for each ASC block that has a worker, then runs the solver.
 * <p/>
 * The results from the solver are used to create the ASC assignments.
 *
 */

public class AscSchedulerServiceAgent
        extends AbstractSimulationAgent
        implements IAscSchedulerServiceAgent {

    /**
     * Uses SERVICE_NAME as the agent id; the other constructor lets a caller register the agent
     * under a different id.
     */
    public AscSchedulerServiceAgent() {
        super(SERVICE_NAME);
    }

    public AscSchedulerServiceAgent(String inId) {
        super(inId);
    }

    /**
     * Solver-produced assignments always come first in the result, and pending assignments of ASCs
     * follow. In the enabled branch the pending queues are copied, not cleared. Queues that
     * resetPendingAssignment already polled during solving contribute nothing here.
     */
    public
    @Override
    List<SimAssignment> schedule() {
        //the objective is choose which works and cranes should be passed to asc scheduler and return with ASC moves

        //collect all assignments:
        //  - moves from the result of the solver
        //  - pending assignments of ASCs whose work is not imminent

        List<SimAssignment> newAssignments = new ArrayList<SimAssignment>();
        AutomationWorldModel worldModel = getWorldModel();
        SimAscSchedulerConfiguration config = getSchedulerConfig();
        // A missing ASC_CFG entry and an explicit disable both lead to the fallback branch, which
        // does not call the solver.
        if (config != null && !config.isSchedulerRunDisabled()) {

            LOGGER.debug("Attempt to cancel CHE_DISPATCH event by ASC Scheduler");
            // Removes queued CHE_DISPATCH events whose CHE type matches isAsc before new ASC
            // assignments are produced for this pass.
            getController().cancelEvent(new SimEventTypeCheTypeFilter("CHE_DISPATCH", "isAsc"));

            Collection<SimBin> blocks = worldModel.getBlocks();
            Collection<SimBin> ascBlocks = new ArrayList<SimBin>();
            for (SimBin block : blocks) {
                // The block attribute must be exactly Boolean.TRUE, so a null or missing isAsc
                // excludes the block, as does a block with no ASC located in it or its transfer
                // zones.
                if (Boolean.TRUE.equals(block.getAttribute("isAsc")) &&
                        hasWorker(block)) {
                    ascBlocks.add(block);
                }
            }

            // Blocks whose model has no moves or fails to read are dropped inside runSolver, so
            // this may add nothing.
            newAssignments.addAll(runSolver(ascBlocks));

            for (SimChe asc : worldModel.getChes()) {
                if (asc.isAsc()) {
                    List<SimAssignment> assignments = new ArrayList<SimAssignment>(asc.getPendingAssignments());
                    // For the AscLTSchedulerServiceAgent subclass, pending assignments are never
                    // re-added here.
                    if (!(this instanceof AscLTSchedulerServiceAgent)) {
                        for (SimAssignment assignment : assignments) {
                            // Only the first assigned work decides the horizon, so each pending
                            // assignment is expected to carry at least one work.
                            SimWork work = assignment.getAssignedWork().get(0);
                            ControlAscTimeHorizonEnum horizon = (ControlAscTimeHorizonEnum) work.getAttribute("workHorizon");
                            // A null workHorizon is not IMMINENT, so assignments with no horizon
                            // yet are kept.
                            if (!ControlAscTimeHorizonEnum.IMMINENT.equals(horizon)) {
                                newAssignments.add(assignment);
                            }
                        }
                    }
                }
            }
            return newAssignments;
        } else {

            LOGGER.info("Scheduler run disabled or configuration not present in model");

            // A MultiValueMap over a TreeMap groups assignments by workEstimatedMoveTime in
            // ascending key order. Equal times share one key and keep insertion order. Keys must
            // be non-null and mutually comparable for the TreeMap to order them.
            MultiMap map = MultiValueMap.decorate(new TreeMap());
            for (SimBin bin : worldModel.getBlocks()) {
                for (SimPositionable pos : bin.getOccupants()) {
                    if (pos instanceof SimWork) {
                        SimWork work = (SimWork) pos;
                        // Only PLANNED works that are neither Delivery nor Receival moves are
                        // considered for re-queueing.
                        if (WiMoveStageEnum.PLANNED.equals(work.getAttribute("workMoveStage"))
                                && !WiMoveKindEnum.Delivery.equals(work.getAttribute("workMoveKind"))
                                && !WiMoveKindEnum.Receival.equals(work.getAttribute("workMoveKind"))) {

                            SimAssignment cheAssignment = work.getCheAssignment();
                            if (cheAssignment != null && cheAssignment.getChe().isAsc()) {
                                List<SimAssignment> allAssignments = new ArrayList<SimAssignment>(cheAssignment.getChe().getCompletedAssignments());
                                allAssignments.addAll(cheAssignment.getChe().getPendingAssignments());
                                // The current assignment may be null; adding it does not affect
                                // the contains check below.
                                allAssignments.add(cheAssignment.getChe().getCurrentAssignment());

                                // An assignment found nowhere in the ASC's completed, pending or
                                // current work is orphaned, so it is re-offered to the simulation.
                                if(!allAssignments.contains(cheAssignment)){
                                    map.put(cheAssignment.getAssignedWork().get(0).getAttribute("workEstimatedMoveTime"), cheAssignment);
                                    LOGGER.debug(cheAssignment.getId() + " added back to pending assignment");
                                }
                            }
                        }
                    }
                }
            }
            // values() flattens the grouped entries in ascending move-time order. For example,
            // times 300, 120 and 120 yield the two 120 assignments first.
            for (Object obj : map.values()) {
                SimAssignment assignment = (SimAssignment) obj;
                newAssignments.add(assignment);
            }

            // Pending ASC assignments are appended after the orphaned ones. Each queue is then
            // cleared, so the CHE holds no pending work until the returned list is applied.
            for (SimChe che : worldModel.getChes()) {
                if (!che.isAsc()) {
                    continue;
                }
                Queue<SimAssignment> pendingAssignments = che.getPendingAssignments();

                if (!pendingAssignments.isEmpty()) {
                    newAssignments.addAll(pendingAssignments);
                    LOGGER.debug(che.getId() + " pending assignment is added back");
                    pendingAssignments.clear();
                }
            }
            return newAssignments;
        }
    }

    /**
     * Scans every CHE whose isAsc attribute is TRUE and stops at the first match. The ASC counts
     * if its location block equals the block, or equals the transfer bin of any of the block's
     * transfer zone associations. For example, an ASC standing in block A's transfer zone makes A
     * eligible.
     */
    private boolean hasWorker(SimBin inBlock) {
        for (SimChe che : getWorldModel().getChes()) {
            if (Boolean.TRUE.equals(che.getAttribute("isAsc"))) {
            	
            	//first, check if ASC is working in block. If yes, return true.
            	SimBin cheLocation = che.getLocation().getBlock();
            	if (inBlock.equals(cheLocation)) {
                    return true;
                }

				// Second, check if ASC is working in block's transfer zone(s). If yes, return true.
            	for (SimTransferZoneAssociation tza : inBlock.getTransferZoneAssociations()) {
            		if(tza.getTransferBin().equals(cheLocation)) {
            			return true;
            		}
            	}
            }
        }
        return false;
    }

    private
    @Nullable
    SimAscSchedulerConfiguration getSchedulerConfig() {
        // The world model must hold a CONFIG map; an absent ASC_CFG entry yields null, which
        // callers treat as no configuration.
        Map<String, Serializable> configs = (Map<String, Serializable>) getWorldModel().get("CONFIG");
        return (SimAscSchedulerConfiguration) configs.get("ASC_CFG");
    }

    
    public
    @Override
    long getRunInterval() {
        SimAscSchedulerConfiguration config = getSchedulerConfig();
        // Falls back to DEFAULT_RUN_INTERVAL when the world model carries no scheduler
        // configuration.
        return config != null ? config.getSchedulerRunInterval() : DEFAULT_RUN_INTERVAL;
    }

    private Collection<SimAssignment> runSolver(Collection<SimBin> inAscBlocks) {

        // Contexts are built first, so blocks that yield no context are never sent to either
        // solver path.
        Collection<ISolveContext> solveContexts = buildSolveContexts(inAscBlocks);
        LOGGER.debug("ASC Scheduler triggered at " + getController().getSimulationTime() + " " + getController().getSimulationRelativeTime());
        // The singleton helper's flag alone decides between one batched remote call and per-block
        // local solves.
        if (SimulationMuleHelper.getInstance().isSolveRemotely()) {
            LOGGER.debug("Solving Remotely");
            return runSolverRemotely(solveContexts);
        } else {
            LOGGER.debug("Solving Locally");
            return runSolverLocally(solveContexts);
        }
    }

    /**
     * Solves each block independently. A BizViolation is logged and only that block is skipped,
     * and an unsuccessful status contributes nothing. Pending queues are reset only when the event
     * reports that scheduling was required.
     */
    private Collection<SimAssignment> runSolverLocally(Collection<ISolveContext> inSolveContexts) {
        List<SimAssignment> assignments = new ArrayList<SimAssignment>();
        for (ISolveContext solveContext : inSolveContexts) {
            try {
                LOGGER.debug("Solving ASC block " + solveContext.getProperty("ASC_BLOCK_GKEY") + " at " + getController().getSimulationTime());
                final ISolveStatusEvent statusEvent = SimulationTestUtils.runScheduler(solveContext);

                if (statusEvent.isSuccess()) {

                    // The cast relies on PROBLEM_SOLUTION being AscSolveCompletionEvent in the
                    // context built by buildSolveContexts.
                    AscSolveCompletionEvent event = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                     if (event.isSchedulingRequired()) {
                         assignments.addAll(createAssignmentsFromEvent(event));
                         // Workers come from the original model, not the results, so every ASC
                         // sent to the solver has its pending queue drained.
                         IndexSet<IAscWorker> workers = event.getOriginalModel().getWorkers();
                         assignments.addAll(resetPendingAssignment(workers));
                     }

                }
            }
            catch (BizViolation bv) {
                LOGGER.error(bv.getMessage(), bv);
            }
        }
        return assignments;
    }

    /**
     * Returns one assignment per solver move that is not in progress, that has a matching planned
     * SimWork and whose worker maps to a known CHE. Each such work is stamped with its estimated
     * move time, crane and horizon. The result is sorted by simulation start time.
     */
    protected Collection<SimAssignment> createAssignmentsFromEvent(AscSolveCompletionEvent inEvent) {
        if (!inEvent.isSchedulingRequired()) {
            LOGGER.debug("Asc Scheduler did not run for block " + inEvent.getOriginalModel().getBlockName());
            return Collections.<SimAssignment>emptyList();
        }

        AutomationWorldModel worldModel = getWorldModel();
        Date currentTime = getController().getSimulationRelativeTime();
        long simTime = getController().getSimulationTime();
        // The job step agent is looked up by its registered name and is needed for every created
        // assignment's projected steps.
        AscJobStepServiceAgent jobStepAgent = (AscJobStepServiceAgent) getController().getAgent("ASC_JOB_STEP_SERVICE");
        List<SimAssignment> assignments = new ArrayList<SimAssignment>();
        IAscModel resultsModel = inEvent.getResultsModel();

        for (IAscWorker ascWorker : resultsModel.getWorkers()) {
            // The CHE may be null. That is only checked after the work lookup, so a missing CHE
            // still logs per move.
            SimChe che = worldModel.getChe(ascWorker.getNameKey());
            List<IAscMove> moves = ascWorker.getAssignedMoves();

            for (IAscMove ascMove : moves) {
                if (ascMove.isMoveInProgress()) {
                    LOGGER.debug("Ignoring ASC Move in progress:" + ascMove.getNameKey());
                    continue;
                }
                IAscUnit ascUnit = ascMove.getUnit();
                // The SimWork is found as the unit's plan keyed by the move's name key. A move
                // whose plan is gone is logged and skipped.
                SimUnit unit = worldModel.getUnit(ascUnit.getNameKey());
                SimWork work = unit.getPlan(ascMove.getNameKey());

                if (work == null) {
                    LOGGER.error("Could not find corresponding SimWork for ASC Move:" + ascMove.getNameKey());
                    continue;
                }

                if (che != null) {
                    // Each assignment wraps exactly one work as its only instruction.
                    SimAssignment assignment = new SimAssignment(che, Arrays.asList((SimInstruction) work));
                    assignments.add(assignment);

                    ascMove.getMoveSteps();
                    Date moveStart = ascMove.getStartTime();
                    // Converts the solver's absolute start into simulation seconds. With a move at
                    // 10:05:30 and relative time 10:00:00 the difference is 330 s, and with
                    // simTime 1000 the start becomes 1330. Integer division truncates, so 1999 ms
                    // counts as 1 s.
                    long startTime = (moveStart.getTime() - currentTime.getTime()) / 1000;
                    assignment.setStartTime(startTime + simTime);
                    // The work records the solver's absolute start Date, not the converted
                    // simulation seconds.
                    work.setAttribute("unitEstimatedMoveTime", moveStart);

                    work.setAttribute("unitAssignedCrane", ascWorker.getGkey());

                    // IMMINENT is sticky: once a work is imminent, the solver's horizon never
                    // overwrites it.
                    if (!ControlAscTimeHorizonEnum.IMMINENT.equals(work.getAttribute("workHorizon"))) {
                        work.setAttribute("workHorizon", ascMove.getTimeHorizon());
                    }
                    // The assignment copies the work's final horizon, whether it was kept or taken
                    // from the solver.
                    assignment.setAttribute("workHorizon", work.getAttribute("workHorizon"));

                    // Projected steps are computed from the assignment's already converted start
                    // time, so setStartTime must precede this call.
                    assignment.getProjectedSteps().addAll(jobStepAgent.getJobSteps(assignment, assignment.getStartTime()));
                } else {
                    LOGGER.error("Could not create assignment for worker and move: worker=" + ascWorker.getNameKey() + " moves=" + moves.size());
                }
                // Logged times are seconds relative to the simulation start, not to the current
                // time.
                LOGGER.debug("Move " + ascMove.getGkey() + " [" + ascMove.getIndex() + "] assigned to che " + ascWorker.getGkey() + " start time " + (secondsBetween(ascMove.getStartTime(), getController().getSimulationStartTime())) + " - " + (secondsBetween(ascMove.getEndTime(), getController().getSimulationStartTime())));
            }
        }
        // Collections.sort is stable, so assignments with equal start times keep their worker and
        // move order.
        Collections.sort(assignments, new Comparator<SimAssignment>() {
            @Override
            public int compare(SimAssignment inMove1, SimAssignment inMove2) {
                return Long.compare(inMove1.getStartTime(), inMove2.getStartTime());
            }
        });
        return assignments;
    }

    /**
     * Truncates toward zero and is negative when the first date is earlier. For example, 90500 ms
     * after the second date gives 90.
     */
    protected static long secondsBetween(Date inDate1, Date inDate2) {
        return (inDate1.getTime() - inDate2.getTime()) / 1000L;
    }


    @SuppressWarnings("unchecked")
	private Collection<SimAssignment> runSolverRemotely(Collection<ISolveContext> inSolveContexts) {
        Collection<SimAssignment> assignments = new ArrayList<SimAssignment>();

        if (inSolveContexts.isEmpty()) {
            return assignments;
        }

        Serializable mapKey = SimulationMuleHelper.getInstance().runAscSchedulerBlocks(getController().getSimulationTime(), (List) inSolveContexts);
        Map<Serializable, ISolveCompletionEvent> solutionEventMap = SimulationMuleHelper.getInstance().getCompletionEvent(mapKey);

        for (ISolveCompletionEvent solutionEvent : solutionEventMap.values()) {
            IAscModel model = ((AscSolveCompletionEvent) solutionEvent).getOriginalModel();
            // The event is re-fetched under its original model's block name, so the result map is
            // expected to be keyed by block name, matching the ASC_BLOCK_GKEY property.
            AscSolveCompletionEvent event = (AscSolveCompletionEvent) solutionEventMap.get(model.getBlockName());

            // Unlike the local path, pending queues are reset here even when scheduling was not
            // required. createAssignmentsFromEvent then returns an empty list.
            assignments.addAll(createAssignmentsFromEvent(event));
            IndexSet<IAscWorker> workers = event.getOriginalModel().getWorkers();
            assignments.addAll(resetPendingAssignment(workers));
        }
        return assignments;
    }

    /**
     * Drains each known worker's pending queue with poll. An assignment is kept only if its first
     * work is not IMMINENT, the work still names this assignment as its CHE assignment, it is not
     * already kept, and the unit still lists the work as a plan. Rejected assignments lose their
     * projected steps and instructions. Workers with no matching CHE are skipped.
     */
    protected List<SimAssignment> resetPendingAssignment(final IndexSet<IAscWorker> inWorkers) {

        AutomationWorldModel worldModel = getWorldModel();
        List<SimAssignment> candidates = new ArrayList<SimAssignment>();

        for (IAscWorker worker : inWorkers) {
            SimChe asc = worldModel.getChe(worker.getNameKey());
            if (asc == null) {
                continue;
            }
            Queue<SimAssignment> oldAssignments = asc.getPendingAssignments();

            while (!oldAssignments.isEmpty()) {
                SimAssignment assignment = oldAssignments.poll();
                SimWork simWork = assignment.getAssignedWork().get(0);
                // getCheAssignment must be non-null here, since equals is called on it.
                if (!ControlAscTimeHorizonEnum.IMMINENT.equals(simWork.getAttribute("workHorizon"))
                        && simWork.getCheAssignment().equals(assignment)
                        && !candidates.contains(assignment)
                        && simWork.getUnit().getPlans().contains(simWork)) {
                    candidates.add(assignment);
                } else {
                    assignment.getProjectedSteps().clear();
                    assignment.getAssignedInstructions().clear();
                }
            }
        }
        return candidates;
    }


    private Collection<ISolveContext> buildSolveContexts(Collection<SimBin> inAscBlocks) {

        try {
            // The flag is loaded once. If loading throws, it stays null, so the load is retried
            // next run and isWriteResult reports false meanwhile.
            if (_writeResult == null) {
                IAscConfigurationProvider ascConfig = (IAscConfigurationProvider) AscTestUtils.loadGroovyAt(getConfigProvider());
                _writeResult = ascConfig.isModelLoggingEnabled();
            }
        }
        catch (BizViolation | IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        Collection<ISolveContext> solveContexts = new ArrayList<ISolveContext>();
        for (SimBin ascBlock : inAscBlocks) {

            IAscModel model = null;
            try {
                // Any Throwable, including a failed model assertion, is logged and skips only that
                // block; a model with no moves is also skipped.
                model = readModel(ascBlock);
                if (model.getMoves().isEmpty()) {
                    continue;
                }
            }
            catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
                continue;
            }
            AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext();
            // The block name set here is what the local log prints and what the remote result map
            // is looked up by.
            solveContext.setProperty("ASC_BLOCK_GKEY", model.getBlockName());
            solveContext.setProperty("USER_CONTEXT", SYSTEM_USER_CONTEXT);
            solveContext.setProperty("PROBLEM_TO_SOLVE", getProblemType());
            solveContext.setProperty("SOLVER", SOLVER_CLASS);
            solveContext.setProperty("DATA_PROVIDER", getDataProvider());
            solveContext.setProperty("SOLVE_STRATEGY", getStrategy());
            solveContext.setProperty("CONFIG_PROVIDER", getConfigProvider());
            solveContext.setProperty("PROBLEM_SOLUTION", PROBLEM_SOLUTION_CLASS);
            // The pre-read model is passed in the context as a snapshot.
            solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", model);
            solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
            // Each context takes the cached flag at build time.
            solveContext.setProperty("OPTIONAL_WRITE_RESULT", isWriteResult());
            solveContexts.add(solveContext);
        }
        return solveContexts;
    }

    protected AutomationWorldModel getWorldModel() {
        return (AutomationWorldModel) getController().getWorldModel();
    }

    /**
     * The reader builds the model and AscModelAssertions validates it. An assertion failure
     * propagates as AssertionCollectorException to buildSolveContexts, which skips the block.
     */
    private IAscModel readModel(SimBin inAscBlock) throws AssertionCollectorException {
        IAscSchedulerSimModelReader reader = getModelReader(inAscBlock);
        IAscModel model = reader.readModel();
        reader = null;
        new AscModelAssertions(model).doAssert();
        return model;
    }

    /**
     * Creates a fresh reader per call, bound to the controller and the given block. Being public
     * and overridable, it lets subclasses change how block models are read.
     */
    public
    @Override
    IAscSchedulerSimModelReader getModelReader(SimBin inAscBlock) {
        return new AscSchedulerSimModelReader(getController(), inAscBlock);
    }

    private static void ensureQcCheAssignment(SimWork inWork) {
        if (inWork.getQueue() == null || inWork.getQueue().getPow() == null || inWork.getQueue().getPow().getCraneChe() == null) {
            return;
        }
        SimChe craneChe = inWork.getQueue().getPow().getCraneChe();
        SimAssignment craneAssignment = craneChe.getCurrentAssignment();
        if (craneAssignment == null || !craneAssignment.getAssignedWork().contains(inWork)) {
            for (SimAssignment qcAssignment : craneChe.getPendingAssignments()) {
                if (qcAssignment.getAssignedWork().contains(inWork)) {
                    inWork.setCheAssignment(qcAssignment);
                    break;
                }
            }
        } else {
            inWork.setCheAssignment(craneAssignment);
        }
    }

    /**
     * Shared by all instances for debug traces and solver error reporting.
     */
    private static final Logger LOGGER = Logger.getLogger(AscSchedulerServiceAgent.class);

    public static final String SERVICE_NAME = "ASC_SCHEDULER_SERVICE";

    /**
     * Run interval used only when the world model has no scheduler configuration.
     */
    public static final int DEFAULT_RUN_INTERVAL = 60;
    /**
     * Passed by class name in every solve context's SOLVER property.
     */
    private static final String SOLVER_CLASS = SchedulerLightSolver.class.getName();
    /**
     * A single system user context is shared by every solve context this class builds.
     */
    private static final UserContext SYSTEM_USER_CONTEXT = UserContextUtils.getSystemUserContext();

    /**
     * The protected getters below are override points, so a subclass can solve a different problem
     * type or use other Groovy resources.
     */
    protected String getProblemType() {
        return PROBLEM_TYPE;
    }

    protected String getDataProvider() {
        return DATA_PROVIDER;
    }

    protected String getStrategy() {
        return STRATEGY;
    }

    protected String getConfigProvider() {
        return CONFIG_PROVIDER;
    }

    protected boolean isWriteResult() {
        return Boolean.TRUE.equals(_writeResult);
    }

    /**
     * These static fields back the overridable getters and feed each solve context's
     * PROBLEM_TO_SOLVE, DATA_PROVIDER, SOLVE_STRATEGY and CONFIG_PROVIDER properties.
     */
    private static String PROBLEM_TYPE = ControlProblemTypeEnum.ASC_IDR_SCHEDULER.getId();
    private static String DATA_PROVIDER = "testdata/groovy/asc/id/AscidSnapshotDataProvider.groovy";
    private static String STRATEGY = "extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy";
    private static String CONFIG_PROVIDER = "testdata/groovy/asc/id/AscidSimulationConfigProvider.groovy";

    private static final String PROBLEM_SOLUTION_CLASS = AscSolveCompletionEvent.class.getName();
    /**
     * Null means the logging flag has not been loaded yet or its last load failed; it is filled by
     * buildSolveContexts.
     */
    private Boolean _writeResult;

}
