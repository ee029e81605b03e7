/*
 * Schedules the cranes of one block: it converts the accepted candidate moves and the workers of
 * an ASC snapshot into an RTG crane model, runs a time-limited tabu search over crane, move and
 * time-slot assignments, and writes the best solution onto a copy of the original ASC model.
 * executeStrategy fixes the call order, because each later step reads fields set by the earlier
 * ones. Two BiMaps link ASC moves and workers to their RTG counterparts, so that results indexed
 * by RTG jobs can be mapped back. Afterwards a decisions HTML is stored on the RTG model,
 * optionally written to disk, and persisted with a purge of old records.
 */
package com.talbero.control.business.asc;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.io.Files;
import com.talbero.argo.business.api.AbstractJobExecutionOrderEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EquipNominalLengthEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.reference.ArgoScope;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.control.business.rtg.reader.RtgPreferredSequenceComponent;
import com.talbero.control.portal.optimization.IKeyedObject;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.rise.objective.AscBalancedObjective;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscCoordinates;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgModel;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.RtgModelPrinter;
import com.talbero.control.portal.optimization.rtg.model.truck.BasicTruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.dv.YardCraneAssignAndSwapNbhdStrategy;
import com.talbero.control.portal.optimization.rtg.rise.problem.FuzzyLongDateComparator;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.control.rise.visualization.YardCraneHtmlBuilder;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LengthUnitEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.AsyncTemplates;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.ClusterNodeUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.business.OptimizationUtils;
import com.talbero.optimization.business.model.OptimizationResults;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.future.SearchFuture;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.tabu.StaticTabuStrategy;
import com.talbero.util.concurrent.NamedThreadFactory;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.IBinCoordinateCache;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.StackBlock;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Adapter between the ASC snapshot model and the RISE YC scheduler.
 * <p>
 * Converts {@link IAscProblemSnapshot} to {@link IRtgModel}, runs a tabu search on it and assigns the moves of the
 * best {@link Solution} in the ASC {@link IAscModel}.
 * <p>
 * Returns {@link AscSolveCompletionEvent} containing original model and results model.
 */
public class AscAdapterSolveStrategy extends AbstractAscSolveStrategy {

    private static final Logger LOGGER = Logger.getLogger(AscAdapterSolveStrategy.class);

    /**
     * Bin coordinates of the block named by the solve context; createRtgModel uses its block group
     * as the RTG lane.
     */
    protected IBinCoordinateProvider _coordinateProvider;
    /**
     * Built from the results model; after the search it holds the assigned moves, and the
     * decisions HTML under DECISIONS, which the file writer and the results record both read.
     */
    protected IRtgModel              _rtgModel;
    /**
     * Copy of the original model that receives the solution and is returned as the results model
     * in the completion event.
     */
    protected IAscModel              _ascModel;
    /**
     * Wraps the finished RTG model; solution assignments carry job and crane indexes into its
     * getJobs and getCranes arrays.
     */
    protected YardCraneProblemData _problemData;

    /**
     * Holds every converted move, including moves left out of the RTG model because no crane can
     * reach them; setAssigned and the precedence step use the inverse view to get from RTG moves
     * back to ASC moves.
     */
    protected BiMap<IAscMove, IRtgMove>       _moves   = HashBiMap.create();
    /**
     * Filled by addAscCranesToRtgModel; its inverse turns a solution's crane back into the ASC
     * worker that gets the move.
     */
    protected BiMap<IAscWorker, IRtgCrane>    _cranes  = HashBiMap.create();
    /**
     * Accepted candidates keyed by snapshot move; a lookup gives null for a move without an
     * accepted candidate, which the EMT and truck helpers handle. Collectors.toMap throws
     * IllegalStateException if two accepted candidates share a snapshot move.
     */
    protected Map<IAscMove, ICandidateMove> _candidateMoves;

    /**
     * Returns the no-scheduler solution when the snapshot model needs no scheduling; otherwise
     * builds both models, searches, and returns an event with the original model, the original
     * snapshot and the results model.
     */
    @Override
    public ISolveCompletionEvent executeStrategy() {

        if (!isSchedulingRequired()) {
            return createSolutionWhenSchedulerNotRun();
        }

        // Must be built before createRtgModel, since convertMove and the truck helpers read it for
        // every move.
        _candidateMoves = getDataProvider().getCandidateMoves().stream()
                .filter(CandidateMoveState.ACCEPTED)
                .collect(Collectors.toMap(ICandidateMove::getSnapshotMove, Function.identity()));

        // Order matters: createRtgModel reads the results model's snapshot time, workers and
        // moves, and the coordinate provider's block group, so both must exist first.
        _coordinateProvider = createCoordinateProvider();
        _ascModel = createResultsModel();
        _rtgModel = createRtgModel();

        // Built only after the RTG model is complete, since the search and setAssigned index into
        // its job and crane arrays.
        _problemData = new YardCraneProblemData(_rtgModel);
        runSearch();

        return new AscSolveCompletionEvent(getDataProvider().getOriginalModel(), getDataProvider().getOriginalSnapshot(), _ascModel);
    }

    /**
     * Reads the flag from the model of the current problem snapshot, not from the original model.
     */
    protected boolean isSchedulingRequired() {
        IAscProblemSnapshot snapshot = getDataProvider().getProblemSnapshot();
        return snapshot.getModel().isSchedulingRequired();
    }

    /**
     * Runs one tabu search from the shell's default decision state, stopped once its runtime
     * passes getSearchRuntimeMillis. The results are processed and the HTML persisted inside the
     * try-with-resources block, so the shell is still open for both.
     */
    protected void runSearch() {
        YardCraneProblemSetup setup =
                new YardCraneProblemSetup(_problemData, createObjective());
        try (RiseShell shell = new RiseShell(setup)) {
            DecisionState initialState = shell.createDefaultDecisionState();
            StopCondition stopCondition = StopCondition.when(
                    StopCondition.runtimeExceeds(getSearchRuntimeMillis(), TimeUnit.MILLISECONDS));

            // Tabu tenure is a third of the job count, by integer division, capped at 3: 7 jobs
            // give min(3, 2) = 2, 12 jobs give 3, and 2 jobs give 0.
            SearchCommand command = new BasicSearchCommand("tabu search", "ascBalancedObjective")
                    .with(SearchResources.TABU_STRATEGY, new StaticTabuStrategy(Math.min(3, _problemData.getJobCount() / 3)))
                    .with(SearchResources.NBHD_STRATEGY, new YardCraneAssignAndSwapNbhdStrategy())
                    .withStartOption(initialState)
                    .withStopCondition(stopCondition);

            SearchFuture future = shell.getSearchService().execute(command);
            // Waits at most getSearchRuntimeMillis plus 2 seconds for the result. If the search
            // has not finished by then, the TimeoutException is rethrown unchecked and no moves
            // are assigned.
            SearchResult results = future.get(getSearchRuntimeMillis() + TimeUnit.SECONDS.toMillis(2), TimeUnit.MILLISECONDS);

            // Assignments go into both models before the decisions HTML is built and persisted.
            processSearchResults(shell, results);
            persistDecisionsHtml(shell, results);

        } catch (ExecutionException | TimeoutException | InterruptedException e) {
            LOGGER.error("while running search", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Built on the same problem data that the setup wraps.
     */
    protected AscBalancedObjective createObjective() {
        return new AscBalancedObjective(_problemData);
    }

    /**
     * Order is required: the HTML must be stored on the RTG model under DECISIONS first, because
     * the file writer and persistOptimizationResults both read it from there.
     */
    protected void persistDecisionsHtml(RiseShell inShell, SearchResult inSearchResult) {
        addDecisionsToRtgModel(inShell, inSearchResult);
        writeDecisionsHtmlToOutputPath();
        updateOptimizationResultsTable();
    }

    protected void addDecisionsToRtgModel(RiseShell inShell, SearchResult inSearchResult) {
        String decisionsString = getDecisionsHtml(inShell, inSearchResult);
        _rtgModel.putValue(IRtgModel.DECISIONS, decisionsString);
    }

    /**
     * Returns the literal ERROR on an IOException from the builder, so a value is still stored,
     * written and persisted.
     */
    protected String getDecisionsHtml(RiseShell inShell, SearchResult inSearchResult) {
        try {
            return new YardCraneHtmlBuilder(inShell, inSearchResult).getProcessedContents();
        } catch (IOException inE) {
            return "ERROR";
        }
    }

    /**
     * Writes nothing when no output path is set. mkdirs creates missing directories; the file name
     * holds the lane name, so a later run for the same lane replaces the file. Security and I/O
     * failures are only logged.
     */
    protected void writeDecisionsHtmlToOutputPath() {
        String outputPath = getOutputPath();
        if (outputPath != null) {
            try {
                File outDir = new File(outputPath);
                outDir.mkdirs();

                File targetFile = new File(outDir,
                        "ascSchedulerSummary-" + _rtgModel.getLaneName() + ".html");
                Files.write(_rtgModel.findResource(IRtgModel.DECISIONS), targetFile, Charset.defaultCharset());

            }
            catch (SecurityException | IOException ex) {
                LOGGER.warn("Failed to write ASC Scheduler decisions html to file", ex);
            }
        }
    }

    /**
     * The persistence task goes to AsyncTemplates.submit with the user context and a named
     * single-thread executor; the purge is submitted straight to that executor. The caller blocks
     * for up to the purge timeout, logs a timeout or any exception only at debug level, and
     * shutdownNow in finally interrupts whatever is still running.
     */
    protected void updateOptimizationResultsTable() {
        NamedThreadFactory threadFactory = new NamedThreadFactory(
                Thread.currentThread().getName() + "-update_opt_results");
        ExecutorService executor = Executors.newSingleThreadExecutor(threadFactory);
        try {
            AsyncTemplates.submit(getUserContext(), Executors.callable((Runnable) this::persistOptimizationResults), executor);
            executor.submit((Runnable) this::purgeOptimizationResultsRecords);

            // shutdown refuses new tasks but lets queued ones finish, which awaitTermination then
            // waits for.
            executor.shutdown();

            if (!executor.awaitTermination(getPurgeOptimizationResultsExecutorTimeoutSeconds(), TimeUnit.SECONDS)) {
                LOGGER.debug("Timed out while updating OptimizationResults for " + getProblemSolver().getProblemTypeId());
            }
        }
        catch (Exception ex) {
            LOGGER.debug("Error purging OptimizationResults for " + getProblemSolver().getProblemTypeId(), ex);
        }
        finally {
            executor.shutdownNow();
        }
    }

    /**
     * Saves one OptimizationResults row for the yard scope of the solver's user context; any
     * exception is logged as a warning and not rethrown.
     */
    protected void persistOptimizationResults() {
        try {
            UserContext uc = getProblemSolver().getUserContext();
            ScopeCoordinates sc = uc.getScopeCoordinate();
            // The yard-level coordinate is cast to Long; String.valueOf then turns a null into the
            // text null.
            Long yardGkey = (Long) sc.getScopeLevelCoord(ArgoScope.YARD.intValue());
            Date startTime = _rtgModel.getReferenceDate();
            Date decisionTime = Date.from(Instant.now());
            String solutionInstance = buildSolutionInstanceString();
            String sequencerProblemType = getProblemSolver().getProblemTypeId();
            String solutionFriendlyName = sequencerProblemType + "-" + _rtgModel.getLaneName();
            // The reference date was set to the snapshot time, so a snapshot at t saved at t + 12
            // s gives 12000 ms.
            long executionTimeMillis = decisionTime.getTime() - startTime.getTime();
            String executionNode = ClusterNodeUtils.getUniqueNodeName();
            String solutionDecisions = _rtgModel.findResource(IRtgModel.DECISIONS);
            String executionThread = Thread.currentThread().getName();

            OptimizationResults optimizationResults = new OptimizationResults();
            optimizationResults.setResultsScopeLevel(ScopeEnum.YARD.getScopeLevel());
            optimizationResults.setResultsScopeGkey(String.valueOf(yardGkey));
            optimizationResults.setResultsStartTime(startTime);
            optimizationResults.setResultsDecisionTime(decisionTime);
            optimizationResults.setResultsSolutionInstance(solutionInstance);
            optimizationResults.setResultsProblemType(sequencerProblemType);
            optimizationResults.setResultsSolutionFriendlyName(solutionFriendlyName);
            optimizationResults.setResultsExecutionTime(executionTimeMillis);
            optimizationResults.setResultsExecutionNode(executionNode);
            optimizationResults.setResultsSolutionDecisions(solutionDecisions);
            optimizationResults.setResultsExecutionThread(executionThread);
            HibernateApi.getInstance().save(optimizationResults);
        }
        catch (Exception ex) {
            LOGGER.warn("Exception while persisting optimization results", ex);
        }
    }

    /**
     * Joins problem type, coordinates, entity name and gkey with underscores. Business coordinates
     * are used when non-empty, else the scope coordinates' toString; without a solve context the
     * last two parts are the text null, as in TYPE_coords_null_null.
     */
    protected String buildSolutionInstanceString() {
        ISolveContext solveContext = getProblemSolver().getSolveContext();
        Object gkey = solveContext != null ? solveContext.getProperty("EntityGkey") : null;
        Object entityName = solveContext != null ? solveContext.getProperty("EntityName") : null;
        ScopeCoordinates scopeCoordinates = getProblemSolver().getUserContext().getScopeCoordinate();
        String businessCoords = scopeCoordinates.getBusinessCoords();
        String userCoords = Strings.isNullOrEmpty(businessCoords) ? scopeCoordinates.toString() : businessCoords;
        return getProblemSolver().getProblemTypeId() + "_" + userCoords + "_" + entityName + "_" + gkey;
    }

    /**
     * Deletes this problem type's records older than the cutoff, by default 60 minutes before now;
     * failures are only logged at debug level.
     */
    protected void purgeOptimizationResultsRecords() {
        try {
            Date cutoffDate = DateUtils.addMinutes(Date.from(Instant.now()), -getOptimizationResultsPurgeCutoffMinutes());
            OptimizationUtils.purgeOptimizationResultsRecords(getProblemSolver().getProblemTypeId(), cutoffDate);
        }
        catch (Exception ex) {
            LOGGER.debug("Error purging OptimizationResults for " + getProblemSolver().getProblemTypeId(), ex);
        }
    }

    /**
     * Fills the RTG model first, then the ASC model, then prints the RTG model to the log at debug
     * level.
     */
    protected void processSearchResults(RiseShell inShell, SearchResult inResults) {
        assignMovesInRtgModel(inResults.getBestSolution());
        assignMovesInAscModel(inResults.getBestSolution());
        new RtgModelPrinter(LOGGER, Level.DEBUG).printModel(_rtgModel);
    }

    /**
     * The results model is a copy of the original model; every worker in it keeps only its current
     * move, so setAssigned can append the solution's moves after it.
     */
    protected IAscModel createResultsModel() {
        IAscModel results = AscSchedulerUtils.copySerializableObject(getDataProvider().getOriginalModel());
        results.setOptionalProperty("DISABLE_TEST_ASSERTIONS", Boolean.TRUE);
        for (IAscWorker worker : results.getWorkers()) {
            worker.getMutator().unassignAllButCurrentMove();
        }
        return results;
    }

    /**
     * Reads the single decision variable at index 0 and assigns each crane's moves to the RTG
     * model slot by slot, taking each job index as a position in the model's move list.
     */
    protected void assignMovesInRtgModel(Solution inSolution) {
        CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
        List<IRtgMove> moves = _rtgModel.getMoves();
        for (IRtgCrane crane : _rtgModel.getCranes()) {
            //don't reassign ongoing move
            int firstTimeSlot = crane.getCurrentAssignment() == null ? 0 : 1;
            // Slot 0 is skipped for a crane with a current assignment: such a crane with an array
            // of length 4 gets slots 1 to 3. Null or unassigned entries leave the slot empty.
            CraneAssignmentDv.Assignment[] assignmentArr = dv.getAssignmentsForCrane(crane.getIndex());
            for (int timeSlot = firstTimeSlot; timeSlot < assignmentArr.length; timeSlot++) {
                CraneAssignmentDv.Assignment assignment = assignmentArr[timeSlot];
                if (assignment != null && assignment.isAssigned()) {
                    _rtgModel.assignMove(crane, moves.get(assignment.getJobIndex()), timeSlot);
                }
            }
        }
    }

    /**
     * Walks every slot, slot 0 included, because setAssigned also times current moves while
     * leaving their worker unchanged; waypoints of the move steps are filled in once all moves are
     * placed.
     */
    protected void assignMovesInAscModel(Solution inSolution) {
        CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
        for (IRtgCrane rtgCrane : _problemData.getCranes()) {
            for (CraneAssignmentDv.Assignment assignment : dv.getAssignmentsForCrane(rtgCrane.getIndex())) {
                if (assignment != null) {
                    setAssigned(assignment);
                }
            }
        }
        AscSchedulerUtils.populateMoveStepWaypoints(_ascModel);
    }

    /**
     * Maps the assignment's indexes through the problem data arrays and the inverse BiMaps to ASC
     * objects. Slots are walked in ascending order, so moves are appended in time order, and each
     * gets as position the worker's assigned-move count after appending, e.g. 3 when two were
     * already queued.
     */
    protected void setAssigned(CraneAssignmentDv.Assignment inAssignment) {
        IRtgMove rtgMove = _problemData.getJobs()[inAssignment.getJobIndex()];
        IRtgCrane rtgCrane = _problemData.getCranes()[inAssignment.getAssignedCrane()];

        IAscMove ascMove = _moves.inverse().get(rtgMove);
        IAscWorker ascCrane = _cranes.inverse().get(rtgCrane);

        if (!rtgMove.isCurrentMove()) {
            ascCrane.getMutator().addNextAssignedMove(ascMove);
            ascMove.getMutator().setAssignedWorker(ascCrane, ascCrane.getAssignedMoves().size());
        }
        setMoveTimes(ascMove, inAssignment.getAssignedTimeSlot());
    }

    /**
     * Lays the steps end to end from the slot's offset to the snapshot time: slot 2 starts at 2 *
     * 156 = 312 s, and three non-idle steps of 52 s each end at 364, 416 and 468 s.
     */
    protected void setMoveTimes(IAscMove inAscMove, int inTimeSlot) {
        Date referenceDate = _ascModel.getSnapshotTime();
        int currentTime = inTimeSlot * getTimePerMoveSeconds();

        for (IAscMoveStep step : inAscMove.getMoveSteps()) {
            int start = currentTime;
            int end = currentTime + getDurationSeconds(step);

            step.setStartTime(AscSchedulerUtils.getAbsoluteTime(start, referenceDate));
            step.setEndTime(AscSchedulerUtils.getAbsoluteTime(end, referenceDate));

            currentTime = end;
        }
        // A move in progress also sets its worker's start time to the end of its last step.
        if (inAscMove.isMoveInProgress()) {
            inAscMove.getAssignedWorker().getMutator().setStartTime(AscSchedulerUtils.getAbsoluteTime(currentTime, referenceDate));
        }
    }

    /**
     * Idle steps, with operation name key Idle, take 0 s; each other step gets an equal integer
     * share of one slot, so five non-idle steps get 156 / 5 = 31 s each and together cover 155 s.
     */
    protected int getDurationSeconds(IAscMoveStep inMoveStep) {
        Predicate<IAscMoveStep> idleMoveStepPredicate = step -> "Idle".equals(step.getOperationType().getNameKey());
        if (idleMoveStepPredicate.test(inMoveStep)) {
            return 0;
        }
        int nSteps = (int) inMoveStep.getMove().getMoveSteps().stream()
                .filter(idleMoveStepPredicate.negate())
                .count();

        return getTimePerMoveSeconds() / nSteps;
    }

    /**
     * Loads the StackBlock for the solve context's block gkey and returns its bin coordinates from
     * the binCoordinateCache bean.
     */
    protected IBinCoordinateProvider createCoordinateProvider() {
        Serializable blockGkey = getSolveContext().getBlockGkey();
        StackBlock stackBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, blockGkey);
        IBinCoordinateCache binCoordinateCache =
                (IBinCoordinateCache) Roastery.getBean("binCoordinateCache");
        return binCoordinateCache.getCoordinatesForBlock(stackBlock);
    }

    /**
     * Order matters: crane and move conversion fill the BiMaps read by every later step, moves
     * must be added before precedence relations are copied, since that step loops over the model's
     * moves, and the lane must be set before setMaxBlockLength reads its stowage blocks.
     */
    protected IRtgModel createRtgModel() {
        BasicRtgModel rtgModel = new BasicRtgModel();
        // Sets the time on the model's existing reference date object, so the reference date
        // equals the snapshot time.
        rtgModel.getReferenceDate().setTime(_ascModel.getSnapshotTime().getTime());
        rtgModel.setRtgLane(_coordinateProvider.getBlockGroup());

        addAscCranesToRtgModel(rtgModel);
        convertAscMovesToRtgMoves();
        addAccessibleMovesToRtgModel(rtgModel);
        setOngoingAscMovesOnRtgModel(rtgModel);
        setPrecedenceRelationsOnRtgModel(rtgModel);
        setMinimumSafeCraneDistanceOnRtgModel(rtgModel);
        setMaxBlockLength(rtgModel);
        setPreferredSequences(rtgModel);
        return rtgModel;
    }

    protected void addAscCranesToRtgModel(IRtgModel inModel) {
        for (IAscWorker ascWorker : _ascModel.getWorkers()) {
            IRtgCrane rtgCrane = convertCrane(ascWorker);
            inModel.addCrane(rtgCrane);
            _cranes.put(ascWorker, rtgCrane); //add to crane BiMap
        }
    }

    /**
     * Converts every move of the results model, including moves later left out of the RTG model,
     * so each has a BiMap entry.
     */
    protected void convertAscMovesToRtgMoves() {
        for (IAscMove ascMove : _ascModel.getMoves()) {
            IRtgMove rtgMove = convertMove(ascMove);
            _moves.put(ascMove, rtgMove); //add to moves BiMap
        }
    }

    /**
     * A move that no crane can reach is left out with a warning; otherwise it is added with one
     * illegal assignment per unreachable crane. With cranes A and B where only B reaches it, the
     * move is added with the pair (move, A). With no cranes at all, 0 equals 0 and no move is
     * added.
     */
    protected void addAccessibleMovesToRtgModel(IRtgModel inModel) {
        List<IRtgCrane> illegalCranes = Lists.newArrayList();
        for (IRtgMove rtgMove : _moves.values()) {

            for (IRtgCrane crane : _cranes.values()) {
                if (!rtgMove.isMoveAccessibleToCrane(crane)) {
                    illegalCranes.add(crane);
                }
            }

            if (illegalCranes.size() == _cranes.size()) {
                LOGGER.warn("No workers can access move " + rtgMove + " not adding to model for scheduling");
            } else {
                inModel.addMove(rtgMove);

                for (IRtgCrane crane : illegalCranes) {
                    inModel.getIllegalAssignments().addIllegalAssignment(rtgMove, crane, "move is not accessible to crane");
                }
            }
            illegalCranes.clear();
        }
    }

    /**
     * Sets each ongoing ASC move as the current move of its worker's crane, found through both
     * BiMaps.
     */
    protected void setOngoingAscMovesOnRtgModel(IRtgModel inModel) {
        for (IAscMove ascMove : Iterables.filter(_ascModel.getMoves(), IAscMove.ONGOING_PREDICATE)) {
            IAscWorker ascCrane = ascMove.getAssignedWorker();
            IRtgMove rtgMove = _moves.get(ascMove);
            IRtgCrane rtgCrane = _cranes.get(ascCrane);

            inModel.setCurrentMove(rtgCrane, rtgMove);
        }
    }

    @SuppressWarnings("unchecked")
    protected void setPrecedenceRelationsOnRtgModel(IRtgModel inModel) {
        inModel.getPrecedenceModel();

        // The ASC precedence tree is looked up by name among the snapshot's calculators. Every
        // ordered pair of model moves, a move with itself included, is tested for a direct
        // relation and copied as m1 preceding m2, so the work grows with the square of the move
        // count.
        IPrecedenceTree<IAscMove> ascPrecedence = (IPrecedenceTree<IAscMove>) getDataProvider().getProblemSnapshot()
                .getCalculators()
                .getByName(IPrecedenceTree.NAME_KEY);
        for (IRtgMove m1 : inModel.getMoves()) {
            for (IRtgMove m2 : inModel.getMoves()) {
                if (ascPrecedence.hasDirectPrecedenceRelation(_moves.inverse().get(m1),
                        _moves.inverse().get(m2))) {
                    inModel.getPrecedenceModel().addPrecedenceRelation(m1, m2, "preceding");
                }
            }
        }
    }

    /**
     * Multiplies the configured distance by 100 and truncates to whole centimetres, so 12.345
     * gives 1234.
     */
    protected void setMinimumSafeCraneDistanceOnRtgModel(IRtgModel inModel) {
        double operationalDistanceCm = getConfigProvider().getMinimumOperationalDistance() * 100.0;
        inModel.putValue(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE, (long) operationalDistanceCm);
    }

    /**
     * Lane length is the largest bay count among the lane's stowage blocks times the NOM20 length
     * in centimetres, or one such length when there are no blocks; both keys get the same value.
     */
    protected void setMaxBlockLength(IRtgModel inModel) {
        int maxRows = inModel.getRtgLane().getStowageBlocks().stream()
                .mapToInt(IBlockRange::getBayCount)
                .max()
                .orElse(1);

        long lengthCm =
                (long) (maxRows * EquipNominalLengthEnum.NOM20.getValueInUnits(LengthUnitEnum.CENTIMETERS));
        inModel.putValue(IRtgModel.MAX_BLOCK_LENGTH_CM, lengthCm);
        inModel.putValue(IRtgModel.LANE_LENGTH_CM, lengthCm);
    }

    /**
     * Binds a new preferred-sequence component to the model and builds all of its sequences on it.
     */
    public void setPreferredSequences(IRtgModel inModel) {
        RtgPreferredSequenceComponent psComponent = getAscPreferredSequenceComponent();
        psComponent.setModel(inModel);
        psComponent.createAllPreferredSequences();
    }

    /**
     * Each sequence is built from a move predicate and an ordering and kept only when it is not
     * empty.
     */
    protected RtgPreferredSequenceComponent getAscPreferredSequenceComponent() {
        return new RtgPreferredSequenceComponent() {

            @Override
            public void createAllPreferredSequences() {
                createVesselLoadEmtPreferredSequence();
                createVesselDischEmtPreferredSequence();
                createYardMoveEmtPreferredSequence();
                createItvPreferredSequence();
                createRoadTruckPreferredSequence();
            }

            @Override
            public void createVesselLoadEmtPreferredSequence() {
                // Vessel loads with an EMT, compared by EMT through FuzzyLongDateComparator built
                // with 5000.
                String name = "order vessel loads by emt";
                Predicate<IRtgMove> predicate = m -> m.getWiMoveKind() == WiMoveKindEnum.VeslLoad
                        && m.getEstimatedMoveTime() != null;
                Comparator<IRtgMove> comparator = Comparator.comparing(IRtgMove::getEstimatedMoveTime,
                        new FuzzyLongDateComparator(5000L));

                PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
                addPreferredSequenceIfNotEmpty(sequence);
            }

            @Override
            public void createVesselDischEmtPreferredSequence() {
                String name = "order vessel discharges by emt";
                // Discharges need an EMT later than 30 minutes before the reference date, so a
                // reference at t gives a threshold of t - 1800000 ms; moves whose truck is at the
                // TP arrival stage are left out.
                long staleThreshold = getModel().getReferenceDate().getTime() - TimeUnit.MINUTES.toMillis(30);
                Predicate<IRtgMove> predicate = m -> m.getWiMoveKind() == WiMoveKindEnum.VeslDisch
                        && m.getEstimatedMoveTime() != null && !m.isTruckArrivalStageAtTp()
                        && m.getEstimatedMoveTime() > staleThreshold;
                Comparator<IRtgMove> comparator = Comparator.comparing(IRtgMove::getEstimatedMoveTime,
                        new FuzzyLongDateComparator(180000L));

                PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
                addPreferredSequenceIfNotEmpty(sequence);
            }

            public void createYardMoveEmtPreferredSequence() {
                String name = "order yard moves by emt";
                // Same threshold as for discharges, with no truck condition.
                long staleThreshold = getModel().getReferenceDate().getTime() - TimeUnit.MINUTES.toMillis(30);
                Predicate<IRtgMove> predicate = m -> m.getWiMoveKind() == WiMoveKindEnum.YardMove
                        && m.getEstimatedMoveTime() != null && m.getEstimatedMoveTime() > staleThreshold;
                Comparator<IRtgMove> comparator = Comparator.comparing(IRtgMove::getEstimatedMoveTime,
                        new FuzzyLongDateComparator(5000L));

                PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
                addPreferredSequenceIfNotEmpty(sequence);
            }

            @Override
            public void createRoadTruckPreferredSequence() {
                String name = "order road moves by truck arrival";
                // Gate moves with a dispatched truck, ordered by the outer class's overridable
                // road-truck comparator.
                Predicate<IRtgMove> predicate = m -> m.isGateMove() && m.isTruckDispatched();
                Comparator<IRtgMove> comparator = AscAdapterSolveStrategy.this.getRoadTruckPreferredSequenceComparator();

                PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
                addPreferredSequenceIfNotEmpty(sequence);
            }

            @Override
            public void createItvPreferredSequence() {
                String name = "order internal moves by truck arrival";
                // ITV moves with a dispatched truck, ordered by the outer class's overridable ITV
                // comparator.
                Predicate<IRtgMove> predicate = m -> m.isItvMove() && m.isTruckDispatched();
                Comparator<IRtgMove> comparator = AscAdapterSolveStrategy.this.getItvPreferredSequenceComparator();

                PreferredSequence sequence = createPreferredSequence(name, comparator, predicate);
                addPreferredSequenceIfNotEmpty(sequence);
            }
        };
    }

    protected Comparator<IRtgMove> getRoadTruckPreferredSequenceComparator() {
        return RtgUtils.sortByTruckArrival();
    }

    /**
     * Dispatched trucks first, then trucks ready for transfer, then by projected TP arrival with
     * missing times last. In the ITV sequence only dispatched trucks appear, so the first key
     * always ties there.
     */
    protected Comparator<IRtgMove> getItvPreferredSequenceComparator() {
        return Comparator.comparingInt((IRtgMove move) -> move.isTruckDispatched() ? 0 : 1)
                .thenComparingInt(move -> move.isTruckReadyForTransfer() ? 0 : 1)
                .thenComparing(m -> (Long) m.getTruck().getValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME),
                        Comparator.nullsLast(new FuzzyLongDateComparator(5000L)));
    }

    /**
     * Takes the candidate move's work-instruction EMT first, then the move's ESTIMATED_MOVE_TIME
     * property, and returns epoch milliseconds, or null when neither is set.
     */
    protected Long getMoveEmt(IAscMove inAscMove, ICandidateMove inCandidateMove) {
        Date emt = inCandidateMove != null ? inCandidateMove.getWiEstimatedMoveTime() : null;
        if (emt != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Using EMT of " + emt + " from candidate move of " + inAscMove);
            }
            return emt.getTime();
        }

        Date ascMoveEmt = (Date) inAscMove.getOptionalProperty("ESTIMATED_MOVE_TIME");
        if (ascMoveEmt != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Using EMT of " + ascMoveEmt + " from IAscMove.ESTIMATED_MOVE_TIME field on move  " + inAscMove);
            }
            return ascMoveEmt.getTime();
        }

        LOGGER.debug("No EMT found for move " + inAscMove);
        return null;
    }

    /**
     * The truck must be attached before the ready flag and the target range are set, since both
     * read truck state, and the move kind and EMT before setTargetTimeRange, which branches on the
     * kind and reads the EMT.
     */
    protected IRtgMove convertMove(IAscMove inMove) {
        BasicRtgMove move = new BasicRtgMove(inMove.getCheInstructionType());

        ICandidateMove candidateMove = _candidateMoves.get(inMove);
        move.setUfvGkey((Long) inMove.getUnit().getGkey());
        move.setStartCoordinate(convertCoordinate(inMove.getStartWaypoint()));
        move.setEndCoordinate(convertCoordinate(inMove.getEndWaypoint()));
        move.setContainerId(inMove.getUnit().getUnitId());
        move.setWiMoveKind(getMoveKind(inMove));
        move.setEstimatedMoveTime(getMoveEmt(inMove, candidateMove));
        move.setWaMovePurpose(inMove.getMovePurpose());
        move.putValue(IRtgMove.IS_REEFER, inMove.isReefer());
        // Only a Boolean TRUE property marks a second twin; a missing or other value gives false.
        move.putValue(IRtgMove.IS_SECOND_TWIN,
                Boolean.TRUE.equals(inMove.getOptionalProperty("IS_SECOND_TWIN")));

        addTruckToMove(inMove, move);

        setMoveReadyToExecute(inMove, move);
        setTargetTimeRange(move);

        return move;
    }

    /**
     * Ready when any holds: intrastack, truck ready for transfer, ASC-initiated, or an async
     * transfer that is outbound or whose unit's last known waypoint is in the transfer zone.
     */
    protected void setMoveReadyToExecute(IAscMove inAscMove, IRtgMove inRtgMove) {
        inRtgMove.setReadyToExecute(inRtgMove.isIntrastack()
                || inRtgMove.isTruckReadyForTransfer()
                || inAscMove.isAscInitiatedMove()
                || isReadyAsyncMove(inAscMove, inRtgMove));
    }

    protected boolean isReadyAsyncMove(IAscMove inAscMove, IRtgMove inRtgMove) {
        return inAscMove.getTransferType().isAsync()
                && (inRtgMove.isOutbound() || isUnitInTransferZone(inAscMove));
    }

    protected boolean isUnitInTransferZone(IAscMove inAscMove) {
        return inAscMove.getUnit().getLastKnownWaypoint().isInTransferZone();
    }

    /**
     * Only load, discharge and yard moves get a target range; any other kind, null included, keeps
     * none.
     */
    protected void setTargetTimeRange(BasicRtgMove inMove) {
        if (WiMoveKindEnum.VeslLoad.equals(inMove.getWiMoveKind())) {
            setVesselLoadTargetTimeRange(inMove);
        } else if (WiMoveKindEnum.VeslDisch.equals(inMove.getWiMoveKind())) {
            setVesselDischargeTargetTimeRange(inMove);
        } else if (WiMoveKindEnum.YardMove.equals(inMove.getWiMoveKind())) {
            setYardMoveTargetTimeRange(inMove);
        }
    }

    /**
     * Leaves the range unset when none can be computed.
     */
    protected void setVesselLoadTargetTimeRange(BasicRtgMove inMove) {
        Optional.ofNullable(calculateOutboundTargetTimeRange(inMove))
                .ifPresent(range -> {
                    LOGGER.debug("Load move has target time range " + range + " Move=" + inMove);
                    inMove.setTargetTimeRange(range);
                });
    }

    protected void setVesselDischargeTargetTimeRange(BasicRtgMove inMove) {
        Optional.ofNullable(calculateInboundTargetTimeRange(inMove))
                .ifPresent(range -> {
                    LOGGER.debug("Discharge move has target time range " + range + " Move=" + inMove);
                    inMove.setTargetTimeRange(range);
                });
    }

    /**
     * Inbound yard moves use the truck-based range and outbound ones the EMT-based range; a move
     * that is neither keeps none.
     */
    protected void setYardMoveTargetTimeRange(BasicRtgMove inMove) {
        if (inMove.isInbound()) {
            setInboundYardMoveTargetTimeRange(inMove);
        } else if (inMove.isOutbound()) {
            setOutboundYardMoveTargetTimeRange(inMove);
        }
    }

    protected void setInboundYardMoveTargetTimeRange(BasicRtgMove inMove) {
        Optional.ofNullable(calculateInboundTargetTimeRange(inMove))
                .ifPresent(range -> {
                    LOGGER.debug("Inbound yard move has target time range " + range + " Move=" + inMove);
                    inMove.setTargetTimeRange(range);
                });
    }

    protected void setOutboundYardMoveTargetTimeRange(BasicRtgMove inMove) {
        Optional.ofNullable(calculateOutboundTargetTimeRange(inMove))
                .ifPresent(range -> {
                    LOGGER.debug("Outbound yard move has target time range " + range + " Move=" + inMove);
                    inMove.setTargetTimeRange(range);
                });
    }

    /**
     * Gives a range of time slots capped by the results model's move count: null without a
     * dispatched truck, all slots from 0 when the truck is ready for transfer. Otherwise the
     * projected arrival's slot, floored at 0, opens the range: 800 s with 10 moves gives slot 5
     * and [5, 10], while slot 12 gives the singleton 10.
     */
    protected Range<Integer> calculateInboundTargetTimeRange(IRtgMove inMove) {
        if (!inMove.isTruckDispatched()) {
            return null;
        }
        if (inMove.isTruckReadyForTransfer()) {
            return Range.closed(0, _ascModel.getMoves().size());
        }
        Long arrivalTime = (Long) inMove.getTruck().getValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME);
        if (arrivalTime != null) {
            int timeSlot = Math.max(0, calculateTargetTimeSlot(new Date(arrivalTime)));
            int upper = _ascModel.getMoves().size();
            return timeSlot < upper ? Range.closed(timeSlot, upper) : Range.singleton(upper);
        }
        return null;
    }

    /**
     * Targets the slot of EMT minus the AHT offset and one slot length: an offset of 120 s and an
     * EMT 1000 s after the snapshot give 724 s, slot 4 and range [3, 4]. A slot of 0 or less gives
     * the singleton 0.
     */
    protected Range<Integer> calculateOutboundTargetTimeRange(IRtgMove inMove) {
        Long emt = inMove.getEstimatedMoveTime();
        if (emt != null) {
            int offsetSeconds = getAhtArrivalTimeOffsetFromMoveTime() + getTimePerMoveSeconds();
            Date target = AscSchedulerUtils.getAbsoluteTime(-offsetSeconds, new Date(emt));
            int timeSlot = calculateTargetTimeSlot(target);
            return timeSlot <= 0
                    ? Range.singleton(0)
                    : Range.closed(timeSlot - 1, timeSlot);
        }
        return null;
    }

    /**
     * Integer division truncates toward zero, so 311 s gives slot 1 and a negative offset shorter
     * than one slot gives 0.
     */
    protected int calculateTargetTimeSlot(Date inTargetTime) {
        return AscSchedulerUtils.getRelativeTimeSeconds(inTargetTime, _ascModel.getSnapshotTime()) / getTimePerMoveSeconds();
    }

    /**
     * Picks the truck by transport type, checked as AGV, road, then UTR; the move is then ready
     * for transfer exactly when isTruckArrivalStageAtTp holds.
     */
    protected void addTruckToMove(IAscMove inAscMove, IRtgMove inRtgMove) {
        if (inAscMove.isTransportTypeAgv()) {
            addItvToMove(inAscMove, inRtgMove);
        } else if (inAscMove.isTransportTypeRoad()) {
            addRoadTruckToMove(inAscMove, inRtgMove);
        } else if (inAscMove.isTransportTypeUtr()) {
            addUtrToMove(inAscMove, inRtgMove);
        }
        inRtgMove.setTruckReadyForTransfer(inRtgMove.isTruckArrivalStageAtTp());
    }

    /**
     * Follows candidate move, related AGV work instruction, its ITV work assignment and that
     * assignment's Che; the first missing link ends it with a log line and no truck. The truck is
     * named by the Che short name, or UNKNOWN_ITV.
     */
    protected void addItvToMove(IAscMove inAscMove, IRtgMove inRtgMove) {
        ICandidateMove candidateMove = _candidateMoves.get(inAscMove);
        WorkInstruction itvWi = candidateMove != null ? candidateMove.getRelatedAgvWi() : null;
        if (itvWi == null) {
            LOGGER.debug("No related ITV WI found, cannot find arrival stage for ITV for move " + inAscMove);
            return;
        }
        WorkAssignment itvWa = itvWi.getWiItvWorkAssignment();
        if (itvWa == null) {
            LOGGER.debug("No ITV WA found, cannot find arrival stage for ITV for move " + inAscMove);
            return;
        }
        Che itv = itvWa.getWorkassignmentChe();
        if (itv == null) {
            LOGGER.warn("No ITV Che found, cannot find arrival stage for ITV for move " + inAscMove);
            return;
        }

        ITruck itvTruck = new BasicTruck(MoreObjects.firstNonNull(itv.getCheShortName(), "UNKNOWN_ITV"));
        inRtgMove.setTruck(itvTruck);
        updateItvArrivalStage(inAscMove, itvTruck, itvWa, itvWi);
    }

    /**
     * An active work assignment marks the truck in transit. An at-row event sets the actual
     * arrival time; only without one is the projected at-row start stored as epoch millis under
     * ITV_PROJECTED_TP_ARRIVAL_TIME, which the ITV comparator and the inbound range read.
     */
    protected void updateItvArrivalStage(IAscMove inAscMove, ITruck inItvTruck, WorkAssignment inItvWa, WorkInstruction inWi) {
        if (inItvWa.hasSomeActiveStatus()) {
            inItvTruck.setTruckInTransit();
        }

        Date tpArrivalTime = findArriveAtRowEceventTimestamp(inAscMove, inItvWa);
        if (tpArrivalTime != null) {
            LOGGER.debug("ITV " + inItvTruck.getTruckName() + " arrived at row at " + tpArrivalTime + " for move " + inAscMove);
            inItvTruck.setTruckTpArrivalTime(tpArrivalTime);
            return;
        }

        Date atRowProjectedStartTime = findAtRowProjectedStartTime(inAscMove, inItvWa, inWi);
        if (atRowProjectedStartTime != null) {
            LOGGER.debug("ITV " + inItvTruck.getTruckName() + " projected to arrive at row at " + atRowProjectedStartTime + " for move " + inAscMove);
            inItvTruck.putValue(ITruck.ITV_PROJECTED_TP_ARRIVAL_TIME, atRowProjectedStartTime.getTime());
            return;
        }

        LOGGER.debug("No AT_ROW EcEvent or JobStepProjection found for itv " + inItvTruck.getTruckName() + " assigned to move " + inAscMove);
    }

    /**
     * The event type depends on whether the move is inbound; only the first event found for the
     * work assignment counts.
     */
    protected Date findArriveAtRowEceventTimestamp(IAscMove inAscMove, WorkAssignment inItvWa) {
        String eventType = inAscMove.isInboundMove() ? "AYDR" : "AYCO";
        EcEvent atRowEvent = (EcEvent) Iterables.getFirst(EcEvent.findByWaAndEventType(inItvWa.getWorkassignmentGkey(), eventType), null);
        return atRowEvent != null ? atRowEvent.getEceventTimestamp() : null;
    }

    /**
     * With two or more projections, a TWIN_SECOND dispatch order on the work instruction picks the
     * second and any other order the first, so [p0, p1] with TWIN_SECOND gives p1's start time.
     */
    protected Date findAtRowProjectedStartTime(IAscMove inAscMove, WorkAssignment inItvWa, WorkInstruction inWi) {
        CheJobStepStateEnum step = inAscMove.isInboundMove()
                ? CheJobStepStateEnum.ATROWTODROPCNTR
                : CheJobStepStateEnum.ATROWTOCOLLECTCNTR;
        List<JobStepProjection> projections = JobStepProjection
                .findJobStepProjection(inItvWa.getWorkassignmentGkey(), step);
        if (projections.isEmpty()) {
            return null;
        }
        if (projections.size() == 1) {
            return projections.get(0).getStartTime();
        }
        JobExecutionOrderEnum dispatch = AbstractJobExecutionOrderEnum.convertFrom(inWi.getWiItvDispatchOrder());
        return JobExecutionOrderEnum.TWIN_SECOND.equals(dispatch)
                ? projections.get(1).getStartTime() : projections.get(0).getStartTime();
    }

    /**
     * Uses a truck already placed in the ASSIGNED_ROAD_TRUCK property; without one the move gets
     * no truck.
     */
    protected void addRoadTruckToMove(IAscMove inAscMove, IRtgMove inRtgMove) {
        ITruck roadTruck = (ITruck) inAscMove.getOptionalProperty("ASSIGNED_ROAD_TRUCK");
        if (roadTruck != null) {
            LOGGER.debug("Truck " + roadTruck.getTruckName() + " with stage " + roadTruck.getTruckArrivalStage() + " assigned to " + inAscMove);
            inRtgMove.setTruck(roadTruck);
        } else {
            LOGGER.trace("No truck assigned to road move " + inAscMove);
        }
    }

    /**
     * A chassis in ASSIGNED_UTR_CHASSIS takes precedence; otherwise the truck is derived from the
     * related UTR work instruction.
     */
    protected void addUtrToMove(IAscMove inAscMove, IRtgMove inRtgMove) {
        ITruck chassis = (ITruck) inAscMove.getOptionalProperty("ASSIGNED_UTR_CHASSIS");
        if (chassis != null) {
            LOGGER.debug("UTR chassis " + chassis.getTruckName() + " with stage " + chassis.getTruckArrivalStage() + " assigned to " + inAscMove);
            inRtgMove.setTruck(chassis);
        } else {
            updateUtrArrivalStage(inAscMove, inRtgMove);
        }
    }

    /**
     * Same chain as for the ITV, with UNKNOWN_UTR as fallback name, but with no projected
     * fallback: only an at-row event sets the arrival time.
     */
    protected void updateUtrArrivalStage(IAscMove inAscMove, IRtgMove inRtgMove) {
        ICandidateMove candidateMove = _candidateMoves.get(inAscMove);
        WorkInstruction utrWi = candidateMove != null ? candidateMove.getRelatedUtrWi() : null;
        if (utrWi == null) {
            LOGGER.debug("No related UTR WI found, cannot find arrival stage for UTR for move " + inAscMove);
            return;
        }
        WorkAssignment utrWa = utrWi.getWiItvWorkAssignment();
        if (utrWa == null) {
            LOGGER.debug("No WorkAssignment found, cannot find arrival stage for UTR for move " + inAscMove);
            return;
        }
        Che utr = utrWa.getWorkassignmentChe();
        if (utr == null) {
            LOGGER.warn("No WorkAssignment Che found, cannot find arrival stage for UTR for move " + inAscMove);
            return;
        }

        ITruck utrTruck = new BasicTruck(MoreObjects.firstNonNull(utr.getCheShortName(), "UNKNOWN_UTR"));
        inRtgMove.setTruck(utrTruck);

        if (utrWa.hasSomeActiveStatus()) {
            utrTruck.setTruckInTransit();
        }

        Date tpArrivalTime = findArriveAtRowEceventTimestamp(inAscMove, utrWa);
        if (tpArrivalTime != null) {
            LOGGER.debug("UTR " + utrTruck.getTruckName() + " arrived at row at " + tpArrivalTime + " for move " + inAscMove);
            utrTruck.setTruckTpArrivalTime(tpArrivalTime);
        }
    }

    /**
     * An explicit kind property takes precedence; housekeeping and preposition moves otherwise
     * count as yard moves, and anything else gets a null kind, which keeps it out of the load,
     * discharge and yard-move sequences and target ranges.
     */
    protected WiMoveKindEnum getMoveKind(IAscMove inMove) {
        WiMoveKindEnum moveKind = (WiMoveKindEnum) inMove.getOptionalProperty("WORK_INSTRUCTION_MOVE_KIND");
        if (moveKind != null) {
            return moveKind;
        } else if (inMove.getMovePurpose() == WaMovePurposeEnum.HOUSEKEEPING || inMove.getMovePurpose() == WaMovePurposeEnum.PREPOSITION) {
            return WiMoveKindEnum.YardMove;
        } else {
            return null;
        }
    }

    /**
     * Copies name, gkey, last known position and every work range of the worker onto a new crane.
     */
    protected IRtgCrane convertCrane(IAscWorker inWorker) {
        BasicRtgCrane crane = new BasicRtgCrane(inWorker.getNameKey());
        crane.setCheGkey((Long) inWorker.getGkey());
        crane.setLastKnownPosition(convertCoordinate(inWorker.getLastKnownWaypoint()));
        for (IAscBlockRange range : inWorker.getRanges()) {
            crane.getCheRanges().add(convertBlockRange(range));
        }
        return crane;
    }

    /**
     * Takes a CORRECTED_UNIT_RANGE property as the block range when present, yet always translates
     * by the bay and cell coordinates of the waypoint's own coordinates, so bay 40 and cell 3
     * shift the coordinate by (40, 3).
     */
    protected ICoordinate convertCoordinate(IAscWaypoint inWaypoint) {
        IAscBlockRange ascCoordinates = inWaypoint.getCoordinates();
        if (inWaypoint.containsOptionalProperty(
                "CORRECTED_UNIT_RANGE", IAscBlockRange.class)) {
            ascCoordinates = (IAscBlockRange) inWaypoint.getOptionalProperty(
                    "CORRECTED_UNIT_RANGE");
        }

        IBlockRange range = convertBlockRange(ascCoordinates);
        ICoordinate coordinate = new BasicCoordinate(range);

        IAscCoordinates ascCoord = inWaypoint.getCoordinates();
        coordinate = coordinate.transform(AffineTransformation.translationInstance(ascCoord.getBayCoord(),
                ascCoord.getCellCoord()));

        coordinate.setBinGkey((Long) inWaypoint.getBinGkey());

        return coordinate;
    }

    /**
     * The transfer-zone association is kept only for transfer-zone ranges; all other ranges get
     * null.
     */
    protected IBlockRange convertBlockRange(IAscBlockRange inRange) {
        TZBlockAssociationEnum tzBlockAssociationEnum = inRange.isTransferZone() ? inRange.getTzAssociation() : null;
        return new BasicBlockRange(inRange.getBlockName(),
                inRange.getFirstBayIndex(), inRange.getLastBayIndex(),
                inRange.getFirstCellIndex(), inRange.getLastCellIndex(),
                inRange.getFirstTierIndex(), inRange.getLastTierIndex(),
                tzBlockAssociationEnum);
    }

    /**
     * Length of one time slot in seconds, used both to turn slots into times and times into slots.
     */
    protected int getTimePerMoveSeconds() {
        return 156;
    }

    /**
     * Age in minutes past which optimization results records are purged.
     */
    protected int getOptimizationResultsPurgeCutoffMinutes() {
        return 60;
    }

    /**
     * Longest wait in seconds for the persist and purge tasks before shutdownNow interrupts them.
     */
    protected int getPurgeOptimizationResultsExecutorTimeoutSeconds() {
        return 10;
    }

    /**
     * Seconds that, with one slot length, are taken off an outbound move's EMT to get its target
     * slot.
     */
    protected int getAhtArrivalTimeOffsetFromMoveTime() {
        return getConfigProvider().getAhtArrivalTimeOffsetFromMoveTime();
    }

    /**
     * Stop time of the search; runSearch waits this plus 2 seconds for the result.
     */
    protected long getSearchRuntimeMillis() {
        return getConfigProvider().getSearchRuntimeMillis();
    }

    protected String getOutputPath() {
        return getConfigProvider().getOutputPath();
    }
}
