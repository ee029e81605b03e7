package com.talbero.optimization.rise.search.heuristic;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.soln.Solution;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the optimisation library's heuristic algorithm, which a "heuristic search" runs once. */
public interface HeuristicAlgorithm {

    /** The key of the algorithm in a search command. */
    TypedKey<HeuristicAlgorithm> KEY = TypedKey.create("heuristicAlgorithm", HeuristicAlgorithm.class);

    /** Prepares the algorithm with the search's context. */
    void init(AppContext inContext);

    /** @return the solution the algorithm builds, or null when it finds none */
    @Nullable
    Solution createSolution();
}
