package com.talbero.vessel.business.operation;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's test ship bin generator (the default test ship): only what this module calls. */
public class TestShipBinGenerator extends ShipBinGenerator {

    /** The configuration property that names the default test ship's data. */
    public static final String DEFAULT_SHIP_PROPERTY = "test.ship.default";

    /** Creates a generator of the default test ship. */
    public TestShipBinGenerator() {
        super(DEFAULT_SHIP_PROPERTY);
    }

    /** Fills the model with the default test ship, step by step (a null model is ignored). */
    public void fillShipBinModelWithDefault(@Nullable final ShipBinModel inShipBinModel) {
        if (inShipBinModel != null) {
            generateBlockData(inShipBinModel);
            generateSectionData(inShipBinModel);
            generateStacks(inShipBinModel);
            updateBinNameCache(inShipBinModel);
            createMissingBinAncestors(inShipBinModel);
            generateShipBaysAndLids(inShipBinModel);
        }
    }
}
