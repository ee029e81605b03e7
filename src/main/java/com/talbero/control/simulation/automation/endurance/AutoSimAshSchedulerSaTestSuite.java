/*
 * Runs five long simulations of ASH-equipped terminal models built from workbooks with the
 * factory's ASH agent set, then checks completed move counts per machine type. Each test builds
 * the model, runs it with intervals 90 and 180 up to its own end, logs the actual counts, then
 * asserts. QC and ASH totals are compared exactly, and ASC totals only against a floor of units
 * plus two per long shuffle plus rehandles.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.simulation.automation.AutoSimBetaBaseTestCase;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

@SuppressWarnings("unchecked")
public class AutoSimAshSchedulerSaTestSuite extends AutoSimBetaBaseTestCase {

	/**
	 * Writes the actual QC, ASH and ASC counts and the expected ASC floor at debug level before
	 * any assertion, so a failing run still leaves its figures in the log.
	 */
	private static final Logger LOGGER = Logger.getLogger(AutoSimAshSchedulerSaTestSuite.class);
	
	@Test
	public void testVesselLoadMovesSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("VesselLoadModel", "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockLoad.xlsx", AutomationModelFactory.ASH_AGENTS);
		// The metrics map is keyed by each metric type's enum name, and every lookup below calls
		// getValue on the result directly, so a missing metric ends in a NullPointerException.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testVesselLoadMovesSimulation", worldModel, 90, 180, 3600);

		// With no shuffles or rehandles, the checks come down to exactly 50 QC moves, exactly 50
		// ASH moves and at least 50 ASC moves.
		int numUnits = 50;
		int longShuffle = 0;
		int rehandle = 0;
		
		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + (longShuffle * 2) + rehandle));
		LOGGER.debug("Actual ASC move " + (metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue()));
		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		Assert.assertEquals("ASH move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		Assert.assertTrue("ASC move count ", numUnits + (longShuffle * 2) + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testVesselDischargeMovesSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("VesselDischargeModel", "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockDischarge.xlsx", AutomationModelFactory.ASH_AGENTS);
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testVesselDischargeMovesSimulation", worldModel, 90, 180, 3600);
		
		int numUnits = 50;
		int longShuffle = 0;
		int rehandle = 0;
		
		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + (longShuffle * 2) + rehandle));
		LOGGER.debug("Actual ASC move " + (metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue()));
		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		Assert.assertEquals("ASH move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		Assert.assertTrue("ASC move count ", numUnits + (longShuffle * 2) + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testYardMovesSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("YardModel", "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockYard.xlsx", AutomationModelFactory.ASH_AGENTS);
		// This run is given an end of 5400, longer than the 3600 used by the two vessel tests.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testYardMovesSimulation", worldModel, 90, 180, 5400);
		
		int numUnits = 50;
		int longShuffle = 0;
		int rehandle = 0;
		
		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + (longShuffle * 2) + rehandle));
		LOGGER.debug("Actual ASC move " + (metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue()));
		// This data set must produce no QC moves at all, while the ASH and ASC checks keep the
		// 50-unit figures.
		Assert.assertEquals("QC move count ", (long)0, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		Assert.assertEquals("ASH move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		Assert.assertTrue("ASC move count ", numUnits + (longShuffle * 2) + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testVesselLoadDischargeAndYardMovesSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("VesselLoadDischargeAndYardMovesModel", "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlock.xlsx", AutomationModelFactory.ASH_AGENTS);
		// The longest run here, ending at 18000, with twice the units of the other vessel tests
		// plus long shuffles.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testVesselLoadDischargeAndYardMovesSimulation", worldModel, 90, 180, 18000);
		
		// Traced through the checks: QC must be exactly 100, ASH exactly 150 (100 + 50), and ASC
		// at least 200 (100 + 2 × 50 + 0).
		int numUnits = 100;
		int longShuffle = 50;
		int rehandle = 0;
		
		LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (numUnits + (longShuffle * 2) + rehandle));
		LOGGER.debug("Actual ASC move " + (metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue()));
		Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		Assert.assertEquals("ASH move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		Assert.assertTrue("ASC move count ", numUnits + (longShuffle * 2) + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	@Test
	public void testReceivalAndDeliveryMovesSimulation() {
		AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("RoadMovesModel", "testdata/simulation/AshSimulationTest-testReceivalAndDelivery.xlsx", AutomationModelFactory.ASH_AGENTS);
		// The run is named testRoadMovesSimulation, which differs from this method's name.
		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testRoadMovesSimulation", worldModel, 90, 180, 7200);
		
		// Here the 200 units are measured against OTR moves, not QC or ASH moves.
		int numUnits = 200;
		int longShuffle = 0;
		int rehandle = 0;
		
		LOGGER.debug("Actual QC move: " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Actual ASH move: " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move: " + (numUnits + (longShuffle * 2) + rehandle));
		LOGGER.debug("Actual ASC move: " + (metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue()));
		// No QC moves are allowed, and ASH moves must equal the long-shuffle count, which is 0
		// here.
		Assert.assertEquals("QC move count ", (long)0, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		Assert.assertEquals("ASH move count ", 0 + longShuffle, metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
		// The message includes the actual ASC count, so a failure shows it next to the 200 it had
		// to reach.
		Assert.assertTrue("ASC move count " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue() + " < " + numUnits, numUnits + (longShuffle * 2) + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
		// OTR moves must equal 200 exactly; because this goes through assertTrue, a failure
		// reports only the built message and not an expected/actual pair.
		Assert.assertTrue("OTR move count " + metricsMap.get(SimulationMetricType.OTR_MOVES_COMPLETED.name()).getValue() + " < " + numUnits, numUnits == metricsMap.get(SimulationMetricType.OTR_MOVES_COMPLETED.name()).getValue());
	}
}
