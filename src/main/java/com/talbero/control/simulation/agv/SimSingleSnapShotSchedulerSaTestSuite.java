/*
 * Runs one end-to-end scheduler simulation. It loads a problem definition from three Groovy files,
 * builds a solve context that names SchedulerSolver as the solver, and has the universe process
 * agent fill the controller's world model from a spreadsheet. It then queues start events for the
 * simulation, each AGV and each POW, plus one scheduler event, and steps the controller until it
 * stops or a step cap is reached. Whatever happens, the controller's full report is logged at the
 * end.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.control.simulation.combined.SchedulerSolver;
import com.talbero.control.simulation.combined.SimEventType;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.simulation.SimulationCalendar;
import com.talbero.optimization.portal.simulation.SimulationControllerImpl;
import com.talbero.optimization.portal.simulation.SimulationEvent;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SimSingleSnapShotSchedulerSaTestSuite extends OptimizationBaseTestCase {

    public SimSingleSnapShotSchedulerSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: setUp: begin");
        super.setUp();
        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: setUp: end");
    }

    public void testSchedulerCall() throws Exception {
        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: testSchedulerCall: begin");
        SimulationControllerImpl simController = new SimulationControllerImpl();
        try {
            getExtensionManager().loadProblemDefinition(new File(TEST_STRATEGY_FILE),
                    new File(TEST_DATA_PROVIDER_FILE), new File(TEST_CONFIGURATION_PROVIDER_FILE),
                    TEST_PROBLEM_TYPE_ID, IAgvSchedulerSolveCompletionEvent.class.getName(),
                    DefaultAgvSolveContext.class.getName());

            // The context repeats the same file paths and problem id given to
            // loadProblemDefinition, so the solver resolves the same strategy, data and
            // configuration that were just registered.
            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            solveContext.setProperty("DATA_PROVIDER", TEST_DATA_PROVIDER_FILE);
            solveContext.setProperty("SOLVE_STRATEGY", TEST_STRATEGY_FILE);
            solveContext.setProperty("CONFIG_PROVIDER", TEST_CONFIGURATION_PROVIDER_FILE);
            solveContext.setProperty("PROBLEM_TO_SOLVE", TEST_PROBLEM_TYPE_ID);
            solveContext.setProperty("SOLVER", SchedulerSolver.class.getName());
            solveContext.setProperty("USER_CONTEXT", getUserContext());
            SimAGVMoveUniverseProcessAgent simAGVMoveUniverseProcessAgent = new SimAGVMoveUniverseProcessAgent(
                    "AGVMoveUniverseProcessAgent", "AGVMoveUniverseProcessAgent");
            try {
                // This call must run before the world model lookups below, because the AGV and POW
                // maps read later are expected to exist only after population.
                simAGVMoveUniverseProcessAgent.populateAgentsAndDataFromExcelSheet(simController, solveContext,
                        new Date());

            } catch (Exception e) {
                LOGGER.debug(e.getMessage(), e);
                assert (false);
            }

            // Start the simulation
            SimulationEvent firstEvent = new SimulationEvent(0L, SimEventType.SIM_START.name());
            simController.scheduleEvent(firstEvent);

            // Stamped at time 20, later than the 0, 1 and 2 stamps of the other events, with an
            // empty attribute map. It is built here but only queued after the AGV and POW loops.
            SimulationEvent callSchedulerEvent = new SimulationEvent(20L, "AGV_RUN_SCHEDULER",
                    new HashMap<String, Object>());

            // The unchecked cast relies on the populate step having stored a Serializable-keyed
            // map under this name; each value is then cast to SimAGVWorker, and any other type
            // throws ClassCastException.
            Map<Serializable, Object> workers = (Map<Serializable, Object>) simController.getWorldModel().get(
                    "AGVsModelAgent");
            for (Object worker : workers.values()) {
                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("AgvGkey", ((SimAGVWorker) worker).getGkey());
                // One AGV_FIND_NEXT_DISPATCH event per worker at time 1, keyed by that worker's
                // gkey under "AgvGkey"; two workers give two events.
                SimulationEvent startEvent = new SimulationEvent(1L, "AGV_FIND_NEXT_DISPATCH",
                        attributes);
                simController.scheduleEvent(startEvent);
            }

            Map<Serializable, Object> pows = (Map<Serializable, Object>) simController.getWorldModel().get(
                    "POWsModelAgent");
            for (Object pow : pows.values()) {
                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("POWGkey", ((SimPOW) pow).getPOWGkey());
                // One QC_SCHEDULE_FIRST_EVENT per POW at time 2, carrying the POW gkey under
                // "POWGkey".
                SimulationEvent startEvent = new SimulationEvent(2L, "QC_SCHEDULE_FIRST_EVENT",
                        attributes);
                simController.scheduleEvent(startEvent);
            }

            simController.scheduleEvent(callSchedulerEvent);

            simController.setSimulationName("TEST_AGV_SCHEDULER");
            assertEquals("TEST_AGV_SCHEDULER", simController.getSimulationName());

            simController.setSimulationLogger(LOGGER);
            simController.start();
            getSimulationCalendar(simController);
            // The step count is capped at 2000, with a 10 ms sleep before each step, so a run that
            // never stops costs at least 2000 × 10 ms = 20 s of wall time. The loop exits early
            // once the controller reports stopped.
            for (int i = 0; i < 2000; i++) {
                if (!simController.isStopped()) {
                    Thread.sleep(SIMULATION_TICK_INTERVAL);
                    simController.step();
                } else {
                    break;
                }
            }
            // The controller is stopped only if it is still running after the cap, so a run that
            // ended on its own is left alone.
            if (simController.isRunning()) {
                simController.stop();
            }

        } finally {
            // Logged in finally, so a report is written even when loading or population throws.
            LOGGER.info(simController.reportAll());
        }
        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: testSchedulerCall: end");
    }

    /**
     * Reads the controller's private _eventCalendar field by reflection. Renaming that field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private SimulationCalendar getSimulationCalendar(SimulationControllerImpl inController) throws NoSuchFieldException,
            IllegalAccessException {
        Field calendarField = SimulationControllerImpl.class.getDeclaredField("_eventCalendar");
        calendarField.setAccessible(true);
        return (SimulationCalendar) calendarField.get(inController);
    }

    private static final Logger LOGGER = Logger.getLogger(SimSingleSnapShotSchedulerSaTestSuite.class);

    private static final long SIMULATION_TICK_INTERVAL = 10L;
    /**
     * Used both as the problem type when loading the definition and as PROBLEM_TO_SOLVE in the
     * solve context.
     */
    private static final String TEST_PROBLEM_TYPE_ID = "SIM_AGV_INPUT_CALCULATOR";
    /**
     * These relative paths are resolved by java.io.File against the working directory, so the test
     * must run from a directory that contains testdata.
     */
    private static final String TEST_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
    private static final String TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsDataProvider.groovy";
    private static final String TEST_CONFIGURATION_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";

}
