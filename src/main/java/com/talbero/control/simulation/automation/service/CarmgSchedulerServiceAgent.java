/*
 * Builds CARMG crane schedules as a periodic simulation agent. Each schedule() call reads the
 * CARMG_CFG configuration from the world model's CONFIG map. If it is missing or disabled, the
 * call only hands back assignments the simulation already holds. Otherwise it cancels CARMG
 * dispatch events, picks the CARMG blocks some CARMG CHE can reach, and reads and asserts one
 * IAscModel per block. Each model is wrapped in a solve context and solved either locally one by
 * one or remotely as a batch through SimulationMuleHelper. Results become SimAssignments with
 * simulation-clock start times and projected job steps, and the solved workers' pending queues are
 * drained, keeping only still-valid non-imminent entries.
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
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.carmg.CarmgModelAssertions;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.event.SimEventTypeCheTypeFilter;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimCarmgSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimPositionable;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.reader.CarmgSchedulerSimModelReader;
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

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * getRunInterval supplies the period between runs from the configuration, falling back to
 * DEFAULT_RUN_INTERVAL when none is present.
 */
public class CarmgSchedulerServiceAgent extends AbstractSimulationAgent implements IAscSchedulerServiceAgent        {
    public static final String SERVICE_NAME = "CARMG_SCHEDULER_SERVICE";

    /**
     * Registers the agent under SERVICE_NAME.
     */
    public CarmgSchedulerServiceAgent() {
        super(SERVICE_NAME);
    }

    /**
     * Passes inId to the base agent instead of SERVICE_NAME.
     */
    public CarmgSchedulerServiceAgent(String inId) {
        super(inId);
    }

    @Override
    public List<SimAssignment> schedule() {
        List<SimAssignment> newAssignments = new ArrayList<SimAssignment>();
        AutomationWorldModel worldModel = getWorldModel();

        SimCarmgSchedulerConfiguration config = getSchedulerConfig();

        // Without a usable configuration no solving happens. This branch only recovers assignments
        // that have fallen out of every CHE queue and flushes the CARMG pending queues, so
        // previously planned CARMG work is still returned.
        if (config == null || config.isSchedulerRunDisabled()) {
            LOGGER.info("Scheduler run disabled or configuration not present in model");
            //re-add assignment
            MultiValueMap map = MultiValueMap.decorate(new TreeMap());
            for (SimBin bin : worldModel.getBlocks()) {
                for (SimPositionable pos : bin.getOccupants()) {
                    if (pos instanceof SimWork) {
                        SimWork work = (SimWork) pos;
                        // Candidates are planned moves other than Delivery or Receival whose CHE
                        // assignment belongs to a CARMG.
                        if (WiMoveStageEnum.PLANNED.equals(work.getAttribute("workMoveStage")) &&
                                !WiMoveKindEnum.Delivery.equals(work.getAttribute("workMoveKind")) &&
                                !WiMoveKindEnum.Receival.equals(work.getAttribute("workMoveKind"))) {
                            SimAssignment cheAssignment = work.getCheAssignment();
                            if(cheAssignment != null && cheAssignment.getChe().isCarmg()) {
                                // Gathers every assignment the CHE still knows about: completed,
                                // pending and the current one, which may be null. An assignment
                                // found in none of these is re-offered.
                                List<SimAssignment> allAssignments = new ArrayList<SimAssignment>(cheAssignment.getChe().getCompletedAssignments());
                                allAssignments.addAll(cheAssignment.getChe().getPendingAssignments());
                                allAssignments.add(cheAssignment.getChe().getCurrentAssignment());

                                if(!allAssignments.contains(cheAssignment)) {
                                    // The key is taken from the assignment's first assigned work.
                                    map.put(cheAssignment.getAssignedWork().get(0).getAttribute("workEstimatedMoveTime"), cheAssignment);
                                    LOGGER.debug(cheAssignment.getId() + " added back to pending assignment");
                                }
                            }
                        }
                    }
                }
            }
            // values() flattens the per-key lists in ascending key order. For example, assignments
            // keyed 300 and 120 come out with the 120 one first.
            for (Object obj : map.values()) {
                SimAssignment assignment = (SimAssignment) obj;
                newAssignments.add(assignment);
            }

            // Each CARMG's pending queue is moved wholesale into the result and then emptied, so
            // the same assignment is not also left queued on the CHE.
            for(SimChe che : worldModel.getChes()) {
                if (!che.isCarmg())
                    continue;

                Queue<SimAssignment> pendingAssignments = che.getPendingAssignments();
                if(!pendingAssignments.isEmpty()) {
                    newAssignments.addAll(pendingAssignments);
                    LOGGER.debug(che.getId() + " pending assignment is added back");
                    pendingAssignments.clear();

                }
            }
            return newAssignments;
        }

        // Remove all current scheduled CHE_DISPATCH event before solving
        LOGGER.debug("Attempt to cancel CHE_DISPATCH event by CARMG Scheduler");
        // Cancelling before solving keeps dispatch events built from the previous schedule from
        // firing alongside the new assignments. The filter is given the event type and the isCarmg
        // flag.
        getController().cancelEvent(new SimEventTypeCheTypeFilter("CHE_DISPATCH", "isCarmg"));

        // Filter blocks (i.e. top level Asc Blocks)
        Collection<SimBin> blocks = worldModel.getBlocks();
        Collection<SimBin> carmgBlocks = new ArrayList<SimBin>();
        for (SimBin block : blocks) {
            // A block qualifies only when its isCarmg attribute is Boolean.TRUE, so null or FALSE
            // are excluded, and hasWorker finds a CARMG for it. Blocks failing either test are not
            // solved at all.
            if (Boolean.TRUE.equals(block.getAttribute("isCarmg")) && hasWorker(block)) {
                carmgBlocks.add(block);
            }
        }

        // Inside runSolver, resetPendingAssignment drains the pending queues of the solved models'
        // workers. The loop below therefore mostly finds assignments still queued on CHEs that
        // were not reset.
        newAssignments.addAll(runSolver(carmgBlocks));

        // Also return the pending assignments that are not imminent
        for (SimChe rmg: worldModel.getChes()) {
            if (rmg.isCarmg()) {

                // Works on a copy of the queue and adds entries without removing them. Imminent
                // assignments are not returned and stay queued on the CHE.
                List<SimAssignment> assignments = new ArrayList<SimAssignment>(rmg.getPendingAssignments());
                for (SimAssignment assignment : assignments) {
                    SimWork work = assignment.getAssignedWork().get(0);
                    // workHorizon may be null; a null horizon is not IMMINENT, so such an
                    // assignment is returned.
                    ControlAscTimeHorizonEnum horizon = (ControlAscTimeHorizonEnum) work.getAttribute("workHorizon");
                    if (!ControlAscTimeHorizonEnum.IMMINENT.equals(horizon)) {
                        newAssignments.add(assignment);
                    }
                }
            }
        }

        return newAssignments;
    }

    /**
     * Check whether a worker is available to take some work from this block
     */
    private boolean hasWorker(SimBin inBlock) {
        // Uses the CHE's isCarmg attribute rather than isCarmg(). A CHE counts when it sits in the
        // block itself or in the transfer bin of any of the block's transfer zone associations.
        // For example, a CARMG located in a transfer bin linked to block A makes A eligible even
        // though the CHE is not inside A.
        for (SimChe che : getWorldModel().getChes()) {
            if (Boolean.TRUE.equals(che.getAttribute("isCarmg"))) {
                SimBin cheLocation = che.getLocation().getBlock();
                if (inBlock.equals(cheLocation)) return true;

                for (SimTransferZoneAssociation tza : inBlock.getTransferZoneAssociations()) {
                    if (tza.getTransferBin().equals(cheLocation)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up CARMG_CFG inside the world model's CONFIG map. An absent entry yields null, which
     * schedule and getRunInterval treat as no configuration.
     */
    @Nullable
    private SimCarmgSchedulerConfiguration getSchedulerConfig() {
        Map<String, Serializable> configs =  (Map<String,Serializable>) getWorldModel().get("CONFIG");
        return (SimCarmgSchedulerConfiguration)configs.get("CARMG_CFG");
    }

    /**
     * The configuration is re-read on every call, so a changed interval applies from the next
     * query.
     */
    @Override
    public long getRunInterval() {
        SimCarmgSchedulerConfiguration config = getSchedulerConfig();
        return config != null ? config.getSchedulerRunInterval() : DEFAULT_RUN_INTERVAL;
    }

    /**
     * Builds one solve context per block that has moves. The helper singleton's isSolveRemotely
     * flag picks the remote batch path or the local loop.
     */
    private Collection<SimAssignment> runSolver(Collection<SimBin> inCarmgBlocks) {
        Collection<ISolveContext> solveContexts = buildSolveContexts(inCarmgBlocks); // solve context per block
        LOGGER.debug("CARMG Scheduler triggered at " + getController().getSimulationTime() + " " + getController().getSimulationRelativeTime());
        if (SimulationMuleHelper.getInstance().isSolveRemotely()) {
            LOGGER.debug("Solving Remotely");
            return runSolverRemotely(solveContexts);
        } else {
            LOGGER.debug("Solving Locally");
            return runSolverLocally(solveContexts);
        }
    }

    /**
     * Solves blocks one after another; a BizViolation in one block is logged and the remaining
     * blocks are still solved. Results, and the reset of the workers' pending queues, are used
     * only when the status is success and the event reports scheduling required.
     */
    private Collection<SimAssignment> runSolverLocally(Collection<ISolveContext> inSolveContexts) {
        List<SimAssignment> assignments = new ArrayList<SimAssignment>();
        for (ISolveContext solveContext : inSolveContexts) {
            try {
                LOGGER.debug("Solving CARMG block " + solveContext.getProperty("ASC_BLOCK_GKEY") + " at " + getController().getSimulationTime());
                ISolveStatusEvent statusEvent = SimulationTestUtils.runScheduler(solveContext);
                if (statusEvent.isSuccess()) {
                    // The cast matches the PROBLEM_SOLUTION class name set in buildSolveContexts.
                    AscSolveCompletionEvent event = (AscSolveCompletionEvent)statusEvent.getCompletionEvent();
                    if (event.isSchedulingRequired()) {
                        assignments.addAll(createAssignmentsFromEvent(event));

                        // Workers come from the original model, not the results model, so every
                        // worker that took part in the solve has its queue drained.
                        IndexSet<IAscWorker> workers = event.getOriginalModel().getWorkers();
                        assignments.addAll(resetPendingAssignment(workers));

                    }
                }
            } catch (BizViolation bv) {
                LOGGER.error(bv.getMessage(), bv);
            }
        }
        return assignments;
    }

    /**
     * Creates one single-work assignment per scheduled move of each results-model worker. It skips
     * moves in progress, moves whose unit has no matching plan, and workers with no CHE in the
     * world model. The list returned is sorted by simulation start time.
     */
    protected Collection<SimAssignment> createAssignmentsFromEvent(AscSolveCompletionEvent inEvent) {
        if (!inEvent.isSchedulingRequired()) {
            LOGGER.debug("Asc Scheduler did not run for block " + inEvent.getOriginalModel().getBlockName());
            return Collections.emptyList();

        }
        AutomationWorldModel worldModel = getWorldModel();
        // Both clocks are read once, and the conversion below treats currentTime and simTime as
        // the same instant. This way every move is converted against one reference.
        Date currentTime = getController().getSimulationRelativeTime();
        long simTime = getController().getSimulationTime();

        // The job step agent is fetched by its service id and must be a CarmgJobStepServiceAgent.
        // It supplies the projected steps for each new assignment.
        CarmgJobStepServiceAgent jobStepAgent = (CarmgJobStepServiceAgent)getController().getAgent("CARMG_JOB_STEP_SERVICE");
        List<SimAssignment> assignments = new ArrayList<SimAssignment>();
        IAscModel resultsModel = inEvent.getResultsModel();
        for (IAscWorker ascWorker : resultsModel.getWorkers()) {
            SimChe che = worldModel.getChe(ascWorker.getNameKey());
            List<IAscMove> moves = ascWorker.getAssignedMoves();
            for (IAscMove ascMove : moves) {
                // Ignore anything in-progress
                if (ascMove.isMoveInProgress()) {
                    LOGGER.debug("Ignoring ASC Move in progress:" + ascMove.getNameKey());
                    continue;

                }
                IAscUnit ascUnit = ascMove.getUnit();
                SimUnit unit = worldModel.getUnit(ascUnit.getNameKey());
                // The move's name key doubles as the plan key on the unit, so a plan the unit no
                // longer holds leaves work null.
                SimWork work = unit.getPlan(ascMove.getNameKey());
                if (work == null) {
                    LOGGER.error("Could not find corresponding SimWork for ASC Move:" + ascMove.getNameKey());
                    continue;

                }

                if (che != null) {
                    SimAssignment assignment = new SimAssignment(che, Arrays.<SimInstruction>asList(work));
                    assignments.add(assignment);

                    ascMove.getMoveSteps();
                    Date moveStart = ascMove.getStartTime();
                    // Gives seconds from now to the move start, truncated toward zero. With
                    // moveStart 90 500 ms after currentTime the offset is 90, and with simTime 3
                    // 600 the assignment starts at 3 690. A start already in the past gives a
                    // negative offset.
                    long startTime = (moveStart.getTime() - currentTime.getTime())/1000;
                    assignment.setStartTime(startTime + simTime);
                    work.setAttribute("unitEstimatedMoveTime", moveStart);
                    work.setAttribute("unitAssignedCrane", ascWorker.getGkey());

                    // IMMINENT is sticky: once set it is never replaced by a later solve's
                    // horizon, while any other value is overwritten by the solver's horizon.
                    if (!ControlAscTimeHorizonEnum.IMMINENT.equals(work.getAttribute("workHorizon")))
                        work.setAttribute("workHorizon", ascMove.getTimeHorizon());

                    // Copies the settled horizon onto the assignment so it can be read there
                    // without going through the work.
                    assignment.setAttribute("workHorizon", work.getAttribute("workHorizon"));

                    // Projected steps are computed from the start time set above, so setStartTime
                    // must run first.
                    assignment.getProjectedSteps().addAll(jobStepAgent.getJobSteps(assignment, assignment.getStartTime()));
                } else {
                    LOGGER.error("Could not create assignment for worker and move: worker="+ ascWorker.getNameKey()+" moves="+moves.size());
                }
                // Logged times are seconds since simulation start via secondsBetween. This line
                // also runs for moves skipped because the CHE was missing.
                LOGGER.debug("Move "+ascMove.getGkey()+" ["+ascMove.getIndex()+"] assigned to che "+ascWorker.getGkey() + " start time " +
                        secondsBetween(ascMove.getStartTime(), getController().getSimulationStartTime()) + " - " +
                        secondsBetween(ascMove.getEndTime(), getController().getSimulationStartTime()));
            }
        }
        // Merges all workers' moves into one list ordered by start time. Collections.sort is
        // stable, so equal start times keep the worker-then-move order.
        Collections.sort(assignments, new Comparator<SimAssignment>() {

            @Override
            public int compare(SimAssignment inMove1, SimAssignment inMove2) {
                return Long.compare(inMove1.getStartTime(), inMove2.getStartTime());
            }
        });
        return assignments;

    }

    /**
     * Whole seconds from inDate2 to inDate1, truncated toward zero: 3 900 ms apart gives 3, and -3
     * 900 ms gives -3.
     */
    protected static long secondsBetween(Date inDate1, Date inDate2) {
        return (inDate1.getTime() - inDate2.getTime()) / 1000;

    }

    /**
     * Sends all contexts in one batch stamped with the current simulation time. The helper returns
     * a key, under which the completion events are then fetched as a map.
     */
    private Collection<SimAssignment> runSolverRemotely(Collection<ISolveContext> inSolveContexts) {
        Collection<SimAssignment> assignments = new ArrayList<SimAssignment>();
        if (inSolveContexts.isEmpty()) return assignments;

        Serializable mapKey = SimulationMuleHelper.getInstance().runAscSchedulerBlocks(getController().getSimulationTime(), (List) inSolveContexts);
        Map<Serializable,ISolveCompletionEvent> solutionEventMap = SimulationMuleHelper.getInstance().getCompletionEvent(mapKey);

        // Each event is looked up again by its original model's block name, which relies on the
        // map being keyed by block name. Unlike the local path, pending queues are reset for every
        // returned event, even when scheduling was not required and no assignments were created.
        for (ISolveCompletionEvent solutionEvent : solutionEventMap.values()) {
            IAscModel model = ((AscSolveCompletionEvent) solutionEvent).getOriginalModel();
            AscSolveCompletionEvent event = (AscSolveCompletionEvent)solutionEventMap.get(model.getBlockName());
            assignments.addAll(createAssignmentsFromEvent(event));

            // Also need to reset queued moves of those workers
            IndexSet<IAscWorker> workers = event.getOriginalModel().getWorkers();
            assignments.addAll(resetPendingAssignment(workers));
        }
        return assignments;
    }

    /**
     * Empties the pending queue of each listed worker. An assignment is kept for rescheduling only
     * if it is not imminent, is still its work's CHE assignment, is not already kept, and its work
     * is still among the unit's plans. Otherwise its projected steps and instructions are cleared.
     * A worker with no CHE in the world model is skipped.
     */
    protected List<SimAssignment> resetPendingAssignment(IndexSet<IAscWorker> inWorkers) {
        AutomationWorldModel worldModel = getWorldModel();

        List<SimAssignment> candidates = new ArrayList<SimAssignment>();

        for (IAscWorker worker : inWorkers) {
            SimChe asc = worldModel.getChe(worker.getNameKey());
            if (asc == null) {
                continue;
            }
            Queue<SimAssignment> oldAssignments = asc.getPendingAssignments();

            // poll removes every entry, so once this loop ends the CHE has no pending assignments,
            // whichever branch each entry took.
            while (!oldAssignments.isEmpty()) {
                SimAssignment assignment = oldAssignments.poll();
                SimWork simWork = assignment.getAssignedWork().get(0);
                // Conditions are checked in order. For example, a non-imminent assignment whose
                // work now points to a newer CHE assignment fails the second test and is cleared.
                if (!ControlAscTimeHorizonEnum.IMMINENT.equals(simWork.getAttribute("workHorizon")) &&
                        simWork.getCheAssignment().equals(assignment) &&
                        !candidates.contains(assignment) &&
                        simWork.getUnit().getPlans().contains(simWork)) {

                    candidates.add(assignment);
                }else {

                    assignment.getProjectedSteps().clear();
                    assignment.getAssignedInstructions().clear();

                }
            }
        }

        return candidates;
    }

    private Collection<ISolveContext> buildSolveContexts(Collection<SimBin> inCarmgBlocks) {
        try {
            // The model-logging flag is loaded once from the Groovy config provider. After a
            // BizViolation or IOException it stays null, so isWriteResult returns false and the
            // load is retried on the next run.
            if (_writeResult == null) {
                IAscConfigurationProvider ascConfig = (IAscConfigurationProvider) AscTestUtils.loadGroovyAt(getConfigProvider());
                _writeResult = ascConfig.isModelLoggingEnabled();
            }
        } catch(BizViolation | IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        Collection<ISolveContext> solveContexts = new ArrayList<ISolveContext>();
        // Blocks whose model fails to read or assert, or has no moves, are skipped, so the result
        // may be shorter than inCarmgBlocks or empty.
        for (SimBin carmgBlock : inCarmgBlocks) {
            IAscModel model = null;
            try {
                model = readModel(carmgBlock);
                if (model.getMoves().isEmpty()) continue;
            } catch (Throwable e) { // Sometimes we get AssertionErrors that needs to be caught also
                LOGGER.error(e.getMessage(), e);
                continue;
            }
            // Each context carries the prebuilt model under OPTIONAL_SNAPSHOT_PROPERTY, together
            // with the Groovy data provider, strategy and config paths and the solution class
            // name. The block name under ASC_BLOCK_GKEY is what runSolverLocally logs.
            AscSchedulerSolveContext solveContext = new AscSchedulerSolveContext();
            solveContext.setProperty("ASC_BLOCK_GKEY", model.getBlockName());
            solveContext.setProperty("USER_CONTEXT", SYSTEM_USER_CONTEXT);
            solveContext.setProperty("PROBLEM_TO_SOLVE", getProblemType());
            solveContext.setProperty("SOLVER", SOLVER_CLASS);
            solveContext.setProperty("DATA_PROVIDER", getDataProvider());
            solveContext.setProperty("SOLVE_STRATEGY", getStrategy());
            solveContext.setProperty("CONFIG_PROVIDER", getConfigProvider());
            solveContext.setProperty("PROBLEM_SOLUTION", PROBLEM_SOLUTION_CLASS);
            solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", model);
            solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
            solveContext.setProperty("OPTIONAL_WRITE_RESULT", isWriteResult());
            solveContext.setProperty("AUTORMG_TYPE", "AUTORMG_TYPE_CARMG");
            solveContexts.add(solveContext);
        }

        return solveContexts;
    }

    /**
     * Every method here assumes the controller's world model is an AutomationWorldModel; the cast
     * fails otherwise.
     */
    protected AutomationWorldModel getWorldModel() {
        return (AutomationWorldModel) getController().getWorldModel();
    }

    /**
     * Reads the block's snapshot through getModelReader and runs CarmgModelAssertions on it before
     * returning. Any failure propagates, and buildSolveContexts then skips the block.
     */
    private IAscModel readModel(SimBin inAscBlock) throws AssertionCollectorException {
        IAscSchedulerSimModelReader reader = getModelReader(inAscBlock);
        IAscModel model = reader.readModel();
        reader = null;
        new CarmgModelAssertions(model).doAssert(); // Perform assertions on model
        return model;
    }
    /**
     * A fresh reader bound to the controller and the block is created on every call.
     */
    @Override
    public IAscSchedulerSimModelReader getModelReader(SimBin inAscBlock) {
        return new CarmgSchedulerSimModelReader(getController(), inAscBlock);
    }


    private static final Logger LOGGER = Logger.getLogger(CarmgSchedulerServiceAgent.class);
    /**
     * Solve contexts carry the solver as a class name string.
     */
    private static final String SOLVER_CLASS = SchedulerLightSolver.class.getName();
    /**
     * Resolved once at class load and shared by every solve context.
     */
    private static final UserContext SYSTEM_USER_CONTEXT = UserContextUtils.getSystemUserContext();
    /**
     * Subclasses can override these getters to change the problem type and Groovy paths put into
     * each solve context.
     */
    protected String getProblemType() { return PROBLEM_TYPE; }
    protected String getDataProvider() { return DATA_PROVIDER; }
    protected String getStrategy() { return STRATEGY; }
    protected String getConfigProvider() { return CONFIG_PROVIDER; }

    /**
     * Treats the not-yet-loaded null state as false.
     */
    protected boolean isWriteResult() { return Boolean.TRUE.equals(_writeResult); }

    /**
     * Static and non-final, so these values are shared by all instances.
     */
    private static String PROBLEM_TYPE = ControlProblemTypeEnum.ASC_IDR_SCHEDULER.getId();
    private static String DATA_PROVIDER = "testdata/groovy/asc/carmg/CarmgSnapshotDataProvider.groovy";
    private static String STRATEGY = "extension/system/asc/carmg/CarmgSchedulerIlogSolveStrategy.groovy";
    private static String CONFIG_PROVIDER = "testdata/groovy/asc/carmg/CarmgSimulationConfigProvider.groovy";
    private static final String PROBLEM_SOLUTION_CLASS = AscSolveCompletionEvent.class.getName();

    /**
     * Tri-state: null until buildSolveContexts loads it successfully, then the config provider's
     * model-logging flag.
     */
    private Boolean _writeResult;

    /**
     * Fallback returned by getRunInterval when no CARMG_CFG configuration is present.
     */
    public static final int DEFAULT_RUN_INTERVAL = 60;

}
