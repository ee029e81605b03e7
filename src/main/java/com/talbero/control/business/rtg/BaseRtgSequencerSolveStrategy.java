/*
 * Schedules yard crane (RTG) moves by tabu search and writes the resulting crane assignments back
 * into the model held by the data provider. executeStrategy stores the model in _model, which
 * every later step reads; when there are no cranes or no moves it stores an empty decisions string
 * and skips the search. Otherwise runOptimization builds the problem and applies objective weight
 * overrides, then loads it into a RiseShell. It then starts the search from each crane's previous
 * initial move, waits for the result, and copies the assignments into the model. After that it
 * marks first assignments that must wait for a neighbouring crane and stores an HTML summary as
 * the decisions, and the shell is shut down on every path.
 */
package com.talbero.control.business.rtg;

import com.google.common.collect.Iterables;
import com.google.common.io.Files;
import com.talbero.control.portal.optimization.rtg.config.IRtgSequencerConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.dv.YardCraneAssignAndSwapNbhdStrategy;
import com.talbero.control.portal.optimization.rtg.rise.objective.YardCraneBalancedObjective;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.control.portal.optimization.rtg.rise.soln.LinearCraneMotion;
import com.talbero.control.portal.optimization.rtg.rise.soln.LinearCranePositionModel;
import com.talbero.control.portal.optimization.rtg.rise.soln.YardCraneResults;
import com.talbero.control.rise.visualization2.YardCraneHtmlBuilder2;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.dv.DecisionVariableFactory;
import com.talbero.optimization.rise.dv.DecisionVariableService;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.future.SearchFuture;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.tabu.MultiThreadedFastEvaluator;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.tabu.StaticTabuStrategy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Every step is a protected method, so a subclass can replace a single step while runOptimization
 * keeps the order in which the steps run.
 */
public class BaseRtgSequencerSolveStrategy extends AbstractSolveStrategy implements IRtgSequencerSolveStrategy {

	private static final Logger LOGGER = Logger.getLogger(BaseRtgSequencerSolveStrategy.class);
	/**
	 * Joins the names of interfering neighbour cranes into one WAIT_FOR_CRANE_NAME value, giving
	 * for example "A, B" when both neighbours interfere.
	 */
	protected static final String WAIT_FOR_CRANE_NAME_DELIMITER = ", ";
	/**
	 * Compared against the rounded moves-per-crane count; reaching it only produces a warning log
	 * and never stops the search.
	 */
	protected static final double JOB_TO_CRANE_RATIO_WARNING_LIMIT = 15.0;
	
	/**
	 * Set by executeStrategy or setModel; every helper below reads it, so one of those must run
	 * first.
	 */
	protected IRtgModel _model;

	protected IRtgSequencerDataProvider getDataProvider() {
		// The cast requires the problem solver's provider to implement IRtgSequencerDataProvider,
		// or a ClassCastException is thrown.
		return (IRtgSequencerDataProvider) getProblemSolver().getDataProvider();
	}

	protected IRtgSequencerConfigProvider getConfigProvider() {
		return (IRtgSequencerConfigProvider) getProblemSolver().getConfigurationProvider();
	}

	@Override
	public IRtgSolveCompletionEvent executeStrategy() {
		// Must be assigned before isSchedulingRequired, which reads the crane and move lists from
		// _model.
		_model = getDataProvider().getRtgModel();

		if (!isSchedulingRequired()) {
			// No need to formulate or solve the scheduling problem
			final String decisions = "";
			// The DECISIONS key is still written, with an empty string, so the model carries
			// decisions even when no search runs.
			_model.putValue(IRtgModel.DECISIONS, decisions);
			return new BasicRtgSolveCompletionEvent(_model);
		} else {
			return runOptimization();
		}
	}

	/**
	 * Formulates the optimization problem, performs the optimization process and extracts the solution from the
	 * optimizer. Constructs the output. Used when the problem has viable moves to be scheduled and uses a Tabu Search
	 * heuristic to solve a formulated problem instance.
	 */
	protected BasicRtgSolveCompletionEvent runOptimization() {
		// Create the problem
		final YardCraneProblemData problemData = createProblemData();
		final YardCraneProblemSetup problemSetup = createProblemSetup(problemData);
		// Weight overrides are applied to the setup before the shell loads the problem.
		configureObjective(problemSetup);

		// Run the optimization search
		final RiseShell shell = new RiseShell(problemSetup);
		try {
			shell.loadProblem();

			// isSchedulingRequired has already guaranteed at least one crane, so the ratio
			// computed here never divides by zero.
			verifyJobToCraneRatio();

			final SearchCommand command = createSearchCommand(shell);
			final SearchFuture future = shell.getSearchService().execute(command);

			// give the search a few extra seconds beyond its configured runtime to complete
			long waitMillis = getConfigProvider().getSearchRuntimeMillis() + 5000;
			final SearchResult results = future.get(waitMillis, TimeUnit.MILLISECONDS);
			LogUtils.forceLogAtInfo(LOGGER, results);

			Solution solution = results.getBestSolution();
			// assignMoves must run before findCraneInterference, because the interference check
			// reads crane assignments that assignMoves writes into the model.
			assignMoves(solution);
			findCraneInterference(solution);

			final String decisions = getDecisionsString(shell, problemData, results);
			_model.putValue(IRtgModel.DECISIONS, decisions);

			// Only logs a warning when moves are left unassigned; the completion event is returned
			// either way.
			verifyAllMovesAssigned();
			return new BasicRtgSolveCompletionEvent(_model);

		} catch (InterruptedException | ExecutionException | TimeoutException inE) {
			LOGGER.error("Exception running search", inE);
			// Checked search failures are rethrown as a BizFailure; the finally block still shuts
			// the shell down.
			throw BizFailure.wrap(inE);

		} finally {
			shell.shutdown();

		}
	}

	/**
	 * For each crane that has assignments, only its first assignment is checked. The neighbour at
	 * index minus one is tested when the crane drives left, and the neighbour at index plus one
	 * when it drives right. The names of any overlapping neighbours are stored on that first move.
	 */
	protected void findCraneInterference(Solution inSolution) {
		YardCraneResults results = (YardCraneResults) inSolution.getResults();
		LinearCranePositionModel positions = results.getCranePositions();

		int numberOfCranes = _model.getCranes().size();
		for (int craneIndex = 0; craneIndex < numberOfCranes; craneIndex++) {
			IRtgCrane crane = _model.getCranes().get(craneIndex);
			if (!crane.getAssignments().isEmpty()) {
				IRtgAssignment firstAssignment = crane.getAssignments().get(0);
				List<String> interferenceCraneNames = new ArrayList<>();
				// The index bounds keep the first crane from checking a left neighbour and the
				// last crane from checking a right neighbour.
				if (craneIndex > 0 && isCraneDriveLeft(positions, craneIndex, firstAssignment.getTimeSlot())
						&& checkCraneInterference(positions, craneIndex, firstAssignment.getTimeSlot(), craneIndex - 1)) {
					interferenceCraneNames.add(_model.getCranes().get(craneIndex - 1).getCheName());
				}
				if (craneIndex < numberOfCranes - 1 && isCraneDriveRight(positions, craneIndex, firstAssignment.getTimeSlot())
						&& checkCraneInterference(positions, craneIndex, firstAssignment.getTimeSlot(), craneIndex + 1)) {
					interferenceCraneNames.add(_model.getCranes().get(craneIndex + 1).getCheName());
				}

				if (!interferenceCraneNames.isEmpty()) {
					firstAssignment.getMove().putValue(IRtgMove.WAIT_FOR_CRANE_NAME, String.join(WAIT_FOR_CRANE_NAME_DELIMITER, interferenceCraneNames));
				}
			}
		}
	}

	protected boolean isCraneDriveLeft(LinearCranePositionModel inPositions, int inCraneIndex, int inTimeSlot) {
		// A crane counts as driving left if its start position is greater than either its
		// intermediate or its end position in that slot, so a leftward leg anywhere in the motion
		// qualifies.
		LinearCraneMotion craneMotion = inPositions.getCraneMotion(inCraneIndex)[inTimeSlot];
		return craneMotion.getStartPosition() > craneMotion.getIntermediatePosition() || craneMotion.getStartPosition() > craneMotion.getEndPosition();
	}

	protected boolean isCraneDriveRight(LinearCranePositionModel inPositions, int inCraneIndex, int inTimeSlot) {
		LinearCraneMotion craneMotion = inPositions.getCraneMotion(inCraneIndex)[inTimeSlot];
		return craneMotion.getStartPosition() < craneMotion.getIntermediatePosition() || craneMotion.getStartPosition() < craneMotion.getEndPosition();
	}

	/**
	 * The crane's span in the slot is widened by the minimum safe distance on both sides. It
	 * counts as interference if that widened span overlaps the other crane's span in this slot or
	 * any earlier one.
	 */
	protected boolean checkCraneInterference(LinearCranePositionModel inPositions, int inCraneIndex, int inTimeslot, int inOtherCraneIndex) {
		long safeDistanceCm = 0L;
		if (_model.containsKey(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE)) {
			// The cast requires the stored value to be a Long; when the key is absent the margin
			// stays 0.
			safeDistanceCm = (Long) _model.findResource(IRtgModel.MINIMUM_SAFE_CRANE_DISTANCE);
		}

		LinearCraneMotion craneMotion = inPositions.getCraneMotion(inCraneIndex)[inTimeslot];
		long leftMostCoord = craneMotion.getLeftMostCoord() - safeDistanceCm;
		// Example: a span of 1000 to 2000 with a safe distance of 500 becomes 500 to 2500.
		long rightMostCoord = craneMotion.getRightMostCoord() + safeDistanceCm;

		// Scans backwards from the given slot down to slot 0, so an overlap with any earlier
		// position of the other crane also counts.
		for (int timeslot = inTimeslot; timeslot >= 0; timeslot--) {
			LinearCraneMotion otherMotion = inPositions.getCraneMotion(inOtherCraneIndex)[timeslot];

			// Closed-interval overlap test in which touching endpoints count: with the 500 to 2500
			// span, another crane at 2500 to 3000 overlaps.
			if (rightMostCoord >= otherMotion.getLeftMostCoord() && leftMostCoord <= otherMotion.getRightMostCoord()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Creates a problem data object for the RISE search.
	 */
	protected YardCraneProblemData createProblemData() {
		return new YardCraneProblemData(_model);
	}

	protected YardCraneProblemSetup createProblemSetup(final YardCraneProblemData inProblemData) {
		return new YardCraneProblemSetup(inProblemData);
	}

	/**
	 * Creates a SearchCommand with all appropriate options set for this problem.
	 */
	protected SearchCommand createSearchCommand(final RiseShell inShell) {
		final YardCraneProblemData problemData = (YardCraneProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
		final Solution initialSolution = getInitialSolution(inShell);
		long runtimeMillis = getConfigProvider().getSearchRuntimeMillis();
		final StopCondition stopCondition = StopCondition.when(StopCondition.runtimeExceeds(runtimeMillis, TimeUnit.MILLISECONDS));

		final SearchCommand command = new BasicSearchCommand("tabu search", "yardCraneBalancedObjective") //
				.with(SearchResources.TABU_STRATEGY, new StaticTabuStrategy(Math.min(3, problemData.getJobCount() / 3))) //
				.with(SearchResources.NBHD_STRATEGY, new YardCraneAssignAndSwapNbhdStrategy()) //
				.withStartOption(initialSolution) //
				.withStopCondition(stopCondition);

		int threadCount = getConfigProvider().getSearchThreadCount();
		// The multi-threaded evaluator is added only for more than one thread; otherwise the
		// command keeps its default evaluator.
		if (threadCount > 1) {
			command.with(SearchResources.NBHD_EVALUATOR, new MultiThreadedFastEvaluator(threadCount));
		}

		return command;
	}

	/**
	 * Get or build the initial starting solution for the Tabu search. We expect this to be provided in the Initial
	 * moves and assigned to the Crane's previous Initial move, however we should validate that moves are still
	 * feasible.
	 *
	 * @param inShell The RISE shell used to construct solutions
	 * @return The solution built from the previous Initial moves, or a default solution if those are not usable
	 */
	protected Solution getInitialSolution(RiseShell inShell) {
		DecisionVariableService dvService = inShell.getDecisionVariableService();
		// Only the first registered factory is used to create and check the decision variable.
		DecisionVariableFactory dvFactory = dvService.getFactories().get(0);

		CraneAssignmentDv craneAssignmentDv = (CraneAssignmentDv) dvFactory.createDv();
		final YardCraneProblemData problemData = (YardCraneProblemData) inShell.findResource(RiseResources.PROBLEM_DATA);
		for (IRtgCrane crane : problemData.getCranes()) {
			IRtgMove previousInitialMove = crane.getPreviousInitialMove();
			if (previousInitialMove != null) {
				// A crane with a current assignment already occupies slot 0, so its previous
				// initial move is placed in slot 1; assignMoves applies the same offset when
				// reading results back.
				int firstTimeSlot = (crane.getCurrentAssignment() == null) ? 0 : 1;
				craneAssignmentDv.assign(crane.getPreviousInitialMove().getIndex(), crane.getIndex(), firstTimeSlot);
			}
		}

		Solution solution;

		try {
			// An IllegalStateException from checkState or buildSolution discards all previous
			// moves together and returns the default solution.
			dvFactory.checkState(craneAssignmentDv);
			solution = inShell.buildSolution(craneAssignmentDv);
		} catch (IllegalStateException e) {
			// Previous Initial moves where invalid so ignore them
			LOGGER.debug("Previous Initial moves are invalid, using blank start");
			return inShell.createDefaultSolution();
		}

		// Make sure we do not have conflicting moves
		if (((YardCraneResults) solution.getResults()).hasCraneConflicts()) {
			LOGGER.debug("Previous Initial moves conflict, using blank start");
			return inShell.createDefaultSolution();
		}

		return solution;
	}

	/**
	 * Generates a summary for a search result, and optionally writes that summary to a file if TRACE logging is
	 * enabled.
	 */
	protected String getDecisionsString(final RiseShell inShell, final YardCraneProblemData inProblemData, final SearchResult inSearchResult) {
		// Iterables.getOnlyElement throws unless exactly one objective is registered.
		final String objName = Iterables.getOnlyElement(inShell.getObjectiveService().getObjectives());
		String processedContents;
		try {
			processedContents = new YardCraneHtmlBuilder2(inShell, inSearchResult).getProcessedContents();
		} catch (IOException inE) {
			// A failure to build the HTML stores the literal "ERROR" as the decisions instead of
			// failing the run.
			processedContents = "ERROR";
		}

		// Only at TRACE level is the summary also written to a file named after the lane; a write
		// failure is logged and the summary is still returned.
		if(LOGGER.isTraceEnabled()) {
			final String laneId = inProblemData.getModel().getLaneName();
			File targetFile = new File("\\temp\\rtgOptimizerSummary-" + laneId + ".html");
			try {
				Files.write(processedContents, targetFile, Charset.defaultCharset());
			} catch (IOException ex) {
				LOGGER.warn("Failed to write contents of sequencer execution to file at " + targetFile, ex);
			}
		}

		return processedContents;
	}

	/**
	 * Checks if scheduling is required after preprocessing. If there are no cranes or no moves, then scheduling can be
	 * skipped.
	 */
	protected boolean isSchedulingRequired() {
		// Returning false here also keeps verifyJobToCraneRatio from running with a zero crane
		// count.
		if (_model.getCranes().isEmpty()) {
			LOGGER.warn("no cranes present in model, scheduling cannot proceed");
			return false;
		}

		if (_model.getMoves().isEmpty()) {
			LOGGER.debug("no moves, scheduling is not required");
			return false;
		}

		return true;
	}

	/**
	 * Apply the moves assigned to the given Solution to the model.
	 *
	 * @param inSolution The Solution that will be applied to the model
	 */
	protected void assignMoves(final Solution inSolution) {
		// Assumes the decision state holds the crane assignment variable at index 0, as built in
		// getInitialSolution.
		CraneAssignmentDv dv = (CraneAssignmentDv) inSolution.getDecisionState().get(0);
		final List<IRtgMove> moves = _model.getMoves();
		for (IRtgCrane crane : _model.getCranes()) {
			// Skips slot 0 for cranes with a current assignment, matching the offset used when
			// building the initial solution.
			int firstTimeSlot = (crane.getCurrentAssignment() == null) ? 0 : 1;
			final CraneAssignmentDv.Assignment[] assignmentArr = dv.getAssignmentsForCrane(crane.getIndex());
			for (int timeSlot = firstTimeSlot; timeSlot < assignmentArr.length; timeSlot++) {
				CraneAssignmentDv.Assignment assignment = assignmentArr[timeSlot];
				// Slots can be null or unassigned, and both are skipped.
				if (assignment != null && assignment.isAssigned()) {
					// The job index from the search is a position in the model's moves list.
					_model.assignMove(crane, moves.get(assignment.getJobIndex()), timeSlot);
				}
			}
		}
	}

	/**
	 * Configures the objective to use the specified values.
	 */
	protected void configureObjective(final YardCraneProblemSetup inProblemSetup) {
		// Each override key names an objective node and each value becomes that node's relative
		// weight.
		final YardCraneBalancedObjective objective = inProblemSetup.getYardCraneObjective();
		final Map<String, Double> overrides = getConfigProvider().getObjectiveOverrides();
		for (Map.Entry<String, Double> stringDoubleEntry : overrides.entrySet()) {
			try {
				objective.getNode(stringDoubleEntry.getKey()).setRelativeWeight(stringDoubleEntry.getValue());
			} catch (IllegalArgumentException inE) {
				// A bad key only skips that entry; the remaining overrides are still applied.
				LOGGER.error("invalid objective override (entry is skipped): " + inE.getMessage());
			}
		}
	}

	protected void verifyJobToCraneRatio() {
		int numberOfMoves = _model.getMoves().size();
		int numberOfCranes = _model.getCranes().size();
		// Example: 29 moves over 2 cranes is 14.5, which rounds to 15 and reaches the warning
		// limit.
		double jobToCraneRatio = Math.round((double) numberOfMoves / _model.getCranes().size());

		if (jobToCraneRatio >= JOB_TO_CRANE_RATIO_WARNING_LIMIT) {
			LOGGER.warn("Job to Crane Ratio " + jobToCraneRatio + " is more than or equal to Warning Limit " + JOB_TO_CRANE_RATIO_WARNING_LIMIT);
		} else if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Job to Crane Ratio " + jobToCraneRatio + " is less than Warning Limit " + JOB_TO_CRANE_RATIO_WARNING_LIMIT);
		}
	}

	protected void verifyAllMovesAssigned() {
		int numberOfMoves = _model.getMoves().size();
		int numberOfAssignments = _model.getRtgAssignments().size();

		// Only the counts are compared; more assignments than moves also falls into the debug
		// branch.
		if (numberOfMoves > numberOfAssignments) {
			LOGGER.warn("Sequencer did not assign all the moves, moves: " + numberOfMoves + ", assignments: " + numberOfAssignments);
		} else if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Sequencer did assign all the moves, moves: " + numberOfMoves + ", assignments: " + numberOfAssignments);
		}
	}

	/**
	 * Lets a caller supply the model directly, so helpers can run without executeStrategy.
	 */
	protected void setModel(IRtgModel inModel) {
		_model = inModel;
	}
}
