/*
 * Runs two small prebuilt scenarios, one vessel load and one vessel discharge, each with one QC
 * and one ASC. Each model goes to the inherited runSimulationWithModel with the same two numbers,
 * and the tests make no assertions of their own.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.simulation.automation.AutomationSimulationTestCase;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;

//
//	AutoSimQcAscSchedulersOnSaTestSuite
//
//	Model based scheduler testing
//

public class AutoSimQcAscSchedulersOnSaTestSuite extends AutomationSimulationTestCase {

	/**
	 * The test name goes unchanged to the base test case.
	 */
	public AutoSimQcAscSchedulersOnSaTestSuite(String inName)
	{
		super(inName);
	}
	
	/**
	 * Load scenario; the run name passed along matches the method name.
	 */
	public void testVesselLoadOneQcOneAscSimulation()
	{
		// setup model based configuration
		AutomationWorldModel worldModel = AutomationModelFactory.buildVesselLoadOneQcOneAscNoPendingModel();
		
		// 60 and 2500 are passed as they stand to the inherited runner.
		runSimulationWithModel("testVesselLoadOneQcOneAscSimulation", worldModel, 60, 2500);
	}

	public void testVesselDischargeOneQcOneAscSimulation()
	{
		AutomationWorldModel worldModel = AutomationModelFactory.buildVesselDischOneQcOneAscNoPendingModel();
	
		// The run name uses the shortened "Disch", unlike the method name.
		runSimulationWithModel("testVesselDischOneQcOneAscSimulation", worldModel, 60, 2500);
	}

}
