package com.talbero.optimization.rise.nbhd;

import com.talbero.optimization.rise.soln.Solution;

import java.util.Collection;
import java.util.Collections;

/** Stand-in for the optimisation library's base neighbourhood that offers one move at a time: only what this module calls. */
public abstract class AbstractSingleMoveNbhd extends AbstractNbhd {

    /**
     * @param inName the neighbourhood's name
     */
    protected AbstractSingleMoveNbhd(final String inName) {
        super(inName);
    }

    /** @return the one move from the solution */
    public abstract Move getMove(Solution inSolution);

    @Override
    protected Collection<? extends Move> generateMoves(final Solution inSolution) {
        return Collections.singletonList(getMove(inSolution));
    }
}
