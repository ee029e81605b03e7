/*
 * Runs one small yard model, read from a spreadsheet, through the automation simulation under
 * three sets of scheduler agents, and checks the completed move counts. Each test builds an
 * AutomationWorldModel from the same file and passes it to the inherited runSimulationWithModel.
 * It then reads the returned metrics map by SimulationMetricType name. The first test keeps the
 * factory's default agents. The other two pass two extra lists of agent names to the factory,
 * first the ST and LT ASC scheduler agents and then also the zone-use planner and its monitor. All
 * three expect the same totals.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.simulation.automation.AutoSimBetaBaseTestCase;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.monitor.ZupMonitorAgent;
import com.talbero.control.simulation.automation.service.AscLTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.ZoneUsePlannerServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class AutoSimBetaSchedulerOnSaTestSuite extends AutoSimBetaBaseTestCase {

	/**
	 * Baseline run with the agents the factory builds by default. The three numbers go unchanged
	 * to the base class runner, with 2400 as the last one where the two scheduler tests use 3000.
	 */
	@Test
	public void testBetaSimulationSmall() {
		// setup
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaSmallModel", "testdata/simulation/3C Beta AutomationModel Small.xlsx");

		// run the simulation
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaSmallSimulation", worldModel, 90, 180, 2400);
		
		// Expected totals come from these three values: QC moves equal numUnits, so 50; AGV moves
		// are numUnits + longShuffle, so 54; ASC moves are at least numUnits + 2 * longShuffle +
		// rehandle, so 50 + 8 + 0 = 58.
		int numUnits = 50;
		int longShuffle = 4;
		int rehandle = 0;
		// The test uses only the metrics from here on, so the model reference is cleared.
		worldModel = null;
		// check the results

		LOGGER.debug("Actual QC move "
			+ metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		// Only this first test logs the actual QC, AGV and ASC counts before asserting, so a
		// failing equality can be compared against the log.
		LOGGER.debug("Actual AGV move "
			+ metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual ASC move "
			+ metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		// QC and AGV counts must match exactly, but the ASC check below is only a lower bound, so
		// extra ASC moves still pass.
		Assert.assertEquals("QC move count ",
			numUnits,
			metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		// There are 4 moves from asc to asc, the AGV carries asc container from asc to asc
		Assert.assertEquals("AGV move count ",
			numUnits + longShuffle,
			metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		// the ASC has to move the shuffled containers twice
		Assert.assertTrue("ASC move count ",
			numUnits + longShuffle * 2 + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Same model and checks as the baseline, but built with a first list naming the ST and LT ASC
	 * scheduler agents and a second list naming ASC_SCHEDULER_SERVICE.
	 */
	@Test
	public void testBetaLTSimulationSmall() {
		// setup
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
			"BetaSmallLTModel",
			"testdata/simulation/3C Beta AutomationModel Small.xlsx",
			Arrays.asList(
				AscSTSchedulerServiceAgent.class.getName(),
				AscLTSchedulerServiceAgent.class.getName()
			),
			Arrays.asList("ASC_SCHEDULER_SERVICE")
		);

		// run the simulation
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaLTSimulationSmall", worldModel, 90, 180, 3000);
		
		// Same expectations as the baseline: QC 50, AGV 54, ASC at least 58.
		int numUnits = 50;
		int longShuffle = 4;
		int rehandle = 0;
		worldModel = null;
		
		// check the results

		Assert.assertEquals("QC move count ",
			numUnits,
			metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		// There are 4 moves from asc to asc, the AGV carries asc container from asc to asc
		Assert.assertEquals("AGV move count ",
			numUnits + longShuffle,
			metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		// the ASC has to move the shuffled containers twice
		LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
		// The expected and actual ASC counts are logged side by side because the assertion below
		// reports only a boolean failure.
		LOGGER.debug("Actual ASC move "
			+ metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
		// Passes when the ASC count is 58 or more, for example 61, and fails at 57 or fewer.
		Assert.assertTrue("ASC move count ",
			numUnits + longShuffle * 2 + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	// ZUP enabled
	@Test
	public void testBetaLTZupSimulationSmall() {
		// setup
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
				"testBetaLTZupSimulationSmall",
			"testdata/simulation/3C Beta AutomationModel Small.xlsx",
			Arrays.asList(
				AscSTSchedulerServiceAgent.class.getName(),
				AscLTSchedulerServiceAgent.class.getName(),
				ZoneUsePlannerServiceAgent.class.getName(),
				ZupMonitorAgent.class.getName()
			),
			Arrays.asList(AscSchedulerServiceAgent.class.getName())
		);

		// run the simulation
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaLTZupSimulationSmall", worldModel, 90, 180, 3000);
		
		// The zone-use planner and its monitor are added, yet the totals stay the same as without
		// them: QC 50, AGV 54, ASC at least 58.
		int numUnits = 50;
		int longShuffle = 4;
		int rehandle = 0;
		// The model reference is dropped once the run is over, as in the other tests.
		worldModel = null;
		
		// check the results
		Assert.assertEquals("QC move count ",
			numUnits,
			metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		// There are 4 moves from asc to asc, the AGV carries asc container from asc to asc
		Assert.assertEquals("AGV move count ",
			numUnits + longShuffle,
			metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		// the ASC has to move the shuffled containers twice
		LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
		LOGGER.debug("Actual ASC move "
			+ metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
		// ASC moves are checked as a lower bound only, so extra moves made under zone-use planning
		// do not fail the test.
		Assert.assertTrue("ASC move count ",
			numUnits + longShuffle * 2 + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Logger used only for the debug lines that compare expected and actual counts.
	 */
	private static final Logger LOGGER = Logger.getLogger(AutoSimBetaSchedulerOnSaTestSuite.class);

}
