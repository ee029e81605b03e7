/*
 * Short automation simulations for cantilever and twin ASC layouts, built on
 * AutomationSimulationTestCase. Each test has the AutomationModelFactory build a world model from
 * one spreadsheet under testdata/simulation. It turns on debug logging and passes a simulation
 * name, the model, 60 and 7200 to the inherited runSimulationWithModel. The tests check nothing
 * themselves, so any failure has to come from the base class or an exception.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AutoSimAscAgvShortTestSuite extends AutomationSimulationTestCase {

	/**
	 * The name goes to the JUnit 3 constructor, which picks the test method to run.
	 */
	public AutoSimAscAgvShortTestSuite(String inName) {
		super(inName);
	}

	public void testShortCantileverSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory
				.buildWorldModelFromFile("ShortCantileverModel",
						"testdata/simulation/3C Short AutomationModel - Cantilever.xlsx");

		// log4j loggers are shared for the whole process, so this debug level stays on for tests
		// that run later.
		Logger.getLogger(AutomationSimulationTestCase.class.getName()).setLevel(
				Level.DEBUG);
		runSimulationWithModel("testShortCantileverSimulation", worldModel, 60, 7200);
	}

	public void testShortDischargeCantileverSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory
				.buildWorldModelFromFile("ShortDischargeCantileverModel",
						"testdata/simulation/3C Short Discharge AutomationModel - Cantilever.xlsx");

		Logger.getLogger(AutomationSimulationTestCase.class.getName()).setLevel(
				Level.DEBUG);
		// Unlike the first test, this one also raises AutomationSimulation to debug level.
		Logger.getLogger(AutomationSimulation.class.getName()).setLevel(Level.DEBUG);
		runSimulationWithModel("testShortDischargeCantileverSimulation", worldModel, 60, 7200);
	}

	public void testOneLoadCantileverSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory
				.buildWorldModelFromFile("OneLoadCantileverModel",
						"testdata/simulation/3C OneLoad AutomationModel - Cantilever.xlsx");

		Logger.getLogger(AutomationSimulationTestCase.class.getName()).setLevel(
				Level.DEBUG);
		Logger.getLogger(AutomationSimulation.class.getName()).setLevel(Level.DEBUG);
		// The simulation name passed in differs from the method name in some tests, such as the
		// two after this. Any output keyed by that name follows the string, not the method.
		runSimulationWithModel("testOneLoadCantileverSimulation", worldModel, 60, 7200);
	}

	public void testOneDischargeCantileverSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory
				.buildWorldModelFromFile("OneLoadCantileverModel",
						"testdata/simulation/3C OneDischarge AutomationModel - Cantilever.xlsx");

		Logger.getLogger(AutomationSimulationTestCase.class.getName()).setLevel(
				Level.DEBUG);
		Logger.getLogger(AutomationSimulation.class.getName()).setLevel(Level.DEBUG);
		runSimulationWithModel("testOneLoadCantileverSimulation", worldModel, 60, 7200);
	}

	public void testOneLoadOneDischargeCantileverSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory
				.buildWorldModelFromFile("OneLoadCarmgModel",
						"testdata/simulation/3C OneLoad-OneDischarge AutomationModel - Cantilever.xlsx");

		Logger.getLogger(AutomationSimulationTestCase.class.getName()).setLevel(
				Level.DEBUG);
		Logger.getLogger(AutomationSimulation.class.getName()).setLevel(Level.DEBUG);
		runSimulationWithModel("testOneLoadCarmgSimulation", worldModel, 60, 7200);
	}

	public void testShortAscTwinSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory
				.buildWorldModelFromFile("ShortAscModelTwin",
						"testdata/simulation/3C Short AutomationModelTwin - ASC.xlsx");

		Logger.getLogger(AutomationSimulationTestCase.class.getName()).setLevel(
				Level.DEBUG);
		// Same fixed arguments as the cantilever runs, with only the model file and names changed.
		runSimulationWithModel("testShortAscSimulationTwin", worldModel, 60 , 7200);
	}

}
