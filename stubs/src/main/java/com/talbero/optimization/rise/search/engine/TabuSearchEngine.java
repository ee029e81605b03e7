package com.talbero.optimization.rise.search.engine;

import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariableService;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;
import com.talbero.optimization.rise.dv.hash.HashCode;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.nbhd.strategy.AbstractNbhdStrategy;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.future.BasicSearchResult;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.iteration.BasicIterationRecord;
import com.talbero.optimization.rise.search.iteration.IterationListener;
import com.talbero.optimization.rise.search.tabu.NbhdEvaluator;
import com.talbero.optimization.rise.search.tabu.SingleThreadedFastEvaluator;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.soln.SolutionService;
import com.talbero.optimization.rise.tabu.StaticTabuStrategy;
import com.talbero.optimization.rise.tabu.TabuStrategy;
import com.talbero.optimization.rise.tabu.TabuStructure;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the optimisation library's engine of a "tabu search". Each iteration asks the neighbourhood strategy for a
 * neighbourhood, applies each of its moves to a copy of the current decision state, scores the solutions the tabu
 * structure allows, and moves to the one the objective prefers, better or not; it keeps the best solution seen and
 * stops when the stop condition is met or the strategy has no neighbourhood left.
 */
public class TabuSearchEngine implements SearchEngine {

    private static final Logger LOGGER = Logger.getLogger(TabuSearchEngine.class);

    @Override
    public SearchResult run(final SearchCommand inCommand, final AppContext inContext) {
        SearchSetup setup = new SearchSetup(inCommand, inContext);
        AppContext context = setup._context;
        SolutionService solutionService = context.findResource(RiseResources.SOLN_SERVICE);
        DecisionVariableService dvService = context.findResource(RiseResources.DV_SERVICE);
        DecisionStateHasher hasher = dvService.createHasher();
        Comparator<ObjectiveScore> preference = setup._objective.getOutcomePreference();
        Object lock = new Object();

        BasicIterationRecord record = new BasicIterationRecord();
        context.addResource(SearchResources.ITERATION_RECORD, record);
        AbstractNbhdStrategy nbhdStrategy = context.findResourceOptional(SearchResources.NBHD_STRATEGY)
                .orElseThrow(() -> new IllegalArgumentException("the command holds no neighbourhood strategy"));
        TabuStrategy tabuStrategy = context.findResourceOptional(SearchResources.TABU_STRATEGY).orElseGet(StaticTabuStrategy::new);
        NbhdEvaluator evaluator = context.findResourceOptional(SearchResources.NBHD_EVALUATOR).orElseGet(SingleThreadedFastEvaluator::new);

        DecisionState startState = inCommand.getStartState() == null ? dvService.createNewState() : inCommand.getStartState();
        DecisionState state = startState.safeClone();
        hasher.assignHash(state);
        Solution current = solutionService.buildAndAdd(state);
        ObjectiveScore currentScore = setup._objective.evaluateAndAdd(current);
        Solution best = current;
        ObjectiveScore bestScore = currentScore;
        Set<HashCode> visited = new HashSet<>();
        addVisited(visited, state);

        nbhdStrategy.init(context);
        tabuStrategy.init(context);
        for (IterationListener listener : setup._listeners) {
            listener.searchStarted(context);
        }
        try {
            while (!setup.isStopped()) {
                Nbhd nbhd = nbhdStrategy.nextNbhd(current);
                if (nbhd == null) {
                    setup._stopCondition.setStopFlag("the neighbourhood strategy has no neighbourhood left");
                    break;
                }
                List<Move> moves = nbhd.isProductive(current) ? new ArrayList<>(nbhd.listMoves(current)) : new ArrayList<>();
                TabuStructure tabu = tabuStrategy.getTabuStructure();
                final DecisionState from = state;
                List<Candidate> candidates = evaluator.evaluateAll(moves, inMove -> {
                    DecisionState copy = from.safeClone();
                    inMove.executeMove(copy);
                    Solution solution;
                    synchronized (lock) {
                        hasher.assignHash(copy);
                        solution = solutionService.buildAndAdd(copy);
                    }
                    if (tabu.isTabu(inMove, solution)) {
                        return null;
                    }
                    synchronized (lock) {
                        return new Candidate(inMove, copy, solution, setup._objective.evaluateAndAdd(solution));
                    }
                });

                Candidate chosen = null;
                int tabuCount = 0;
                for (Candidate candidate : candidates) {
                    if (candidate == null) {
                        tabuCount++;
                    } else if (chosen == null || preference.compare(candidate._score, chosen._score) < 0) {
                        chosen = candidate;
                    }
                }
                setup._iterationCount++;
                setup._candidateCount += moves.size();
                setup._tabuCount += tabuCount;
                setup._evaluationCount += moves.size() - tabuCount;

                boolean improvement = false;
                boolean newBest = false;
                boolean alreadyVisited = true;
                if (chosen != null) {
                    improvement = preference.compare(chosen._score, currentScore) < 0;
                    newBest = preference.compare(chosen._score, bestScore) < 0;
                    state = chosen._state;
                    current = chosen._solution;
                    currentScore = chosen._score;
                    alreadyVisited = !addVisited(visited, state);
                    tabu.setTabu(chosen._move, current);
                    if (newBest) {
                        best = current;
                        bestScore = currentScore;
                    }
                }
                record.set(setup._iterationCount, nbhd, moves.size(), tabuCount, chosen == null ? null : chosen._move,
                        currentScore, improvement, newBest, alreadyVisited);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(record);
                }
                nbhdStrategy.afterIteration(record);
                tabuStrategy.afterIteration(record);
                for (IterationListener listener : setup._listeners) {
                    listener.afterIteration(record);
                }
            }
        } finally {
            for (IterationListener listener : setup._listeners) {
                listener.searchFinished();
            }
            tabuStrategy.finish();
        }
        LOGGER.debug("search stopped: " + setup._stopCondition.getStopReason() + ", " + setup.snapshot());
        return new BasicSearchResult(setup._stopCondition, setup.snapshot(), bestScore, best);
    }

    /** @return whether the state's hash was new; a state without a hash counts as new */
    private static boolean addVisited(final Set<HashCode> inVisited, final DecisionState inState) {
        HashCode hash = inState.getHashCode();
        return hash == null || inVisited.add(hash);
    }

    /** A move evaluated on a copy of the current state. */
    private static final class Candidate {
        final Move _move;
        final DecisionState _state;
        final Solution _solution;
        final ObjectiveScore _score;

        Candidate(final Move inMove, final DecisionState inState, final Solution inSolution, final ObjectiveScore inScore) {
            _move = inMove;
            _state = inState;
            _solution = inSolution;
            _score = inScore;
        }
    }
}
