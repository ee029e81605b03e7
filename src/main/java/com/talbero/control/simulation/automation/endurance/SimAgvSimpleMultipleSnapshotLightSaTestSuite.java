/*
 * Runs an end-to-end AGV simulation as a JUnit 3 test. A solve context names the Groovy data,
 * strategy and configuration scripts and the SchedulerLightSolver class, and a spreadsheet-driven
 * process agent fills a SimulationControllerImpl with agents and data. The test then seeds the
 * event calendar with one dispatch event per AGV worker, one first event per POW, a simulation
 * start and a scheduler run. It starts the controller, steps it on a fixed wall-clock interval,
 * and logs the full report and the test's start and end times.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.simulation.agv.SimAGVAbstractBaseMoveUniverseProcessAgent;
import com.talbero.control.simulation.agv.SimAGVMoveUniverseSimpleSpreadsheetProcessAgent;
import com.talbero.control.simulation.agv.SimAGVWorker;
import com.talbero.control.simulation.agv.SimPOW;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.simulation.SimulationCalendar;
import com.talbero.optimization.portal.simulation.SimulationControllerImpl;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SimAgvSimpleMultipleSnapshotLightSaTestSuite extends TestCase {
	/**
	 * Milliseconds slept before each simulation step; with the 2000-step cap below, a run that
	 * never stops sleeps about 20 seconds in total.
	 */
	private static final long SIMULATION_TICK_INTERVAL = 10L;
	private static final Logger LOGGER = Logger.getLogger(SimAgvSimpleMultipleSnapshotLightSaTestSuite.class);
	private static final String TEST_PROBLEM_TYPE_ID = "SIM_AGV_MULTIPLE_SNAPSHOT_SOLVER";
	private static final String TEST_CONFIGURATION_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";
	private static final String TEST_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
	private static final String TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsSimulationDataProvider.groovy";

	protected void setUp()
			throws Exception {
		super.setUp();
		super.setUp();
		CplexTestUtil.loadNeededLibraries();
		LOGGER.setLevel(Level.DEBUG);
	}

	public void testSchedulerCall() throws Exception {
		// Captured before setup, so the logged start/end span covers population, event seeding and
		// stepping.
		Calendar startCal = Calendar.getInstance();

		try {
			/* TEST SETUP */
			DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
			// These keys tell the simulation which Groovy scripts, problem type and solver class
			// to use.
			solveContext.setProperty("DATA_PROVIDER", TEST_DATA_PROVIDER_FILE);
			solveContext.setProperty("SOLVE_STRATEGY", TEST_STRATEGY_FILE);
			solveContext.setProperty("CONFIG_PROVIDER", TEST_CONFIGURATION_PROVIDER_FILE);
			solveContext.setProperty("PROBLEM_TO_SOLVE", TEST_PROBLEM_TYPE_ID);
			solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());

			SimAGVAbstractBaseMoveUniverseProcessAgent simAGVMoveUniverseProcessAgent =
					new SimAGVMoveUniverseSimpleSpreadsheetProcessAgent(
							"AGVMoveUniverseSimpleSpreadsheetProcessAgent",
							"AGVMoveUniverseSimpleSpreadsheetProcessAgent",
							"testdata/ascdata/id/simulation/3C AGV simulation model - small.xlsx",
							"testdata/simulation/3C-YPM.xlsx",
							"[W,L]0[0-1][0-9][A-Z](-[0-9])?");
			SimulationControllerImpl simController = new SimulationControllerImpl();
			// A population error fails the test with its own message. fail throws
			// AssertionFailedError, which is an Error, so the outer catch for Exception does not
			// swallow it.
			try {
				simAGVMoveUniverseProcessAgent.populateAgentsAndDataFromExcelSheet(simController, solveContext, new Date());
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				fail("Error in populateAgentsAndDataFromExcelSheet: " + e.getMessage());
			}

			/*
			1. schedule AGV_RUN_SCHEDULER
			2. schedule first assignments
			3. start sim
			*/
			SimulationEvent callSchedulerEvent =
					new SimulationEvent(5L, "AGV_RUN_SCHEDULER", new HashMap());

			// Event times set the run's sequence: SIM_START at 0, AGV_FIND_NEXT_DISPATCH at 1 for
			// every worker, QC_SCHEDULE_FIRST_EVENT at 2 for every POW, and AGV_RUN_SCHEDULER at
			// 5.
			Map<Serializable, Object> workers =
					(Map<Serializable, Object>) simController.getWorldModel().get("AGVsModelAgent");
			// Each worker's event carries its gkey under AgvGkey so its handler knows which AGV it
			// targets. A value that is not a SimAGVWorker throws ClassCastException, which the
			// outer catch reports as a failure.
			for (Object worker : workers.values()) {
				Map<String, Object> attributes = new HashMap<String, Object>();
				attributes.put("AgvGkey", ((SimAGVWorker) worker).getGkey());
				SimulationEvent startEvent =
						new SimulationEvent(1L, "AGV_FIND_NEXT_DISPATCH", attributes);
				simController.scheduleEvent(startEvent);
			}
			Map<Serializable, Object> pows =
					(Map<Serializable, Object>) simController.getWorldModel().get("POWsModelAgent");
			for (Object pow : pows.values()) {
				Map<String, Object> attributes = new HashMap<String, Object>();
				attributes.put("POWGkey", ((SimPOW) pow).getPOWGkey());
				SimulationEvent startEvent =
						new SimulationEvent(2L, "QC_SCHEDULE_FIRST_EVENT", attributes);
				simController.scheduleEvent(startEvent);
			}
			SimulationEvent startEvent = new SimulationEvent(0L, SimEventType.SIM_START.name());
			simController.scheduleEvent(startEvent);
			simController.scheduleEvent(callSchedulerEvent);
			simController.setSimulationName("TEST_AGV_SCHEDULER_MULTIPLE_SNAPSHOTS");
			assertEquals("TEST_AGV_SCHEDULER_MULTIPLE_SNAPSHOTS",
					simController.getSimulationName());
			simController.setSimulationLogger(LOGGER);

			/* RUN SIM */
			simController.start();
			SimulationCalendar calendar = getSimulationCalendar(simController);

			// Steps at most 2000 times, sleeping 10 ms before each step, and ends early once the
			// controller reports that it has stopped.
			for (int i = 0;
				 i < 2000 && !simController.isStopped();
				 i++) {
				Thread.sleep(SIMULATION_TICK_INTERVAL);
				simController.step();
			}
			// The loop can end on the 2000-step cap with the simulation still running, so it is
			// stopped explicitly before the report is taken.
			if (simController.isRunning()) {
				simController.stop();
			}

			String report = simController.reportAll();
			LogUtils.forceLogAtInfo(LOGGER, report);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			fail("The AGV simulation test failed :" + e);
		}

		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Calendar endCal = Calendar.getInstance();
		LogUtils.forceLogAtInfo(LOGGER, "SimAgvSimpleMultipleSnapshotLightSaTestSuite: testSchedulerCall: end");
		LogUtils.forceLogAtInfo(LOGGER, "Start: " + dateFormat.format(startCal.getTime()) +
				", End: " + dateFormat.format(endCal.getTime()) );

	}

	private SimulationCalendar getSimulationCalendar(SimulationControllerImpl inController)
			throws NoSuchFieldException, IllegalAccessException {
		// Reads the controller's private _eventCalendar field by reflection; if that field is
		// renamed, getDeclaredField throws NoSuchFieldException.
		final Field calendarField = SimulationControllerImpl.class.getDeclaredField("_eventCalendar");
		calendarField.setAccessible(true);
		return (SimulationCalendar) calendarField.get(inController);
	}


}
