package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.IAgvCalculators;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import org.apache.log4j.Logger;

/**
 * Used to assert pre-conditions about the layers beneath an <code>IAhtModel</code>.
 */
public class AgvCalculatorAssertions extends AssertionCollector {

    private static final Logger LOGGER = Logger.getLogger(AgvCalculatorAssertions.class);

    private final IAgvCalculators _calculators;
    private final IAhtModel       _model;

    /**
     * The calculators and model are fetched from the snapshot once, here, and held for the life of
     * this collector.
     */
    public AgvCalculatorAssertions(IAhtProblemSnapshot inSnapshot) {
        // Get the calculators from the snapshot.
        _calculators = inSnapshot.getCalculators();
        // Grab the model.
        _model = inSnapshot.getModel();
    }

    @Override
    protected Logger getDefaultLogger() {
        return LOGGER;
    }

    protected void doAssertProtected() {

    }
}
