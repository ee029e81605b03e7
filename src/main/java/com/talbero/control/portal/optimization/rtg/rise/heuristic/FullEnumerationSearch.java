package com.talbero.control.portal.optimization.rtg.rise.heuristic;

import com.talbero.control.portal.optimization.rtg.rise.dv.AssignToEmptyNbhd;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseShell;
import com.talbero.optimization.rise.dv.DecisionVariableService;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;
import com.talbero.optimization.rise.dv.hash.HashCode;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveEvaluator;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.heuristic.AbstractHeuristicAlgorithm;
import com.talbero.optimization.rise.soln.ResultsBuilder;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.soln.SolutionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * A Heuristic to explore all possible branches of a problem.  Branches are executed in parallel so that multiple
 * cores can be utilized.  A worker is assigned to each of the starting points of each branch.  That work then
 * examines all sub branches.  A {@link ConcurrentHashMap} of state hashes is used to determine if a branch
 * has already been examined by another worker.
 */

public class FullEnumerationSearch extends AbstractHeuristicAlgorithm {
    /**
     * Logger for progress and failure messages; the search reports a timeout or interrupt here and
     * returns null.
     */
    private static final Logger LOGGER = Logger.getLogger(FullEnumerationSearch.class);

    Objective _objective;
    ObjectiveEvaluator<ObjectiveScore> _objectiveEvaluator;
    Comparator<ObjectiveScore> _scoreComparator;
    /**
     * Shared by every worker and keyed by decision-state hash. The first worker to reach a state
     * claims it, and all others prune that state and its whole subtree. Sized up front so the map
     * does not grow repeatedly early in the search.
     */
    final ConcurrentHashMap<HashCode, Boolean> _explored = new ConcurrentHashMap<>(32_768);

    /**
     * {@inheritDoc}
     */
    @Override
    public Solution createSolution() {
        _objective = (Objective) findResource(SearchResources.OBJECTIVE);
        _objectiveEvaluator = _objective.getEvaluator();
        _scoreComparator = _objective.getOutcomePreference();

        List<BranchTask> tasks = createBranchTasks();
        LOGGER.debug("Number of Branch Tasks: " + tasks.size());
        // One thread per processor; branch tasks beyond that count queue until a thread frees up.
        ExecutorService es = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        for (BranchTask b : tasks) {
            es.execute(b);
        }
        try {
            // shutdown only stops new submissions, and the queued branches still run. The wait
            // below is capped at 60 minutes, and a timeout or interrupt returns null instead of a
            // partial best.
            es.shutdown();
            if (!es.awaitTermination(60, TimeUnit.MINUTES)) {
                LOGGER.error("Enumeration timed out");
                return null;
            }
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted while running FullEnumeration", e);
            return null;
        }

        LOGGER.debug("Explored " + _explored.size() + " possible solutions.");
        // checkForBest treats compare < 0 as better, so min under the same comparator picks the
        // preferred branch. With no start moves the list is empty and the default solution is
        // returned.
        if (tasks.isEmpty()) {
            return createDefaultSolution();
        }
        BranchTask bestTask = Collections.min(tasks, Comparator.comparing(BranchTask::getBestScore, _scoreComparator));

        return bestTask._bestSolution;
    }

    Solution createDefaultSolution() {
        return ((RiseShell) findResource(RiseResources.APP_SHELL)).createDefaultSolution();
    }

    AssignToEmptyNbhd createNbhd() {
        return new AssignToEmptyNbhd(0, (YardCraneProblemData) getProblemData());
    }

    ResultsBuilder createResultsBuilder() {
        return ((SolutionService) findResource(RiseResources.SOLN_SERVICE)).createResultsBuilder();
    }

    DecisionStateHasher createHasher() {
        return ((DecisionVariableService) findResource(RiseResources.DV_SERVICE)).createHasher();
    }

    /**
     * One branch per move the neighbourhood offers from the default solution; each move is the
     * root of one worker's subtree.
     */
    List<BranchTask> createBranchTasks() {
        Solution startSolution = createDefaultSolution();
        AssignToEmptyNbhd assignNbhd = createNbhd();

        return assignNbhd.generateMoves(startSolution).stream()
                .map(BranchTask::new)
                .collect(Collectors.toList());
    }

    /**
     * An inner class for the Runnable to do the work.  To avoid sharing data across branches, everything is uniquely
     * held.  This should mean this class is thread safe.
     */
    class BranchTask implements Runnable {

        final Move _startMove;

        //Computed
        AssignToEmptyNbhd _nbhd;
        ResultsBuilder<?> _resultsBuilder;
        ObjectiveScore _score;
        DecisionStateHasher _hasher;

        //Final Results
        Solution _bestSolution;
        ObjectiveScore _bestScore;

        BranchTask(Move inStartMove) {
            _startMove = inStartMove;
        }

        /**
         * Runs on the worker thread, so each branch builds its own neighbourhood, builder, score
         * and hasher. The start move must be applied and scored before the best is seeded from
         * clones, since the builder and score are mutated for the rest of the search.
         */
        void init() {
            _nbhd = createNbhd();
            _resultsBuilder = createResultsBuilder();
            _score = _objective.createScore();
            _hasher = createHasher();
            updateResults(_startMove);
            updateScore();
            _bestSolution = (Solution) _resultsBuilder.safeClone();
            _bestScore = _score.safeClone();
        }

        /**
         * Mutate the decision state, then rebuild results; the evaluator reads built results, so
         * skipping build() would score stale data.
         */
        void updateResults(Move inMove) {
            inMove.executeMove(_resultsBuilder.getDecisionState());
            _resultsBuilder.build();
        }

        void updateScore() {
            _objectiveEvaluator.evaluate(_resultsBuilder, _score);
        }

        void checkForBest() {
            // Strict < keeps the first state found on ties.
            if (_scoreComparator.compare(_score, _bestScore) < 0) {
                // Score and builder are reused across states, so the best is kept as a cloned
                // score and a copied solution.
                _bestScore = _score.safeClone();
                _bestSolution.copyValueOf(_resultsBuilder);
            }
        }

        @Override
        public void run() {
            init();
            exploreRecursive();
        }

        List<Move> generateMoves() {
            // Copied so the loop walks a list owned by this call while the state changes during
            // recursion.
            return new ArrayList<>(_nbhd.generateMoves(_resultsBuilder));
        }

        /**
         * Depth-first. The repeat check comes first, so each distinct state is scored for best at
         * most once across all workers.
         */
        void exploreRecursive() {
            if (isRepeat()) {
                return;
            }
            checkForBest();
            for (Move m : generateMoves()) {
                updateResults(m);
                updateScore();

                exploreRecursive();

                // Undo on the same decision state restores the parent before the next sibling
                // move. The next updateResults rebuilds results, so no build is needed here.
                m.undoMove(_resultsBuilder.getDecisionState());
            }

        }

        /**
         * Check to see if the current state has been explored, recording it as explored if not.
         *
         * @return True if the current state has already been explored.
         */
        boolean isRepeat() {
            HashCode hashCode = _hasher.calculateHash(_resultsBuilder.getDecisionState());

            // putIfAbsent is atomic, so exactly one worker claims each hash, even when several
            // reach the same state at once.
            return _explored.putIfAbsent(hashCode, Boolean.TRUE) != null;
        }

        public ObjectiveScore getBestScore() {
            return _bestScore;
        }
    }

}
