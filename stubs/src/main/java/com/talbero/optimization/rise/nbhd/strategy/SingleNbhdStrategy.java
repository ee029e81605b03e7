package com.talbero.optimization.rise.nbhd.strategy;

import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.soln.Solution;

/** Stand-in for the optimisation library's strategy of one neighbourhood, taken while it is productive. */
public class SingleNbhdStrategy extends AbstractNbhdStrategy {

    private final Nbhd _nbhd;

    /**
     * @param inNbhd the neighbourhood
     */
    public SingleNbhdStrategy(final Nbhd inNbhd) {
        _nbhd = inNbhd;
    }

    @Override
    public Nbhd nextNbhd(final Solution inSolution) {
        return _nbhd.isProductive(inSolution) ? _nbhd : null;
    }

    @Override
    public void afterIteration(final IterationRecord inRecord) {
    }
}
