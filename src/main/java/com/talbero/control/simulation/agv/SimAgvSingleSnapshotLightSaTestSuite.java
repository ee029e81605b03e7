/*
 * Runs one AGV scheduling simulation end to end as a JUnit 3 test. It fills a solve context with
 * the Groovy strategy, data and configuration script paths, and lets a
 * SimAGVMoveUniverseProcessAgent populate the controller's world model and agents from them. It
 * then seeds the event calendar and steps the controller until it stops or a step budget runs out.
 * The seeded events read agents that must already be in the world model, so population must come
 * before scheduling, and the report is logged only after the stepping loop ends.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.portal.simulation.SimulationCalendar;
import com.talbero.optimization.portal.simulation.SimulationControllerImpl;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SimAgvSingleSnapshotLightSaTestSuite extends TestCase {
    /**
     * Milliseconds slept before each simulation step; with the 2000-step cap the test sleeps at
     * most about 20 seconds in total.
     */
    private static final long SIMULATION_TICK_INTERVAL = 10;

    private static final String TEST_PROBLEM_TYPE_ID = "SIM_AGV_INPUT_CALCULATOR";
    private static final String TEST_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
    private static final String TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsDataProvider.groovy";
    private static final String TEST_CONFIGURATION_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        LOGGER.setLevel(Level.INFO);
        // Loads the libraries CplexTestUtil needs before each test method, before any simulation
        // object is built.
        CplexTestUtil.loadNeededLibraries();
    }

    public void testSchedulerCall() throws Exception {
        try {
            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            solveContext.setProperty("DATA_PROVIDER", TEST_DATA_PROVIDER_FILE);
            solveContext.setProperty("SOLVE_STRATEGY", TEST_STRATEGY_FILE);
            solveContext.setProperty("CONFIG_PROVIDER", TEST_CONFIGURATION_PROVIDER_FILE);
            solveContext.setProperty("PROBLEM_TO_SOLVE", TEST_PROBLEM_TYPE_ID);
            SimAGVMoveUniverseProcessAgent simAGVMoveUniverseProcessAgent = new SimAGVMoveUniverseProcessAgent("AGVMoveUniverseProcessAgent", "AGVMoveUniverseProcessAgent");
            SimulationControllerImpl simController = new SimulationControllerImpl();

            try {
                // Fills the controller's world model; the later lookups of AGVsModelAgent and
                // POWsModelAgent rely on this succeeding, so any failure here ends the test.
                simAGVMoveUniverseProcessAgent.populateAgentsAndDataFromExcelSheet(simController, solveContext, new Date());
            }
            catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                fail("Error in populateAgentsAndDataFromExcelSheet: " + e.getMessage());
            }

            // Event times set the processing order: simulation start at 0, one dispatch search per
            // AGV at 1, one first QC event per POW at 2, and the scheduler run at 5, so the
            // scheduler event comes after every AGV and POW start event.
            simController.scheduleEvent(new SimulationEvent(0L, SimEventType.SIM_START.name()));
            SimulationEvent callSchedulerEvent = new SimulationEvent(5, "AGV_RUN_SCHEDULER", new HashMap<String, Object>());

            // Each value in the AGV model map is cast to SimAGVWorker; a value of another type
            // throws ClassCastException, which the outer catch turns into a test failure.
            for (Object worker : ((Map<Serializable, Object>) simController.getWorldModel().get("AGVsModelAgent")).values()) {
                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("AgvGkey", ((SimAGVWorker) worker).getGkey());
                SimulationEvent startEvent = new SimulationEvent(1, "AGV_FIND_NEXT_DISPATCH", attributes);
                simController.scheduleEvent(startEvent);
            }

            for (Object pow : ((Map<Serializable, Object>) simController.getWorldModel().get("POWsModelAgent")).values()) {
                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("POWGkey", ((SimPOW) pow).getPOWGkey());
                SimulationEvent startEvent = new SimulationEvent(2, "QC_SCHEDULE_FIRST_EVENT", attributes);
                simController.scheduleEvent(startEvent);
            }

            simController.scheduleEvent(callSchedulerEvent);

            simController.setSimulationName("TEST_AGV_SCHEDULER");
            assertEquals("TEST_AGV_SCHEDULER", simController.getSimulationName());
            simController.setSimulationLogger(LOGGER);
            simController.start();
            getSimulationCalendar(simController);
            // Advances at most 2000 steps and leaves early as soon as the controller reports that
            // it has stopped.
            for (int i = 0; i < 2000; ++i) {
                if (!simController.isStopped()) {
                    Thread.sleep(SIMULATION_TICK_INTERVAL);
                    simController.step();
                }
                else {
                    break;
                }
            }
            // Stops the controller only if it is still running after the step budget, so the
            // report is taken from a halted controller.
            if (simController.isRunning()) {
                simController.stop();
            }

            final String report = simController.reportAll();
            LogUtils.forceLogAtInfo(LOGGER, report);
        }
        catch (Exception e) {
            fail("The AGV simulation test failed :" + e);
        }
        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: testSchedulerCall: end");
    }

    /**
     * Reads the controller's private _eventCalendar field by reflection; it throws
     * NoSuchFieldException if SimulationControllerImpl declares no field of that name.
     */
    private SimulationCalendar getSimulationCalendar(SimulationControllerImpl inController)
        throws NoSuchFieldException, IllegalAccessException {
        // For testing only, get private calendar through reflection.
        final Field calendarField = SimulationControllerImpl.class.getDeclaredField("_eventCalendar");
        if (!calendarField.isAccessible()) {
            calendarField.setAccessible(true);
        }

        return (SimulationCalendar) calendarField.get(inController);
    }

    private static final Logger LOGGER = Logger.getLogger(SimAgvSingleSnapshotLightSaTestSuite.class);
}
