package com.talbero.optimization.rise.nbhd;

import com.talbero.optimization.rise.soln.Solution;

import java.util.Collection;

/** Stand-in for the optimisation library's neighbourhood (a source of moves from a solution): only what this module calls. */
public interface Nbhd {

    /** @return whether the neighbourhood has moves for the solution; callers ask this before taking the moves */
    boolean isProductive(Solution inSolution);

    /** @return the moves from the solution, as the search engine takes them after {@link #isProductive} */
    Collection<? extends Move> listMoves(Solution inSolution);
}
