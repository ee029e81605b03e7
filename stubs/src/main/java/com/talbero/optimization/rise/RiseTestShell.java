package com.talbero.optimization.rise;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.dv.DecisionVariableFactory;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.problem.ProblemSetup;
import com.talbero.optimization.rise.search.counts.ImmutableSearchCounters;
import com.talbero.optimization.rise.search.counts.NeverStopCondition;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.future.BasicSearchResult;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.CheckedResultsBuilder;
import com.talbero.optimization.rise.soln.CheckedSolutionService;
import com.talbero.optimization.rise.soln.Results;
import com.talbero.optimization.rise.soln.ResultsBuilder;
import com.talbero.optimization.rise.soln.Solution;

import java.util.concurrent.ExecutionException;

import com.google.common.collect.Iterables;

/** Stand-in for the optimisation library's shell for tests: shortcuts to the parts of a loaded problem. Only what this module calls. */
public class RiseTestShell extends RiseShell {

    /** A test shell of the problem setup. */
    public RiseTestShell(final ProblemSetup inProblemSetup) {
        super(inProblemSetup);
    }

    @Override
    public <T> RiseTestShell withOverride(final TypedKey<T> inKey, final T inValue) {
        super.withOverride(inKey, inValue);
        return this;
    }

    /** Makes results builders check each state and each update; @return this shell */
    public RiseTestShell withAllChecksEnabled() {
        return withOverride(RiseResources.SOLN_SERVICE, new CheckedSolutionService(CheckedResultsBuilder::new));
    }

    /** @return the factory of the decision variable at the index */
    public DecisionVariableFactory getDecisionVariableFactory(final int inIndex) {
        return getDecisionVariableService().getFactories().get(inIndex);
    }

    /** @return a new default decision variable of index 0, as the type the caller expects */
    @SuppressWarnings("unchecked")
    public <T extends DecisionVariable> T createDecisionVariable() {
        return (T) getDecisionVariableFactory(0).createDv();
    }

    /** Checks each variable of the state with its factory; throws when one is not valid. */
    public void checkDecisionState(final DecisionState inState) {
        getDecisionVariableService().checkState(inState);
    }

    /** @return a new results builder whose working solution is the default solution */
    public <R extends Results> ResultsBuilder<R> createResultsBuilder() {
        return getSolutionService().createResultsBuilder();
    }

    /** @return the objective of the name */
    public Objective getObjective(final String inName) {
        return getObjectiveService().getObjective(inName);
    }

    /** @return the only objective; fails when there is not exactly one */
    public Objective getOnlyObjective() {
        return getObjective(Iterables.getOnlyElement(getObjectiveService().getObjectives()));
    }

    /** @return a search result of the solution, scored by the only objective (and kept by it) */
    public SearchResult createSearchResult(final Solution inSolution) {
        return new BasicSearchResult(new NeverStopCondition(), new ImmutableSearchCounters(0L, 0L, 0L, 0L, 0L),
                getOnlyObjective().evaluateAndAdd(inSolution), inSolution);
    }

    /** Runs the search and waits for its result. */
    public SearchResult execute(final SearchCommand inCommand) {
        try {
            return getSearchService().execute(inCommand).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the search", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("search failed", e.getCause());
        }
    }
}
