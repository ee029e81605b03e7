package com.talbero.optimization.rise.soln;

import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;

/**
 * Stand-in for the optimisation library's results builder: a working solution whose results are built from its
 * decision state, fully or move by move. Only what this module calls.
 *
 * @param <R> the kind of results built
 */
public interface ResultsBuilder<R extends Results> extends Solution {

    /** @return new, empty results */
    R createNewResults();

    /** Builds the results of the state into the given (recycled) results. */
    void buildResults(DecisionState inState, R inRecycle);

    /** Builds the results of the working state into the working results. */
    void build();

    /** Makes a copy of the solution the working solution, which later moves start from. */
    void setPreviousSolution(Solution inPreviousSolution);

    /** Applies the move to the working state and brings the results up to date. */
    void update(Move inMove);

    /** Takes back the move last updated: the working solution is the previous one again. */
    void rollback(Move inMove);

    /** Keeps the move last updated. */
    void accept(Move inMove);
}
