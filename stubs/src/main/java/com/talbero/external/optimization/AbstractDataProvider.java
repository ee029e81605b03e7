package com.talbero.external.optimization;

import com.talbero.optimization.portal.api.IDataProvider;

/** Stand-in for the optimisation library's base data provider: only what this module calls. */
public abstract class AbstractDataProvider extends AbstractOptimizationCallback implements IDataProvider {

    /**
     * Gathers the data of the problem; this base gathers none.
     */
    @Override
    public void initialize() {
    }
}
