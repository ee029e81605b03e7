package com.talbero.optimization.rise.nbhd;

import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Stand-in for the optimisation library's neighbourhood that offers the moves of all its productive parts: only what this module calls. */
public class CompositeNbhd extends AbstractNbhd {

    private final List<Nbhd> _parts;
    private final List<Nbhd> _productive = new ArrayList<>();

    /**
     * @param inName the neighbourhood's name
     * @param inParts the neighbourhoods joined
     */
    protected CompositeNbhd(final String inName, final Nbhd[] inParts) {
        super(inName);
        _parts = new ArrayList<>(Arrays.asList(inParts));
    }

    /** @return a neighbourhood of the given name that joins the given ones */
    public static CompositeNbhd join(final String inName, final Nbhd[] inParts) {
        return new CompositeNbhd(inName, inParts);
    }

    /** @return whether any part is productive for the solution; the productive parts are remembered for the moves */
    @Override
    public boolean isProductive(final Solution inSolution) {
        _productive.clear();
        for (Nbhd part : _parts) {
            if (part.isProductive(inSolution)) {
                _productive.add(part);
            }
        }
        return !_productive.isEmpty();
    }

    @Override
    protected Collection<? extends Move> generateMoves(final Solution inSolution) {
        List<Move> moves = new ArrayList<>();
        for (Nbhd part : _productive) {
            moves.addAll(part.listMoves(inSolution));
        }
        return moves;
    }
}
