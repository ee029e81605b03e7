package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.simulation.automation.AutomationSimulationTestCase;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;

/**
 * This test class will do long drawn out automation like simulations.
 *
 */
public class AutoSimAlphaLongSaTestSuite extends AutomationSimulationTestCase {

    public AutoSimAlphaLongSaTestSuite(String inName) {
        super(inName);
    }

    /**
     * This will test the Alpha model
     */
    public void testAlphaSimulation() {
		// The single interval argument is 90 here; the Beta-based suites pass two intervals. 7200
		// s is two hours.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaModel", "testdata/simulation/3C Alpha AutomationModel.xlsx");
		// 2 hour simulation
		runSimulationWithModel("testAlphaSimulation", worldModel, 90, 7200);
	}

    /**
     * This will test the Alpha model with ASH
     */
    public void testAlphaAshSimulation() {
		// ASH_AGENTS adds the ASH agent set to the model built from this spreadsheet.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaAshModel", "testdata/simulation/3C Alpha AutomationModel - ASH.xlsx", AutomationModelFactory.ASH_AGENTS);
		runSimulationWithModel("testAlphaAshSimulation", worldModel, 90, 7200);
	}

    /**
     * This will test the Alpha model
     */
    public void testAlphaTwinSimulation() {
		// 7500 s is 2 h 5 min, and the interval is 60 rather than 90.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaTwinModel", "testdata/simulation/3C Alpha AutomationModel - twin.xlsx");
		// 2h 5m simulation
		runSimulationWithModel("testAlphaTwinSimulation", worldModel, 60, 7500);
	}

    /**
     * This will test the Alpha model
     */
    public void testAlphaCantileverSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaCantileverModel", "testdata/simulation/3C Alpha AutomationModel - Cantilever.xlsx");
		// 2h simulation
		runSimulationWithModel("testAlphaCantileverSimulation", worldModel, 60, 7200);
	}

    /**
     * This will test the Alpha model
     */
    public void testAlphaRackSimulation() {
		// This reads the same spreadsheet as testAlphaSimulation; only the model name and the
		// interval of 60 differ.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaModel-Rack", "testdata/simulation/3C Alpha AutomationModel.xlsx");
		// 2 hour simulation
		runSimulationWithModel("testAlphaRackSimulation", worldModel, 60, 7200);
	}
}
