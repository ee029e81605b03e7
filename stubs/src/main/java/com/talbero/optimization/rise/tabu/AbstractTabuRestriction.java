package com.talbero.optimization.rise.tabu;

import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;

/** Stand-in for the optimisation library's base tabu restriction, which keeps the current iteration and the tenure. */
public abstract class AbstractTabuRestriction<M extends Move> implements TabuRestriction<M> {

    /** The number of the current iteration. */
    protected int _iteration;
    /** The number of iterations a recorded move stays tabu. */
    protected int _tenure;

    @Override
    public abstract boolean test(Move inMove);

    @Override
    public abstract boolean isTabu(M inMove, Solution inSolution);

    @Override
    public abstract void setTabu(M inMove, Solution inSolution);

    @Override
    public abstract void clear();

    @Override
    public void setIteration(final int inIteration) {
        _iteration = inIteration;
    }

    @Override
    public void setTenure(final int inTenure) {
        _tenure = inTenure;
    }
}
