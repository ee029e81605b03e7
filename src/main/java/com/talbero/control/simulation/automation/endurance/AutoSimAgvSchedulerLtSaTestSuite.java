/*
 * Runs every test of the advanced AGV scheduler suite against a different agent set by overriding
 * only the model builder. Each inherited test reaches that builder either through
 * executeSimulationModel or directly. The model name gets an LT suffix, so each model built here
 * is named apart from the base suite's model for the same test.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.service.AgvAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AgvSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscLTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSchedulerServiceAgent;

import java.util.Arrays;

public class AutoSimAgvSchedulerLtSaTestSuite extends AutoSimAgvSchedulerSaTestSuite {

	@Override
	protected AutomationWorldModel getModelWithAdvancedAgvSchedulerAgent(String inModelName, String inFilePath) {
		// Three agent classes go in the first list and two in the second, where the base suite
		// passes one of each.
		return AutomationModelFactory.buildWorldModelFromFileWithAgents(
					inModelName + "LT", 
					inFilePath,
					Arrays.asList(
						AgvAdvancedSchedulerServiceAgent.class.getName(),
						AscSTSchedulerServiceAgent.class.getName(),
						AscLTSchedulerServiceAgent.class.getName()),
					Arrays.asList(
							AgvSchedulerServiceAgent.class.getName(),
							AscSchedulerServiceAgent.class.getName()));
	}
}
