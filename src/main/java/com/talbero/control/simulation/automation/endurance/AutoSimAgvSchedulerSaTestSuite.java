/*
 * Runs end-to-end simulations of terminal models read from workbooks, with the advanced AGV
 * scheduler agent named in place of the standard one, then checks the completed move counts. Each
 * test names a data file, a simulation end and the expected unit, long-shuffle and rehandle
 * counts. executeSimulationModel builds the model through the overridable
 * getModelWithAdvancedAgvSchedulerAgent and hands it to executeAndAssertSimulation. The parking
 * test instead changes QC32's timings in the built model before running it, so there the order is
 * build, change, then simulate.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.simulation.automation.AutoSimBetaBaseTestCase;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.control.simulation.automation.service.AgvAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AgvSchedulerServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * This class performs integration tests on the advanced AGV scheduler {@link AgvAdvancedSchedulerServiceAgent}
 */
@SuppressWarnings("unchecked")
public class AutoSimAgvSchedulerSaTestSuite extends AutoSimBetaBaseTestCase {

	private static final Logger LOGGER = Logger.getLogger(AutoSimAgvSchedulerSaTestSuite.class);
	
	/**
	 * Workbook paths handed to the model factory; each one is used by exactly one test below.
	 */
	public static final String TEST_DATA_1 = "testdata/simulation/AgvSimulationTest-testVesselMovesWithSingleQc.xlsx";
	public static final String TEST_DATA_2 = "testdata/simulation/AgvSimulationTest-testMultiVesselAssymetricLoad.xlsx";
	public static final String TEST_DATA_3 = "testdata/simulation/AgvSimulationTest-testDualCycleWithSingleVessel.xlsx";
	public static final String TEST_DATA_4 = "testdata/simulation/AgvSimulationTest-testTwinMovesWithSingleQc.xlsx";
	public static final String TEST_DATA_5 = "testdata/simulation/AgvSimulationTest-testTzCongestion.xlsx";
	public static final String TEST_DATA_6 = "testdata/simulation/AgvSimulationTest-testParkingWithMultiVesselAssymetricLoad.xlsx";
	public static final String TEST_DATA_8 = "testdata/simulation/AgvSimulationTest-testVesselMovesWithBarge.xlsx";
	public static final String TEST_DATA_9 = "testdata/simulation/AgvSimulationTest-testMultiVesselMultiBlock.xlsx";
	
	@Test
	public void testVesselMovesWithSingleQc() {
		// With no shuffles or rehandles, the QC and AGV totals must both be exactly 18, and the
		// ASC total must be at least 18.
		int simulationEnd = 4800;
		int numUnits = 18;
		int longShuffle = 0;
		int rehandle = 0;
		
		executeSimulationModel("testVesselMovesWithSingleQc", TEST_DATA_1, simulationEnd, numUnits, longShuffle, rehandle);
	}

	@Test
	public void testMultiVesselAssymetricLoad() {
		int simulationEnd = 3000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;
		
		executeSimulationModel("testMultiVesselAssymetricLoad", TEST_DATA_2, simulationEnd, numUnits, longShuffle, rehandle);
	}

	@Test
	public void testDualCycleWithSingleVessel() {
		int simulationEnd = 3000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;
		
		executeSimulationModel("testDualCycleWithSingleVessel", TEST_DATA_3, simulationEnd, numUnits, longShuffle, rehandle);
	}

	@Test
	public void testTwinMovesWithSingleQc() {
		int simulationEnd = 4000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;
		
		executeSimulationModel("testTwinMovesWithSingleQc", TEST_DATA_4, simulationEnd, numUnits, longShuffle, rehandle);
	}

	@Test
	public void testTzCongestion() {
		int simulationEnd = 6000;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;
		
		executeSimulationModel("testTzCongestion", TEST_DATA_5, simulationEnd, numUnits, longShuffle, rehandle);
	}

	@Test
	public void testParkingWithMultiVesselAssymetricLoad() {
		int simulationEnd = 3600;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;
		
		// Built directly rather than through executeSimulationModel so the model can be changed
		// before it runs; this path also skips the setMoreVerboseLogging call.
		AutomationWorldModel model = getModelWithAdvancedAgvSchedulerAgent("testParkingWithMultiVesselAssymetricLoad", TEST_DATA_6);
		
		// Get the modified time for a work from a POW - say QC31
		SimPOW pow31 = model.getPOW("QC31");
		// The raw TreeMap cast gives access to firstEntry, the queue with the lowest key;
		// getWorkQueues must really return a TreeMap at run time, or a ClassCastException follows.
		SimWorkQueue workQueue = (SimWorkQueue) ((TreeMap) pow31.getWorkQueues()).firstEntry().getValue();
		// Index 8 is the ninth work of that queue, so the queue must hold at least nine works; its
		// estimated move time becomes the base time for QC32.
		Date pow31HalfWayTime = (Date)workQueue.getWork().get(8).getAttribute("workEstimatedMoveTime");
		
		// Schedule the works on POW32 (QC32) from that time on, one cycle apart
		SimPOW pow32 = model.getPOW("QC32");
		// Cast and later unboxed, so the attribute must be present and must be a Long.
		Long pow32CycleRate = (Long)pow32.getAttribute("powCycleRate");
		Calendar pow32CycleTime = Calendar.getInstance();
		pow32CycleTime.setTime(pow31HalfWayTime);
		
		for (SimWorkQueue queue : pow32.getWorkQueues().values()) {
			for (SimWork work : queue.getWork()) {
				// Adding before setting puts the first QC32 work one cycle after the base time,
				// not on it. With a cycle rate of 120 the works get base+120 s, base+240 s and so
				// on, continuing across every queue in iteration order.
				pow32CycleTime.add(Calendar.SECOND, pow32CycleRate.intValue());
				work.setAttribute("workEstimatedMoveTime", pow32CycleTime.getTime());
				// Start time is the gap from the simulation start in whole seconds; integer
				// division drops leftover milliseconds, so 125500 ms gives 125.
				work.getCheAssignment().setStartTime((pow32CycleTime.getTime().getTime() - getSimulationStartTime().getTime())/1000);
			}
		}
		
		executeAndAssertSimulation(model, simulationEnd, numUnits, longShuffle, rehandle);
	}

	@Test
	public void testVesselMovesWithBarge() {
		int simulationEnd = 4800;
		int numUnits = 30;
		int longShuffle = 0;
		int rehandle = 0;
		
		executeSimulationModel("testVesselMovesWithBarge", TEST_DATA_8, simulationEnd, numUnits, longShuffle, rehandle);
	}

	@Test
	public void testMultiVesselMultiBlock() {
		int simulationEnd = 8000;
		int numUnits = 100;
		// Fifty long shuffles raise the expected AGV total to 150 and the ASC floor to 200 (100 +
		// 2 × 50 + 0), while QC stays at 100.
		int longShuffle = 50;
		int rehandle = 0;
		
		executeSimulationModel("testMultiVesselMultiBlock", TEST_DATA_9, simulationEnd, numUnits, longShuffle, rehandle);
	}

	private void executeSimulationModel(String inModelName, String inExcelSource, int inSimulationEnd, int inNumUnits, int inLongShuffleMoves, int inRehandleMoves) {
		AgvTestUtils.setMoreVerboseLogging(false);
		AutomationWorldModel worldModel = getModelWithAdvancedAgvSchedulerAgent(inModelName, inExcelSource);
		executeAndAssertSimulation(worldModel, inSimulationEnd, inNumUnits, inLongShuffleMoves, inRehandleMoves);
	}

	private void executeAndAssertSimulation(AutomationWorldModel inWorldModel, int inSimulationEnd, int inNumUnits, int inLongShuffleMoves, int inRehandleMoves) {
		// Both intervals are fixed for every test in this suite and are passed unchanged to
		// runSimulationWithModel, along with the model name and end.
		int agvInterval = 90;
		int ascInterval = 180;

		Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(inWorldModel.getModelName(), inWorldModel, agvInterval, ascInterval, inSimulationEnd);
		inWorldModel = null;

		// The QC and AGV totals must match exactly, with one extra AGV move per long shuffle. The
		// ASC total is only bounded below, at units plus two per long shuffle plus rehandles, so
		// extra crane moves still pass.
		Assert.assertEquals("QC move count ", inNumUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
		Assert.assertEquals("AGV move count ", inNumUnits + inLongShuffleMoves, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
		LOGGER.debug("Expected ASC move " + (inNumUnits + (inLongShuffleMoves * 2) + inRehandleMoves));
		LOGGER.debug("Actual ASC move " + (metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue()));
		Assert.assertTrue("ASC move count ", inNumUnits + (inLongShuffleMoves * 2) + inRehandleMoves <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
	}


	/**
	 * Subclasses override this to change the agent set, and both executeSimulationModel and the
	 * parking test get their model here. The advanced AGV scheduler is named in the first list and
	 * the standard AGV scheduler in the second.
	 */
	protected AutomationWorldModel getModelWithAdvancedAgvSchedulerAgent(String inModelName, String inFilePath) {
		// Add agents and replace the scheduler agent
		return AutomationModelFactory.buildWorldModelFromFileWithAgents(
				inModelName, 
				inFilePath,
				Arrays.asList(
					AgvAdvancedSchedulerServiceAgent.class.getName()),
				Arrays.asList(
					AgvSchedulerServiceAgent.class.getName()));
	}
}
