package com.talbero.optimization.rise.tabu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

/** Stand-in for the optimisation library's pool of tabu structures, each with its own new restrictions. */
public class TabuStructurePool {

    private final List<Supplier<? extends TabuRestriction>> _suppliers;
    private final Deque<TabuStructure> _released = new ArrayDeque<>();

    /**
     * @param inSuppliers the suppliers of the restrictions of each structure
     */
    public TabuStructurePool(final List<? extends Supplier<? extends TabuRestriction>> inSuppliers) {
        _suppliers = new ArrayList<>(inSuppliers);
    }

    /** @return a released structure, or else a new one; its restrictions keep what they recorded */
    public synchronized TabuStructure acquire() {
        if (!_released.isEmpty()) {
            return _released.pop();
        }
        List<TabuRestriction> restrictions = new ArrayList<>(_suppliers.size());
        for (Supplier<? extends TabuRestriction> supplier : _suppliers) {
            restrictions.add(supplier.get());
        }
        return new BasicTabuStructure(restrictions);
    }

    /** Gives a structure back for a later {@link #acquire}. */
    public synchronized void release(final TabuStructure inStructure) {
        _released.push(inStructure);
    }
}
