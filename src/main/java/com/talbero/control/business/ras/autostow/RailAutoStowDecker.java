/*
 * Picks a rail position for one RAS unit by building a RiseShell from the problem data, turning
 * each validated railcar position into a one-variable solution, scoring it in the shell's
 * objective and taking the top score. executeDecking runs createRiseShell and then
 * searchForBestSlot, then reads the objective's top score back from that same shell and copies the
 * score and slot x-coordinates onto the chosen position. executeReview scores only the first
 * available solution position, with no validation. The shell is the shared state: its solution
 * service stores each solution under its hash and its objective keeps the scores, so scoring must
 * happen before the top score is read or logHistory runs.
 */
package com.talbero.control.business.ras.autostow;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ras.autostow.model.RailAutoStowProblemData;
import com.talbero.control.business.ras.autostow.solution.RailAutoStowAssignmentDv;
import com.talbero.control.business.ras.autostow.solution.RailAutoStowResults;
import com.talbero.control.business.ras.model.RasPosition;
import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.dv.BasicDecisionState;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.dv.DecisionVariableService;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveFields;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.objective.ObjectiveService;
import com.talbero.optimization.rise.problem.ProblemSetup;
import com.talbero.optimization.rise.search.counts.ImmutableSearchCounters;
import com.talbero.optimization.rise.search.counts.NeverStopCondition;
import com.talbero.optimization.rise.search.counts.SearchCounters;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.future.BasicSearchResult;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.soln.SolutionService;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Entry into the underlying engine Decker for RASN4. it searches for the best slots for a given move
 */
public class RailAutoStowDecker implements IRailAutoStowDecker {
	public static final String BEAN_ID = "railAutoStowDecker";

	/**
	 * Looks up the objective by RAS_DECKER_OBJECTIVE, the name RailAutoStowProblemSetup gives it
	 * in createObjectives; renaming one side without the other breaks every lookup in this class.
	 */
	@Override
	@NotNull
	public Objective getObjective(@NotNull RiseShell inShell) {
		ObjectiveService objectiveService = (ObjectiveService) inShell.findResource(RiseResources.OBJECTIVE_SERVICE);
		return objectiveService.getObjective(RailAutoStowProblemSetup.RAS_DECKER_OBJECTIVE);
	}

	/**
	 * Gets the ProblemSetup to build-up the RailAutoStow optimization engine
	 */
	public ProblemSetup getProblemSetup(RailAutoStowProblemData inData){
		// A new setup for each call; createRiseShell hands it to the shell, and searchForBestSlot
		// later casts the PROBLEM_SETUP resource back to this type.
		return new RailAutoStowProblemSetup(inData);
	}

	@Override
	@NotNull
	public SearchResult searchForBestSlot(@NotNull RiseShell inShell) {

		// The start time feeds only the elapsed value in the search counters below.
		long mark = System.currentTimeMillis();
		// The casts hold only for shells built by createRiseShell; a shell with another setup type
		// throws ClassCastException here.
		RailAutoStowProblemSetup rasProblemSetup = (RailAutoStowProblemSetup) inShell.findResource(RiseResources.PROBLEM_SETUP);
		RailAutoStowProblemData rasProblemData = (RailAutoStowProblemData) rasProblemSetup.getProblemData();

		RasUnit containerToDeck = rasProblemData.getRasUnit();
		Objective objective = getObjective(inShell);
		SolutionService solnService = (SolutionService) inShell.findResource(RiseResources.SOLN_SERVICE);
		DecisionStateHasher hasher = ((DecisionVariableService) inShell.findResource(RiseResources.DV_SERVICE)).createHasher();

		// Only positions that pass the validator are scored; if none pass, the objective stays
		// empty and the null check on the top score guards the solution lookup.
		RailAutoStowCarPositionValidator positionValidator = new RailAutoStowCarPositionValidator(containerToDeck, rasProblemData);
		List<RasPosition> validPositions = positionValidator.getValidRailcarPositions();

		for (Iterator<RasPosition> slotIterator = validPositions.iterator(); slotIterator.hasNext(); ) {
			RasPosition slot = slotIterator.next();
			// Each candidate gets a fresh variable that ties the unit to this one slot, with the
			// initial solution positions passed alongside.
			RailAutoStowAssignmentDv dv = new RailAutoStowAssignmentDv(containerToDeck, slot, rasProblemData.getInitialSolutionPositions());
			DecisionState state = BasicDecisionState.create(new DecisionVariable[]{dv});
			// The hash must be set before buildAndAdd, because the solution is fetched again later
			// by the hash code carried on its score.
			hasher.assignHash(state);
			Solution solution = solnService.buildAndAdd(state);
			// Records this solution's score in the objective; which one becomes the top score is
			// decided by the outcome preference set in the problem setup.
			objective.evaluateAndAdd(solution);
		}

		ObjectiveScore bestScore = objective.getTopScore();
		Solution bestSolution = bestScore == null ? null : solnService.getSolution(bestScore.getHashCode());

		long elapsed = System.currentTimeMillis() - mark;
		// No iterative search runs, so the stop condition is a never-stop placeholder and every
		// counter but elapsed milliseconds is zero.
		StopCondition stop = new NeverStopCondition();
		SearchCounters counters = new ImmutableSearchCounters(elapsed, 0L, 0L, 0L, 0L);

		return new BasicSearchResult(stop, counters, bestScore, bestSolution);
	}

	@NotNull
	public RiseShell createRiseShell(@NotNull RailAutoStowProblemData inData) {

		RiseShell shell = new RiseShell(getProblemSetup(inData));
		shell.loadProblem();
		return shell;
	}

	@Override
	@NotNull
	public RasPosition executeDecking(@NotNull RailAutoStowProblemData inProblemData) {

		RasUnit containerToDeck = inProblemData.getRasUnit();
		// Returned on each failure path in place of null, keeping the @NotNull contract.
		RasPosition failToDeck = new RasPosition(true);
		RiseShell shell = createRiseShell(inProblemData);

		LOGGER.info("Executing RAS N4 decking for " + containerToDeck.getRasUnitId());
		// Search for optimal positions
		SearchResult searchResult = searchForBestSlot(shell);

		// A missing or infeasible best score means no slot may be used; the history is still
		// logged so the rejected candidates can be inspected.
		if (searchResult.getBestScore() == null || !searchResult.getBestScore().isFeasible()) {
			LOGGER.error("No feasible slots found for " + containerToDeck.getRasUnitId());
			logHistory(shell, containerToDeck);
			return failToDeck;
		}

		SolutionService solnService = (SolutionService) shell.findResource(RiseResources.SOLN_SERVICE);
		Objective objective = getObjective(shell);
		// Reads the top score again from the same objective the search filled, so it matches the
		// score already checked in the search result.
		ObjectiveScore objectiveScore = objective.getTopScore();

		if (objectiveScore.isFeasible()) {
			Solution solution = solnService.getSolution(objectiveScore.getHashCode());

			// The decision state holds exactly one variable, at index 0, because searchForBestSlot
			// builds each state from a single-element array.
			RailAutoStowAssignmentDv dv = (RailAutoStowAssignmentDv) solution.getDecisionState().get(0);
			RasPosition chosenRasPos = dv.getRasCarPosition();
			if (chosenRasPos == null) {
				return failToDeck;
			}

			// The results come from RailAutoStowResultsBuilder; the score and x-coordinates are
			// written onto the position object itself, which is the one the validator returned.
			RailAutoStowResults results = (RailAutoStowResults) solution.getResults();
			chosenRasPos.setRasDeckingScore(objectiveScore.getScore());
			chosenRasPos.setUnitSlotXcoord(results.getUnitSlotXcoord());
			chosenRasPos.setCarSlotXcoord(results.getCarSlotXcoord());
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(containerToDeck.getRasUnitId() + " best slot " + chosenRasPos.getLocPosition() +
						" score is " + objectiveScore.getScore());
			}

			logHistory(shell, containerToDeck);
			return chosenRasPos;
		} else {
			logHistory(shell, containerToDeck);
			return failToDeck;
		}
	}

	@Override
	@NotNull
	public ObjectiveScore executeReview(@NotNull RailAutoStowProblemData inProblemData) {

		// A separate shell, so review scores never mix with a decking run.
		RiseShell shell = createRiseShell(inProblemData);
		RailAutoStowProblemSetup rasProblemSetup = (RailAutoStowProblemSetup) shell.findResource(RiseResources.PROBLEM_SETUP);
		RailAutoStowProblemData rasProblemData = (RailAutoStowProblemData) rasProblemSetup.getProblemData();

		Objective objective = getObjective(shell);
		SolutionService solnService = (SolutionService) shell.findResource(RiseResources.SOLN_SERVICE);
		DecisionStateHasher hasher = ((DecisionVariableService) shell
				.findResource(RiseResources.DV_SERVICE)).createHasher();

		// For Review, score the first available solution position for this RAS unit.
		RasPosition rasPos = rasProblemData.getAvailableSolutionPositions().get(0);

		// inProblemData and rasProblemData are the same object, since the setup stores and returns
		// the data it was built with.
		RailAutoStowAssignmentDv dv = new RailAutoStowAssignmentDv(inProblemData.getRasUnit(), rasPos, rasProblemData.getInitialSolutionPositions());
		DecisionState state = BasicDecisionState.create(new DecisionVariable[]{dv});
		hasher.assignHash(state);
		Solution solution = solnService.buildAndAdd(state);

		objective.evaluateAndAdd(solution);

		return objective.getTopScore();
	}

	/**
	 * At debug level, walks every stored score in the objective's ranked order and prints the
	 * unit, the railcar and slot when the variable is assigned, the total score, and each Double
	 * field above zero; for example 7.0 prints as "7.0", 0.0 is skipped and Double.MAX_VALUE
	 * prints as "MAX".
	 */
	public void logHistory(@NotNull RiseShell inShell, @NotNull RasUnit inRasUnit) {
		Objective objective = getObjective(inShell);
		// Log a warning if there are no candidate slots to score. This most likely means that
		// validation has filtered out all available slots.
		if (objective.size() == 0) {
			LOGGER.warn("It appears that all candidate stacks have been filtered out, either by " +
					"validation or no stacks to score.");
		}

		if (LOGGER.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("RASN4 Decking History Log:\n");
			sb.append("Objective Size: " + objective.size());
			SolutionService solnService = (SolutionService) inShell.findResource(RiseResources.SOLN_SERVICE);
			ObjectiveFields<ObjectiveScore> fields = objective.getFields();
			// Asking for objective.size() top scores returns all stored scores, not just the best.
			objective.getTopScores(objective.size()).forEach(score -> {
				Solution solution = solnService.getSolution(score.getHashCode());
				RailAutoStowAssignmentDv dv = (RailAutoStowAssignmentDv) solution.getDecisionState().get(0);
				if (dv.isAssigned() && dv.getRasCarPosition() != null) {
					RasPosition selectedRasPos = dv.getRasCarPosition();
					LocPosition locPos = selectedRasPos.getLocPosition();
					sb.append("\n");
					sb.append("\n");
					sb.append("RAS unit: " + inRasUnit.getRasUnitId());
					sb.append(" Selected railcar: " + selectedRasPos.getRailcar().getRcarId());
					sb.append(" slot: " + locPos.getPosSlot());
				}

				RailAutoStowResults results = (RailAutoStowResults) solution.getResults();
				sb.append("\n");
				sb.append("Total Score: " + score.getScore());
				sb.append("\n");
				sb.append("Penalties (0s skipped): ");
				for (TypedKey k : fields.getKeys()) {
					Object v = fields.getFieldValue(k, score);
					if(v instanceof Double && ((Double)v).doubleValue() > 0) {
						String valueStr = (((Double)v).doubleValue() == Double.MAX_VALUE ? "MAX" : String.format("%.1f", ((Double) v).doubleValue()));
						sb.append(k.getName()).append('=').append(valueStr + ", ");
					}
				}
			});
			LOGGER.debug(sb);
		}
	}

	private final static Logger LOGGER = Logger.getLogger(RailAutoStowDecker.class);
}
