package com.talbero.optimization.rise.tabu;

import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;

/** Stand-in for the optimisation library's tabu structure (the restrictions a search applies): only what this module calls. */
public interface TabuStructure extends Iterable<TabuRestriction> {

    /** @return whether the move that led to the solution is tabu */
    boolean isTabu(Move inMove, Solution inSolution);

    /** Records the move accepted into the solution. */
    void setTabu(Move inMove, Solution inSolution);
}
