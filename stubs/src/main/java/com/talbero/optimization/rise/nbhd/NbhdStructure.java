package com.talbero.optimization.rise.nbhd;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Stand-in for the optimisation library's set of the neighbourhoods a problem setup registers: only what this module calls. */
public class NbhdStructure {

    private final List<Nbhd> _nbhds = new ArrayList<>();

    /** Creates an empty structure. */
    public NbhdStructure() {
    }

    /**
     * @param inSuppliers the suppliers of the neighbourhoods, each asked once
     */
    public NbhdStructure(final List<? extends Supplier<? extends Nbhd>> inSuppliers) {
        for (Supplier<? extends Nbhd> supplier : inSuppliers) {
            _nbhds.add(supplier.get());
        }
    }

    /** @return the one neighbourhood of exactly the given class; fails unless there is exactly one */
    public Nbhd filterByClassMatchingUnique(final Class<?> inClass) {
        Nbhd found = null;
        for (Nbhd nbhd : _nbhds) {
            if (nbhd.getClass() == inClass) {
                if (found != null) {
                    throw new IllegalStateException("more than one neighbourhood of " + inClass.getName());
                }
                found = nbhd;
            }
        }
        if (found == null) {
            throw new IllegalStateException("no neighbourhood of " + inClass.getName());
        }
        return found;
    }
}
