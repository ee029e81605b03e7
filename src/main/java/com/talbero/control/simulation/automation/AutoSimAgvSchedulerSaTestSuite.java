package com.talbero.control.simulation.automation;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.automation.service.AgvAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test the Automation service agent.
 */
public class AutoSimAgvSchedulerSaTestSuite extends AutoSimBetaBaseTestCase {

	// =============================================================================
	// Static
	// =============================================================================

	/** Test file for the reference configuration */
	public static final String TEST_DATA_1 = "testdata/simulation/3C Beta AutomationModel - Small - AgvTest1.xlsx";

	/** Test file for the reference configuration */
	public static final String TEST_DATA_2 = "testdata/simulation/3C Beta AutomationModel - Small - AgvTest2.xlsx";

	/** Test file for the reference configuration */
	public static final String TEST_DATA_3 = "testdata/simulation/3C Beta AutomationModel - Small - AgvTest3.xlsx";

	/** Test file for the reference configuration */
	public static final String TEST_DATA_4 = "testdata/simulation/3C Beta AutomationModel - Small - AgvTest4.xlsx";

	/** Test file for the reference configuration */
	public static final String TEST_DATA_5 = "testdata/simulation/3C Beta AutomationModel - Small - AgvTest5.xlsx";

	/** Test file for the reference configuration */
	public static final String TEST_DATA_6 = "testdata/simulation/3C Beta AutomationModel - Small - AgvTest6.xlsx";

	/** Test file for the reference configuration */
	public static final String TEST_DATA_8 = "testdata/simulation/3C Beta AutomationModel - Small - AgvTest8.xlsx";

	/** Test file for the reference configuration */
	public static final String TEST_DATA_9 = "testdata/simulation/3C Beta AutomationModel - Small - AgvTest9.xlsx";

	// =============================================================================
	// Simulation tests
	// =============================================================================

	/**
	 * Runs simple test of AGV movement to/from single QC.
	 */
	@Test
	public void testVesselMovesWithSingleQc() {
		int simulationEnd = 3500;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;

		executeSimulationModel("testVesselMovesWithSingleQc", TEST_DATA_1,
							   simulationEnd, numUnits, longShuffle, rehandle);
	}

	/**
	 * Runs test of AGV movement to/from multiple QC.
	 */
	@Test
	public void testMultiVesselAssymetricLoad() {
		int simulationEnd = 3000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;

		executeSimulationModel("testMultiVesselAssymetricLoad", TEST_DATA_2,
							   simulationEnd, numUnits, longShuffle, rehandle);
	}

	/**
	 * Runs simple test of AGV movement with dual cycle QC.
	 */
	@Test
	public void testDualCycleWithSingleVessel() {
		int simulationEnd = 3000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;

		executeSimulationModel("testDualCycleWithSingleVessel", TEST_DATA_3,
							   simulationEnd, numUnits, longShuffle, rehandle);
	}

	/**
	 * Runs test of AGV movement to/from twin cranes QC.
	 */
	@Test
	public void testTwinMovesWithSingleQc() {
		int simulationEnd = 8000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;

		executeSimulationModel("testTwinMovesWithSingleQc", TEST_DATA_4,
							   simulationEnd, numUnits, longShuffle, rehandle);
	}

	/**
	 * Runs test of AGV movement to/from twin cranes QC at single TZ.
	 */
	@Test
	public void testTzCongestion() {
		int simulationEnd = 6000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;

		executeSimulationModel("testTzCongestion", TEST_DATA_5,
							   simulationEnd, numUnits, longShuffle, rehandle);
	}


	/**
	 * Runs test of AGV movement to/from multiple QC with multi-lane TZ.
	 */
	@Test
	public void testParkingWithMultiVesselAssymetricLoad() {
		int simulationEnd = 3500;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;

		// The model is built here instead of through executeSimulationModel so the POW timings can
		// be edited before the run. This path does not change the verbose logging setting.
		AutomationWorldModel model = getModelWithAdvancedAgvSchedulerAgent("testParkingWithMultiVesselAssymetricLoad", TEST_DATA_6);

		// Adjust the POW timing so that first QC is finished about half way through the workqueues (and
		// second QC is only starting at that time).
		SimPOW pow31 = model.getPOW("QC31");
		// The ninth work item of QC31's first work queue marks the halfway point. The workbook
		// must give that queue at least nine items, or get(8) throws IndexOutOfBoundsException.
		SimWork workAtHalfWay = pow31.getWorkQueues().get(0).getWork().get(8);
		// The attribute must hold a Date. A null value would make setTime below throw.
		Date pow31HalfWayTime = (Date) workAtHalfWay.getAttribute("workEstimatedMoveTime");

		SimPOW pow32 = model.getPOW("QC32");
		// powCycleRate is read as a Long and added below as whole seconds per move.
		Long pow32CycleRate = (Long)pow32.getAttribute("powCycleRate");

		Calendar pow32CycleTime = Calendar.getInstance();
		pow32CycleTime.setTime(pow31HalfWayTime);

		// QC32's queues are walked in order with one shared calendar, so the queues are chained
		// end to end rather than started in parallel.
		for (SimWorkQueue queue : pow32.getWorkQueues().values()) {
			for (SimWork work : queue.getWork()) {
				// The time is cumulative: with a cycle rate of 120, the first item is set 120 s
				// after the halfway time, the second 240 s after, and so on.
				pow32CycleTime.add(Calendar.SECOND, pow32CycleRate.intValue());
				work.setAttribute("workEstimatedMoveTime", pow32CycleTime.getTime());
			}
		}

		// Run the model
		executeAndAssertSimulation(model, simulationEnd, numUnits, longShuffle, rehandle);
	}

	/**
	 * Runs test of AGV barge moves.
	 */
	@Test
	public void testVesselMovesWithBarge() {
		int simulationEnd = 4000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;

		executeSimulationModel("testVesselMovesWithBarge", TEST_DATA_8,
							   simulationEnd, numUnits, longShuffle, rehandle);
	}


	/**
	 * Runs test of AGV moves with multiple vessels and multiple blocks.
	 */
	public void testMultiVesselMultiBlock() {
		// The long shuffles raise the expectations: 150 + 50 = 200 AGV moves, and at least 150 +
		// 50 * 2 = 250 ASC moves.
		int simulationEnd = 16000;
		int numUnits = 150;
		int longShuffle = 50;
		int rehandle = 0;

		executeSimulationModel("testMultiVesselMultiBlock", TEST_DATA_9,
							   simulationEnd, numUnits, longShuffle, rehandle);
	}


	// =============================================================================
	// Helper methods
	// =============================================================================

	private void executeSimulationModel(String inModelName, String inExcelSource, int inSimulationEnd,
										int inNumUnits, int inLongShuffleMoves, int inRehandleMoves) {
		// Verbose logging is turned off before the model is built and run.
		AgvTestUtils.setMoreVerboseLogging(false);
		AutomationWorldModel worldModel = getModelWithAdvancedAgvSchedulerAgent(inModelName, inExcelSource);
		executeAndAssertSimulation(worldModel, inSimulationEnd, inNumUnits, inLongShuffleMoves, inRehandleMoves);
	}


	/**
	 * Runs the model and checks the move counts. The QC count must equal the units, and the AGV
	 * count must equal the units plus long shuffles. The ASC count is only a lower bound.
	 */
	private void executeAndAssertSimulation(AutomationWorldModel inWorldModel, int inSimulationEnd,
										int inNumUnits, int inLongShuffleMoves, int inRehandleMoves) {
		// These AGV and ASC intervals are fixed for every test in this suite.
		int agvInterval = 60;
		int ascInterval = 90;

		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(inWorldModel.getModelName(), inWorldModel, agvInterval, ascInterval, inSimulationEnd);

		inWorldModel = null;

		// A missing metric in the map would make get return null and fail with a
		// NullPointerException, not an assertion.
		Assert.assertEquals("QC move count ", inNumUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		Assert.assertEquals("AGV move count ", inNumUnits + inLongShuffleMoves, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (inNumUnits + inLongShuffleMoves * 2 + inRehandleMoves));
		LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
		// Each long shuffle counts as two ASC moves, and extra ASC moves are allowed. With 30
		// units and no shuffles, at least 30 ASC moves pass.
		Assert.assertTrue("ASC move count ",
						(inNumUnits + inLongShuffleMoves * 2 + inRehandleMoves)
								<= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}

	/**
	 * Builds the model with only the advanced AGV scheduler agent and the service name
	 * "AGV_SCHEDULER_SERVICE".
	 */
	private static AutomationWorldModel getModelWithAdvancedAgvSchedulerAgent(String inModelName, String inFilePath) {
		return AutomationModelFactory.buildWorldModelFromFileWithAgents(inModelName, inFilePath,
				Arrays.asList(AgvAdvancedSchedulerServiceAgent.class.getName()), Arrays.asList("AGV_SCHEDULER_SERVICE"));
	}

	private static final Logger LOGGER = Logger.getLogger(AutoSimAgvSchedulerSaTestSuite.class);
}
