package com.talbero.optimization.rise.tabu;

import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.search.iteration.IterationRecord;

import java.util.Collections;

/**
 * Stand-in for the optimisation library's tabu strategy of a fixed tenure: the restrictions of the shell's tabu service,
 * cleared at the start, each told the tenure and the number of the coming iteration.
 */
public class StaticTabuStrategy implements TabuStrategy {

    private final int _tenure;
    private TabuService _tabuService;
    private TabuStructure _tabuStructure = new BasicTabuStructure(Collections.emptyList());

    /** Creates the strategy with a tenure of 0: a recorded move is tabu only within the iteration that recorded it. */
    public StaticTabuStrategy() {
        this(0);
    }

    /**
     * @param inTenure the number of iterations after its own that a recorded move stays tabu
     */
    public StaticTabuStrategy(final int inTenure) {
        _tenure = inTenure;
    }

    @Override
    public void init(final AppContext inContext) {
        _tabuService = inContext.findResourceOptional(RiseResources.TABU_SERVICE).orElse(null);
        if (_tabuService != null) {
            _tabuStructure = _tabuService.getTabuStructurePool().acquire();
        }
        for (TabuRestriction restriction : _tabuStructure) {
            restriction.clear();
            restriction.setTenure(_tenure);
            restriction.setIteration(1);
        }
    }

    @Override
    public TabuStructure getTabuStructure() {
        return _tabuStructure;
    }

    @Override
    public void afterIteration(final IterationRecord inRecord) {
        int next = (int) inRecord.getIterationNumber() + 1;
        for (TabuRestriction restriction : _tabuStructure) {
            restriction.setIteration(next);
        }
    }

    @Override
    public void finish() {
        if (_tabuService != null) {
            _tabuService.getTabuStructurePool().release(_tabuStructure);
        }
    }
}
