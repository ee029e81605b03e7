package com.talbero.optimization.rise.tabu;

import java.util.List;
import java.util.function.Supplier;

/** Stand-in for the optimisation library's tabu service (the tabu restrictions a problem setup registers): only what this module calls. */
public class TabuService {

    private final TabuStructurePool _pool;

    /**
     * @param inSuppliers the suppliers of the restrictions the problem setup registered
     */
    public TabuService(final List<? extends Supplier<? extends TabuRestriction>> inSuppliers) {
        _pool = new TabuStructurePool(inSuppliers);
    }

    /** @return the pool of tabu structures */
    public TabuStructurePool getTabuStructurePool() {
        return _pool;
    }
}
