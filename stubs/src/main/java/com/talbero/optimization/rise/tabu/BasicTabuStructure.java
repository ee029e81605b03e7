package com.talbero.optimization.rise.tabu;

import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Stand-in for the optimisation library's tabu structure over a list of restrictions: a move is tabu when a restriction that judges it says so. */
public class BasicTabuStructure implements TabuStructure {

    private final List<TabuRestriction> _restrictions;

    /**
     * @param inRestrictions the restrictions
     */
    public BasicTabuStructure(final List<? extends TabuRestriction> inRestrictions) {
        _restrictions = new ArrayList<>(inRestrictions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean isTabu(final Move inMove, final Solution inSolution) {
        for (TabuRestriction restriction : _restrictions) {
            if (restriction.test(inMove) && restriction.isTabu(inMove, inSolution)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setTabu(final Move inMove, final Solution inSolution) {
        for (TabuRestriction restriction : _restrictions) {
            if (restriction.test(inMove)) {
                restriction.setTabu(inMove, inSolution);
            }
        }
    }

    @Override
    public Iterator<TabuRestriction> iterator() {
        return Collections.unmodifiableList(_restrictions).iterator();
    }
}
