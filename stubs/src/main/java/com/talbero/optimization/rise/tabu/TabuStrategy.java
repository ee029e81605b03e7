package com.talbero.optimization.rise.tabu;

import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.search.iteration.IterationRecord;

/** Stand-in for the optimisation library's tabu strategy (the tabu structure of a search and how it changes): only what this module calls. */
public interface TabuStrategy {

    /** Prepares the strategy for a search; called before the first iteration. */
    default void init(final AppContext inContext) {
    }

    /** @return the tabu structure the search applies */
    TabuStructure getTabuStructure();

    /** Called after each iteration of the search. */
    void afterIteration(IterationRecord inRecord);

    /** Called after the last iteration of the search. */
    default void finish() {
    }
}
