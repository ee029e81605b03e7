package com.talbero.optimization.rise.tabu;

import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;

/** Stand-in for the optimisation library's tabu restriction (one kind of move the search may not make for a while): only what this module calls. */
public interface TabuRestriction<M extends Move> {

    /** @return whether the restriction judges the move at all */
    boolean test(Move inMove);

    /** @return whether the move that led to the solution is tabu; asked only for moves the restriction judges */
    boolean isTabu(M inMove, Solution inSolution);

    /** Records the move accepted into the solution; called only for moves the restriction judges. */
    void setTabu(M inMove, Solution inSolution);

    /** Forgets every recorded move. */
    void clear();

    /** Sets the number of the current iteration. */
    void setIteration(int inIteration);

    /** Sets the number of iterations a recorded move stays tabu. */
    void setTenure(int inTenure);
}
