package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;

/**
 * This test suite will run AutomationWorldModel simulations built from the Alpha model workbooks.
 */

public class AutoSimAlphaLongSaTestSuite extends AutomationSimulationTestCase {

	public AutoSimAlphaLongSaTestSuite(String inName) {
		super(inName);
	}

	/**
	 * Simulation with the Alpha model read from the excel workbook.
	 */
	public void testAlphaSimulation() {
		// This suite builds models without service agents and makes no assertions on the results.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaModel", "testdata/simulation/3C Alpha AutomationModel.xlsx");
		int simulationEnd = 7200;
		int shiftLength = 90;
		// This overload takes a single shift length rather than separate AGV and ASC intervals.
		runSimulationWithModel("testAlphaSimulation", worldModel, shiftLength, simulationEnd);
	}

	/**
	 * Simulation with the Alpha twin model read from the excel workbook.
	 */
	public void testAlphaTwinSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaTwinModel", "testdata/simulation/3C Alpha AutomationModel - twin.xlsx");
		int simulationEnd = 7500;
		int shiftLength = 60;

		runSimulationWithModel("testAlphaTwinSimulation", worldModel, shiftLength, simulationEnd);
	}

	/**
	 * Simulation with the Alpha cantilever model read from the excel workbook.
	 */
	public void testAlphaCantileverSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaCantileverModel", "testdata/simulation/3C Alpha AutomationModel - Cantilever.xlsx");
		int simulationEnd = 7200;
		int shiftLength = 60;

		runSimulationWithModel("testAlphaCantileverSimulation", worldModel, shiftLength, simulationEnd);
	}

	/**
	 * Simulation with the rack variant of the Alpha model, read from the same workbook as the plain Alpha model.
	 */
	public void testAlphaRackSimulation() {
		// This test uses the same workbook as testAlphaSimulation and differs only in the model
		// name passed to the factory.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("AlphaModel-Rack", "testdata/simulation/3C Alpha AutomationModel.xlsx");
		int simulationEnd = 7200;
		int shiftLength = 60;

		runSimulationWithModel("testAlphaRackSimulation", worldModel, shiftLength, simulationEnd);
	}

}
