package com.talbero.optimization.rise.search.iteration;

import com.talbero.optimization.rise.app.AppContext;

/** Stand-in for the optimisation library's listener to the iterations of a search; the engine calls the listeners a search command holds. */
public interface IterationListener {

    /** Called before the first iteration. */
    default void searchStarted(final AppContext inContext) {
    }

    /** Called after each iteration. */
    void afterIteration(IterationRecord inRecord);

    /** Called after the last iteration. */
    default void searchFinished() {
    }
}
