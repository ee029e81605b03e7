package com.talbero.optimization.rise.search.heuristic;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.problem.ProblemData;
import com.talbero.optimization.rise.soln.Solution;

/** Stand-in for the optimisation library's base heuristic algorithm: only what this module calls. */
public abstract class AbstractHeuristicAlgorithm implements HeuristicAlgorithm {

    /** The context of the search, set by {@link #init}. */
    protected AppContext _appContext;

    @Override
    public void init(final AppContext inContext) {
        _appContext = inContext;
    }

    @Override
    public abstract Solution createSolution();

    /** @return the value of the key in the search's context, as the type the caller expects; fails when there is none */
    @SuppressWarnings("unchecked")
    protected <T> T findResource(final TypedKey<? super T> inKey) {
        return (T) _appContext.findResourceOptional(inKey).orElseThrow(() -> new IllegalArgumentException("cannot locate value for " + inKey));
    }

    /** @return the problem data of the shell */
    protected ProblemData getProblemData() {
        return findResource(RiseResources.PROBLEM_DATA);
    }
}
