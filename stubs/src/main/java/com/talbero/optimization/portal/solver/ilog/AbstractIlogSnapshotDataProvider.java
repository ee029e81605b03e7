package com.talbero.optimization.portal.solver.ilog;

import com.talbero.external.optimization.AbstractDataProvider;

/** Stand-in for the optimisation library's base data provider of snapshot solvers: only what this module calls. */
public abstract class AbstractIlogSnapshotDataProvider extends AbstractDataProvider {

    private Object _problemSnapshot;

    /** @return the snapshot of the problem read for the solve, or null before one is read */
    public Object getProblemSnapshot() {
        return _problemSnapshot;
    }
}
