/*
 * Runs long JUnit simulations of several spreadsheet-defined automation models and checks how many
 * moves each machine type completed. Each test loads a workbook into an AutomationWorldModel,
 * sometimes with agent classes chosen by name. It hands the model to runSimulationWithModel from
 * the base class and reads the returned metrics, keyed by SimulationMetricType names. It logs the
 * actual counts and then asserts three things: QC moves equal the unit count, AGV or ASH moves
 * equal units plus long shuffles, and ASC moves reach at least units plus twice the long shuffles
 * plus rehandles. The only field the tests share is the static logger, and each test builds its
 * own model.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.simulation.automation.AutoSimBetaBaseTestCase;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.service.AgvAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AgvSchedulerServiceAgent;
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

/**
 * Inherits runSimulationWithModel from AutoSimBetaBaseTestCase. Every test below follows the same
 * order: build the model, run it, then read and check the counts. The tests differ only in the
 * workbook, the agent arguments, the numbers passed to the run and the expected counts, so a
 * change to the checking pattern has to be repeated in each method.
 */
public class AutoSimBetaLongSaTestSuite extends AutoSimBetaBaseTestCase {

	/**
	 * Baseline case: the plain workbook with the factory's default agents. The later LT and
	 * advanced AGV tests reuse this workbook with other agents, so a failure in both this test and
	 * theirs points at the model rather than the agents.
	 */
	@Test
	public void testBetaSimulation() {
		// The first argument is the model name and the second is the workbook path handed to the
		// factory. This overload takes no agent arguments.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaModel",
				"testdata/simulation/3C LT AutomationModel.xlsx");
		// The test name string is passed along with the model. The three numbers are handed
		// through unchanged. In this test they are 90, 180 and 18_000, and the other tests vary
		// mainly the last one.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaSimulation", worldModel, 90, 180, 18_000);

		// With numUnits 600 and both shuffle counts 0, the assertions require exactly 600 QC
		// moves, exactly 600 AGV moves and at least 600 ASC moves.
		final int numUnits = 600;
		// longShuffle adds once to the AGV expectation but twice to the ASC floor, so a nonzero
		// value raises the two by different amounts.
		final int longShuffle = 0;
		// rehandle appears only in the ASC floor and never in the QC or AGV checks.
		final int rehandle = 0;

		// The string is built before debug is called, at any log level. A metric missing from the
		// map therefore throws NullPointerException here, before any assertion can report it.
		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		// Logs the same formula the ASC assertion uses, so the two must change together for the
		// log to stay meaningful.
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		// Exact match: a QC count above or below numUnits fails the test.
		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		// Exact AGV count; each long shuffle counts as one extra AGV move in this expectation.
		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		// ASC is bounded only from below, so extra ASC moves still pass. The failure message
		// carries no numbers, so the debug lines above are where the actual value shows up.
		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Same expectations as testBetaSimulation, run against the Rack workbook with default agents.
	 */
	@Test
	public void testBetaRackSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaRackModel", "testdata/simulation/3C LT AutomationModel - Rack.xlsx");
		// The last run argument here is 27_000, not the 18_000 of the plain model;
		// testAdvancedAGVRackSimulation uses the same value.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaRackSimulation", worldModel, 90, 180, 27_000);

		 final int numUnits = 600;
		 final int longShuffle = 0;
		 final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testBetaAshSimulation() {
		// The third factory argument, AutomationModelFactory.ASH_AGENTS, selects the agent set for
		// the ASH workbook. The checks below then read ASH_MOVES_COMPLETED where the AGV tests
		// read AGV_MOVES_COMPLETED.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaAshModel",
				"testdata/simulation/3C LT ASH AutomationModel.xlsx", AutomationModelFactory.ASH_AGENTS);
		// 30_000 is the largest last argument in the suite, shared only with
		// testAdvancedAGVSimulation.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaAshSimulation", worldModel, 90, 180, 30_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		// Logs the ASH metric in place of the AGV one; a missing ASH key fails here with
		// NullPointerException.
		LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		// With longShuffle 0 this demands exactly 600 ASH moves. The AGV metric is neither read
		// nor checked in this test.
		Assert.assertEquals("ASH move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}
	/**
	 * Twin workbook with default agents and the baseline run numbers; the expected counts are
	 * identical to testBetaSimulation.
	 */
	@Test
	public void testBetaTwinSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaTwinModel", "testdata/simulation/3C LT AutomationModel Twin.xlsx");
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaTwinSimulation", worldModel, 90, 180, 18_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testBetaTwinRackSimulation() {
		// The Twin Rack workbook runs with 18_000, unlike the single Rack workbook, which uses
		// 27_000.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaTwinRackModel", "testdata/simulation/3C LT AutomationModel Twin - Rack.xlsx");
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaTwinRackSimulation", worldModel, 90, 180, 18_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testBetaAshTwinSimulation() {
		// Combines ASH_AGENTS with the Twin ASH workbook. It repeats the ASH checks of
		// testBetaAshSimulation with a last run argument of 18_000 instead of 30_000.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaAshTwinModel",
				"testdata/simulation/3C LT ASH AutomationModel Twin.xlsx", AutomationModelFactory.ASH_AGENTS);
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaAshTwinSimulation", worldModel, 90, 180, 18_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("ASH move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testBetaLTSimulation() {
		// buildWorldModelFromFileWithAgents takes two lists of class names built from class
		// literals with getName, so a renamed agent class breaks compilation here instead of
		// yielding a stale string. The first list holds the ST and LT ASC schedulers and the
		// second holds AscSchedulerServiceAgent; how each list is applied is up to the factory.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("LTModel", "testdata/simulation/3C LT AutomationModel.xlsx",
				Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName()),
				Arrays.asList(AscSchedulerServiceAgent.class.getName()));
		// Run numbers match the baseline, so a change in counts compared with testBetaSimulation
		// comes from the agent lists alone.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaLTSimulation", worldModel, 90, 180, 18_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testBetaTwinLTSimulation() {
		// Same two agent lists as testBetaLTSimulation, applied to the Twin workbook under the
		// model name LTTwinModel.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("LTTwinModel", "testdata/simulation/3C LT AutomationModel Twin.xlsx",
				Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName()),
				Arrays.asList(AscSchedulerServiceAgent.class.getName()));
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaTwinLTSimulation", worldModel, 90, 180, 18_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testAdvancedAGVLTSimulation() {
		// Extends the LT setup: AgvAdvancedSchedulerServiceAgent joins the first list and
		// AgvSchedulerServiceAgent joins the second, so both the ASC and AGV agent choices differ
		// from the default. Arrays.asList keeps the classes in the order written.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAGVLTModel", "testdata/simulation/3C LT AutomationModel.xlsx",
				Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName(), AgvAdvancedSchedulerServiceAgent.class.getName()),
				Arrays.asList(AgvSchedulerServiceAgent.class.getName(), AscSchedulerServiceAgent.class.getName()));
		// Uses 20_000, more than the 18_000 of the LT-only tests on the same workbook.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVLTSimulation", worldModel, 90, 180, 20_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testAdvancedAGVLTTwinSimulation() {
		// Twin version of testAdvancedAGVLTSimulation with identical agent lists and the same
		// 20_000 run argument.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAGVLTTwinModel", "testdata/simulation/3C LT AutomationModel Twin.xlsx",
				Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName(), AgvAdvancedSchedulerServiceAgent.class.getName()),
				Arrays.asList(AgvSchedulerServiceAgent.class.getName(), AscSchedulerServiceAgent.class.getName()));
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVLTTwinSimulation", worldModel, 90, 180, 20_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testAdvancedAGVSimulation() {
		// Lists only the AGV scheduler classes, one in each list, and no ASC scheduler classes.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAGVModel", "testdata/simulation/3C LT AutomationModel.xlsx",
				Arrays.asList(AgvAdvancedSchedulerServiceAgent.class.getName()), Arrays.asList(AgvSchedulerServiceAgent.class.getName()));
		// Shares the suite's largest last argument, 30_000, with testBetaAshSimulation.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVSimulation", worldModel, 90, 180, 30_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testAdvancedAGVRackSimulation() {
		// Rack workbook with the same single-class AGV lists as testAdvancedAGVSimulation.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAGVRackModel", "testdata/simulation/3C LT AutomationModel - Rack.xlsx",
				Arrays.asList(AgvAdvancedSchedulerServiceAgent.class.getName()), Arrays.asList(AgvSchedulerServiceAgent.class.getName()));
		// 27_000 matches testBetaRackSimulation, so the two Rack runs differ only in the agent
		// lists.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVRackSimulation", worldModel, 90, 180, 27_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testAdvancedAGVTwinSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAGVTwinModel", "testdata/simulation/3C LT AutomationModel Twin.xlsx",
				Arrays.asList(AgvAdvancedSchedulerServiceAgent.class.getName()), Arrays.asList(AgvSchedulerServiceAgent.class.getName()));
		// Twin workbook with the AGV-only agent lists; 20_000 here versus 30_000 for the non-Twin
		// workbook.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVTwinSimulation", worldModel, 90, 180, 20_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testAdvancedAGVTwinRackSimulation() {
		// Twin Rack workbook with the AGV-only agent lists, run with 20_000.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAGVTwinRackModel", "testdata/simulation/3C LT AutomationModel Twin - Rack.xlsx",
				Arrays.asList(AgvAdvancedSchedulerServiceAgent.class.getName()), Arrays.asList(AgvSchedulerServiceAgent.class.getName()));
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVTwinRackSimulation", worldModel, 90, 180, 20_000);

		final int numUnits = 600;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testAdvancedAgvMultiVesselSimulation() {
		// Loads a separate multi-vessel, multi-block workbook with the AGV-only agent lists and a
		// smaller workload than the 600-unit tests.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAgvMultiVessel", "testdata/simulation/AgvSimulationTest-testMultiVesselMultiBlock.xlsx",
				Arrays.asList(AgvAdvancedSchedulerServiceAgent.class.getName()), Arrays.asList(AgvSchedulerServiceAgent.class.getName()));
		// The only test whose second number is 90 instead of 180. Its last argument, 8_000, is the
		// smallest in the suite.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAgvMultiVesselSimulation", worldModel, 90, 90, 8_000);

		// Worked numbers: numUnits 100, longShuffle 50 and rehandle 0 give exactly 100 QC moves,
		// exactly 100 + 50 = 150 AGV moves and at least 100 + 2 * 50 + 0 = 200 ASC moves. This is
		// the only test where the three expectations differ.
		final int numUnits = 100;
		final int longShuffle = 50;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		// Logs 200 as the expected ASC count, the same value the final assertion uses as its
		// floor.
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		// 150 here: the 50 long shuffles each add one AGV move on top of the 100 units.
		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		// The ASC floor of 200 is above both the QC and the AGV counts, because each long shuffle
		// adds two to it.
		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}
	@Test
	public void testAdvancedAGVLTZupSimulation() {
		// Passes the method name as the model name too. It adds ZoneUsePlannerServiceAgent to the
		// advanced AGV and LT ASC agents in the first list, for the Zup workbook.
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("testAdvancedAGVLTZupSimulation", "testdata/simulation/3C Zup AutomationModel.xlsx",
				Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName(),
						AgvAdvancedSchedulerServiceAgent.class.getName(), ZoneUsePlannerServiceAgent.class.getName()),
				Arrays.asList(AgvSchedulerServiceAgent.class.getName(), AscSchedulerServiceAgent.class.getName()));
		// 12_000 as the last argument, paired with half the units of the 600-unit tests.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVLTZupSimulation", worldModel, 90, 180, 12_000);

		// 300 units with no shuffles or rehandles: exactly 300 QC moves, exactly 300 AGV moves and
		// at least 300 ASC moves.
		final int numUnits = 300;
		final int longShuffle = 0;
		final int rehandle = 0;

		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + 2 * longShuffle + rehandle));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());

		Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());

		Assert.assertTrue("ASC move count ", (numUnits + 2 * longShuffle + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Declared after the tests, but as a static field it is initialized when the class loads,
	 * before any test method logs through it.
	 */
	private static final Logger LOGGER = Logger.getLogger(AutoSimBetaLongSaTestSuite.class);
}
