/*
 * Assertion collector over an IAhtModel, built by AgvProblemSnapshotAssertions from the snapshot's
 * model and run through doAssert, reporting through this class's logger.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;

/**
 * AGV model assertions
 *
 */
public class AgvModelAssertions extends AssertionCollector {
    private static final Logger LOGGER = Logger.getLogger(AgvModelAssertions.class);

    /**
     * The model under test, fixed at construction.
     */
    private final IAhtModel _model;

    public AgvModelAssertions(IAhtModel inModel) {
        _model = inModel;
    }

    @Override
    protected Logger getDefaultLogger() {
        return LOGGER;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doAssertProtected() {
    }
}
