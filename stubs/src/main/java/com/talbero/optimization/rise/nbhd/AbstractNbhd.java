package com.talbero.optimization.rise.nbhd;

import com.talbero.optimization.rise.soln.Solution;

import java.util.Collection;

/** Stand-in for the optimisation library's base neighbourhood: only what this module calls. */
public abstract class AbstractNbhd implements Nbhd {

    private final String _name;

    /**
     * @param inName the neighbourhood's name
     */
    protected AbstractNbhd(final String inName) {
        _name = inName;
    }

    /** @return the neighbourhood's name */
    public String getNbhdName() {
        return _name;
    }

    /** @return the moves from the solution */
    protected abstract Collection<? extends Move> generateMoves(Solution inSolution);

    @Override
    public Collection<? extends Move> listMoves(final Solution inSolution) {
        return generateMoves(inSolution);
    }

    @Override
    public String toString() {
        return _name;
    }
}
