/*
 * Runs one AGV simulation end to end on a SimulationControllerImpl, with SchedulerLightSolver
 * named as the solver in the solve context. A spreadsheet-backed process agent fills the
 * controller's world model from the solve context and two workbooks. The test then seeds the event
 * calendar: a start event at time 0, one dispatch check per AGV worker at 1, one first-lift event
 * per POW at 2, and a scheduler run at 5. It starts the controller and steps it with a sleep
 * between steps until it stops or hits a step cap, then logs the full report and the wall-clock
 * start and end times.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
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

/**
 * This technical test suite shows how to run AGV simulation with a given Move Universe directly, using SchedulerLightSolver
 */
public class SimAgvSimpleMultipleSnapshotLightSaTestSuite extends TestCase {

    private static final Logger LOGGER = Logger.getLogger(SimAgvSimpleMultipleSnapshotLightSaTestSuite.class);

    /**
     * Milliseconds slept before each controller step; with the 2000-step cap, sleeping alone adds
     * at most 2000 × 10 ms = 20 seconds.
     */
    private static final long SIMULATION_TICK_INTERVAL = 10L;

    /**
     * These four values go into the solve context under PROBLEM_TO_SOLVE, CONFIG_PROVIDER,
     * SOLVE_STRATEGY and DATA_PROVIDER; the three Groovy entries are file paths, not class names.
     */
    private static final String TEST_PROBLEM_TYPE_ID = "SIM_AGV_MULTIPLE_SNAPSHOT_SOLVER";
    private static final String TEST_CONFIGURATION_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";
    private static final String TEST_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
    private static final String TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsSimulationDataProvider.groovy";

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        super.setUp();
        CplexTestUtil.loadNeededLibraries();
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Simple AGV simulation.
     */
    public void testSchedulerCall() throws Exception {
        // Taken before any setup, so the logged start/end span covers population, event seeding
        // and the whole run.
        Calendar startCal = Calendar.getInstance();
        try {
            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            solveContext.setProperty("DATA_PROVIDER", TEST_DATA_PROVIDER_FILE);
            solveContext.setProperty("SOLVE_STRATEGY", TEST_STRATEGY_FILE);
            solveContext.setProperty("CONFIG_PROVIDER", TEST_CONFIGURATION_PROVIDER_FILE);
            solveContext.setProperty("PROBLEM_TO_SOLVE", TEST_PROBLEM_TYPE_ID);
            // The solver is given by its fully qualified class name, so every value in this
            // context is a string.
            solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());

            // The agent is held through its abstract base type and built from two names, a
            // simulation model workbook, a second workbook and a pattern string, all passed as
            // given.
            SimAGVAbstractBaseMoveUniverseProcessAgent simAGVMoveUniverseProcessAgent =
                    new SimAGVMoveUniverseSimpleSpreadsheetProcessAgent("AGVMoveUniverseSimpleSpreadsheetProcessAgent", "AGVMoveUniverseSimpleSpreadsheetProcessAgent",
                            "testdata/ascdata/id/simulation/3C AGV simulation model - small.xlsx",
                            "testdata/simulation/3C-YPM.xlsx", "[W,L]0[0-1][0-9][A-Z](-[0-9])?");
            SimulationControllerImpl simController = new SimulationControllerImpl();
            try {
                // Population fills the controller's world model, which the AGVsModelAgent and
                // POWsModelAgent lookups below depend on. fail throws an AssertionFailedError, an
                // Error, so the outer catch for Exception does not catch it again.
                simAGVMoveUniverseProcessAgent.populateAgentsAndDataFromExcelSheet(simController, solveContext, new Date());

            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                fail("Error in populateAgentsAndDataFromExcelSheet: " + e.getMessage());
            }

            // Created here but scheduled only after the start event; its time 5 is later than the
            // worker and POW start events at 1 and 2.
            SimulationEvent callSchedulerEvent = new SimulationEvent(5L, "AGV_RUN_SCHEDULER", new HashMap());

            //We make each driver check if there is an assigned move as soon as the simulation starts..
            Map<Serializable, Object> workers = (Map<Serializable, Object>) simController.getWorldModel().get("AGVsModelAgent");
            for (Object worker : workers.values()) {
                // A fresh attribute map per event, so each event carries only its own worker's
                // gkey.
                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("AgvGkey", ((SimAGVWorker) worker).getGkey());
                SimulationEvent startEvent = new SimulationEvent(1L, "AGV_FIND_NEXT_DISPATCH", attributes);
                simController.scheduleEvent(startEvent);
            }

            //We make all QCs fire off their very first lift as soon as the simulation starts.
            Map<Serializable, Object> pows = (Map<Serializable, Object>) simController.getWorldModel().get("POWsModelAgent");
            for (Object pow : pows.values()) {
                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("POWGkey", ((SimPOW) pow).getPOWGkey());
                SimulationEvent startEvent = new SimulationEvent(2L, "QC_SCHEDULE_FIRST_EVENT", attributes);
                simController.scheduleEvent(startEvent);
            }

            // Scheduled at time 0, ahead of every other seeded event, and built with the
            // constructor that takes no attribute map.
            SimulationEvent startEvent = new SimulationEvent(0L, SimEventType.SIM_START.name());
            simController.scheduleEvent(startEvent);
            simController.scheduleEvent(callSchedulerEvent);
            simController.setSimulationName("TEST_AGV_SCHEDULER_MULTIPLE_SNAPSHOTS");
            assertEquals("TEST_AGV_SCHEDULER_MULTIPLE_SNAPSHOTS", simController.getSimulationName());
            simController.setSimulationLogger(LOGGER);
            simController.start();
            getSimulationCalendar(simController);

            // At most 2000 steps. isStopped is checked before each step, so a simulation that
            // finishes on its own ends the loop early.
            for (int i=0; i < 2000 && !simController.isStopped(); i++) {
                Thread.sleep(SIMULATION_TICK_INTERVAL);
                simController.step();
            }

            // Still running only when the step cap, not the simulation itself, ended the loop;
            // stopping first means the report is read from a stopped controller.
            if (simController.isRunning()) {
                simController.stop();
            }

            String report = simController.reportAll();
            LogUtils.forceLogAtInfo(LOGGER, report);

        } catch (Exception e) {
            // Any Exception from setup, seeding or the run fails the test with the exception's
            // toString. fail throws, so the timing lines below are logged only for a run that
            // passed.
            LOGGER.error(e.getMessage(), e);
            fail("The AGV simulation test failed :" + e);
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar endCal = Calendar.getInstance();
        LogUtils.forceLogAtInfo(LOGGER, "SimAgvSimpleMultipleSnapshotLightSaTestSuite: testSchedulerCall: end");
        LogUtils.forceLogAtInfo(LOGGER, "Start: " + dateFormat.format(startCal.getTime()) + ", End: " + dateFormat.format(endCal.getTime()));

    }

    /**
     * Reads the controller's private event calendar via reflection.
     */
    private SimulationCalendar getSimulationCalendar(SimulationControllerImpl inController) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField looks only at SimulationControllerImpl itself, not its superclasses,
        // and needs this exact field name; otherwise it throws NoSuchFieldException.
        Field calendarField = SimulationControllerImpl.class.getDeclaredField("_eventCalendar");
        // Required to read a private field through reflection; without it get throws
        // IllegalAccessException.
        calendarField.setAccessible(true);
        return (SimulationCalendar) calendarField.get(inController);
    }
}
