/*
 * Drives an AGV scheduling simulation over multiple snapshots as a test built on
 * OptimizationBaseTestCase. It registers the Groovy strategy, data and configuration scripts with
 * the extension manager under a problem type id, and builds a solve context that also names
 * SchedulerSolver and the base case's user context. A SimAGVMoveUniverseProcessAgent then fills
 * the controller's world model. The test seeds start, dispatch, QC and scheduler events and steps
 * the controller until it stops or hits a step cap, and the finally block logs the controller's
 * report whether the run ends normally or by an exception.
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
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tests the AGV Scheduler in Simulation mode
 */
public class SimMultipleSnapShotSchedulerDeprecatedTestSuite extends OptimizationBaseTestCase {
    /**
     * Milliseconds slept before each step of the stepping loop.
     */
    private static final long SIMULATION_TICK_INTERVAL = 10;

    private static final String TEST_PROBLEM_TYPE_ID = "SIM_AGV_MULTIPLE_SNAPSHOT_SOLVER";
    private static final String TEST_CONFIGURATION_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";
    private static final String TEST_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
    private static final String TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsSimulationDataProvider.groovy";


    public SimMultipleSnapShotSchedulerDeprecatedTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: setUp: begin");
        // getExtensionManager and getUserContext, used later by the test, are inherited from the
        // base class, so its setup runs first.
        super.setUp();
        LOGGER.setLevel(Level.INFO);
        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: setUp: end");
    }

    public void testSchedulerCall() throws Exception {
        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: testSchedulerCall: begin");
        ISimulationController simController = new SimulationControllerImpl();
        try {
            // Registers the problem definition, with its completion event and context class names,
            // before any solve context refers to TEST_PROBLEM_TYPE_ID.
            getExtensionManager().loadProblemDefinition(new File(TEST_STRATEGY_FILE),
                new File(TEST_DATA_PROVIDER_FILE),
                new File(TEST_CONFIGURATION_PROVIDER_FILE),
                TEST_PROBLEM_TYPE_ID,
                IAgvSchedulerSolveCompletionEvent.class.getName(),
                DefaultAgvSolveContext.class.getName());
            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            solveContext.setProperty("SOLVE_STRATEGY", TEST_STRATEGY_FILE);
            solveContext.setProperty("DATA_PROVIDER", TEST_DATA_PROVIDER_FILE);
            solveContext.setProperty("CONFIG_PROVIDER", TEST_CONFIGURATION_PROVIDER_FILE);
            solveContext.setProperty("PROBLEM_TO_SOLVE", TEST_PROBLEM_TYPE_ID);
            // Beyond the script paths, the context names the solver class and carries the base
            // test case's user context.
            solveContext.setProperty("SOLVER", SchedulerSolver.class.getName());
            solveContext.setProperty("USER_CONTEXT", getUserContext());
            SimAGVMoveUniverseProcessAgent simAGVMoveUniverseProcessAgent = new SimAGVMoveUniverseProcessAgent("AGVMoveUniverseProcessAgent", "AGVMoveUniverseProcessAgent");
            try {
                simAGVMoveUniverseProcessAgent.populateAgentsAndDataFromExcelSheet(simController, solveContext, new Date());
            }
            catch (Exception e) {
                LOGGER.debug(e.getMessage(), e);
                // Population failures are logged at debug level; the Java assert aborts the test
                // only when assertions are enabled, otherwise the run continues with whatever the
                // world model holds.
                assert false;
            }
            // Event times set the order: start at 0, one AGV_FIND_NEXT_DISPATCH per AGV at 1, one
            // QC_SCHEDULE_FIRST_EVENT per POW at 2, and AGV_RUN_SCHEDULER at 5 after all of them.
            simController.scheduleEvent(new SimulationEvent(0L, SimEventType.SIM_START.name()));
            SimulationEvent callSchedulerEvent = new SimulationEvent(5, "AGV_RUN_SCHEDULER", new HashMap<String, Object>());

            // Looks up the world model by agent id; a missing entry makes the cast map null, and
            // values() then throws NullPointerException, which propagates out of the test after
            // the finally block.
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

            simController.setSimulationName("TEST_AGV_SCHEDULER_MULTIPLE_SNAPSHOTS");
            assertEquals("TEST_AGV_SCHEDULER_MULTIPLE_SNAPSHOTS", simController.getSimulationName());
            simController.setSimulationLogger(LOGGER);
            simController.start();
            getSimulationCalendar(simController);
            // Runs at most 2000 steps with a 10 ms sleep each, and the loop exits as soon as the
            // controller reports that it has stopped.
            for (int i = 0; i < 2000; ++i) {
                if (!simController.isStopped()) {
                    Thread.sleep(SIMULATION_TICK_INTERVAL);
                    simController.step();
                }
                else {
                    break;
                }
            }
            if (simController.isRunning()) {
                simController.stop();
            }
        }
        finally {
            // Logged in finally, so the report appears even when registration, population,
            // scheduling or stepping throws.
            LOGGER.info(simController.reportAll());
        }

        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: testSchedulerCall: end");
    }

    /**
     * Reads the private _eventCalendar field of SimulationControllerImpl through reflection; the
     * argument must be a SimulationControllerImpl, or Field.get throws IllegalArgumentException.
     */
    private SimulationCalendar getSimulationCalendar(ISimulationController inController)
        throws NoSuchFieldException, IllegalAccessException {
        final Field calendarField = SimulationControllerImpl.class.getDeclaredField("_eventCalendar");
        if (!calendarField.isAccessible()) {
            calendarField.setAccessible(true);
        }

        return (SimulationCalendar) calendarField.get(inController);
    }

    private static final Logger LOGGER = Logger.getLogger(SimMultipleSnapShotSchedulerDeprecatedTestSuite.class);

}
