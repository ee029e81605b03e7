/*
 * Checks an AGV problem snapshot: it asserts that the model and calculators are present, then runs
 * the model and calculator assertion collectors and merges their failures into this collector. One
 * doAssert on this class therefore reports all nested failures together.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import org.apache.log4j.Logger;

/**
 * AGV problem snapshot assertions
 *
 */
public class AgvProblemSnapshotAssertions extends AssertionCollector {
    private static final Logger LOGGER = Logger.getLogger(AgvProblemSnapshotAssertions.class);

    private final IAhtProblemSnapshot _snapshot;

    public AgvProblemSnapshotAssertions(IAhtProblemSnapshot inSnapshot) {
        _snapshot = inSnapshot;
    }

    @Override
    protected Logger getDefaultLogger() {
        return LOGGER;
    }

    @Override
    protected void doAssertProtected() {
        assertNotNull(_snapshot.getModel());
        assertNotNull(_snapshot.getCalculators());

        // Nested failures are caught and added to this collector, so a failure in the model checks
        // does not stop the calculator checks.
        AssertionCollector modelAssertions = new AgvModelAssertions(_snapshot.getModel());

        try {
            modelAssertions.doAssert();
        } catch (AssertionCollectorException e) {
            addFailures(e.getFailures());
        }

        // Calculator assertions get the whole snapshot rather than just its calculators.
        AssertionCollector calculatorAssertions = new AgvCalculatorAssertions(_snapshot);

        try {
            calculatorAssertions.doAssert();
        } catch (AssertionCollectorException e) {
            addFailures(e.getFailures());
        }
    }
}
