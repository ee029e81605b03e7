/*
 * JUnit test that builds an AGV simulation from spreadsheet data and runs it with
 * SchedulerLightSolver. The solve context names the Groovy data, strategy and config providers.
 * After population, it seeds the calendar in time order: SIM_START at 0, one
 * AGV_FIND_NEXT_DISPATCH per AGV at 1, one QC_SCHEDULE_FIRST_EVENT per POW at 2, and
 * AGV_RUN_SCHEDULER at 5. It then steps the controller until it stops or 2000 steps pass, and logs
 * the full report.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SimAgvMultipleSnapshotLightDeprecatedTestSuite extends TestCase {

    /**
     * time to sleep between ticks in milliseconds
     */
    private static final long SIMULATION_TICK_INTERVAL = 10;

    private static final String TEST_PROBLEM_TYPE_ID = "SIM_AGV_MULTIPLE_SNAPSHOT_SOLVER";
    private static final String TEST_CONFIGURATION_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";
    private static final String TEST_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
    private static final String TEST_DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsSimulationDataProvider.groovy";

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Loads the libraries CplexTestUtil provides before any solve is attempted.
        CplexTestUtil.loadNeededLibraries();
        LOGGER.setLevel(Level.DEBUG);
    }

    public void testSchedulerCall() throws Exception {
        try {
            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            solveContext.setProperty("DATA_PROVIDER", TEST_DATA_PROVIDER_FILE);
            solveContext.setProperty("SOLVE_STRATEGY", TEST_STRATEGY_FILE);
            solveContext.setProperty("CONFIG_PROVIDER", TEST_CONFIGURATION_PROVIDER_FILE);
            solveContext.setProperty("PROBLEM_TO_SOLVE", TEST_PROBLEM_TYPE_ID);
            // The solver is picked by class name through the context property.
            solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());
            SimAGVMoveUniverseProcessAgent simAGVMoveUniverseProcessAgent = new SimAGVMoveUniverseProcessAgent("AGVMoveUniverseProcessAgent", "AGVMoveUniverseProcessAgent");

            SimulationControllerImpl simController = new SimulationControllerImpl();

            try {
                // Fills the controller's world model, including the AGV and POW maps read below,
                // from the spreadsheet data.
                simAGVMoveUniverseProcessAgent.populateAgentsAndDataFromExcelSheet(simController, solveContext, new Date());
            } catch (Exception e) {
                LOGGER.debug(e.getMessage(), e);
                assert false;
            }

            SimulationEvent callSchedulerEvent = new SimulationEvent(5, "AGV_RUN_SCHEDULER", new HashMap());
            // Each AGV gets a dispatch event that carries its gkey under "AgvGkey", the key the
            // worker agent reads.
            Map<Serializable, Object> workers = (Map<Serializable, Object>) simController.getWorldModel().get("AGVsModelAgent");
            for (Object worker : workers.values()) {
                Map<String, Object> attributes = new HashMap<String, Object>();
                attributes.put("AgvGkey", ((SimAGVWorker) worker).getGkey());
                SimulationEvent startEvent = new SimulationEvent(1, "AGV_FIND_NEXT_DISPATCH", attributes);
                simController.scheduleEvent(startEvent);
            }

            Map<Serializable, Object> pows = (Map<Serializable, Object>) simController.getWorldModel().get("POWsModelAgent");
            for (Object pow : pows.values()) {
                Map<String, Object> attributes = new HashMap<String, Object>();
                // POW events carry "POWGkey", which pushNextEvent uses to look up the POW.
                attributes.put("POWGkey", ((SimPOW) pow).getPOWGkey());
                SimulationEvent startEvent = new SimulationEvent(2, "QC_SCHEDULE_FIRST_EVENT", attributes);
                simController.scheduleEvent(startEvent);
            }


            SimulationEvent startEvent = new SimulationEvent(0, SimEventType.SIM_START.name());
            simController.scheduleEvent(startEvent);
            // The scheduler event at time 5 runs after every per-AGV and per-POW start event.
            simController.scheduleEvent(callSchedulerEvent);
            simController.setSimulationName("TEST_AGV_SCHEDULER_MULTIPLE_SNAPSHOTS");
            assertEquals("TEST_AGV_SCHEDULER_MULTIPLE_SNAPSHOTS", simController.getSimulationName());
            simController.setSimulationLogger(LOGGER);
            simController.start();
            // The returned calendar is not kept, but the reflective read throws if the private
            // field is absent.
            getSimulationCalendar(simController);

            // Ends early once the controller stops; otherwise it runs exactly 2000 steps.
            for (int i = 0; i < 2000; i++) {
                if (simController.isStopped()) {
                    break;
                }
                Thread.sleep(SIMULATION_TICK_INTERVAL);
                simController.step();
            }

            // Stopped here so that the report covers a halted run.
            if (simController.isRunning()) {
                simController.stop();
            }
            String report = simController.reportAll();
            LogUtils.forceLogAtInfo(LOGGER, report);


        }catch (Exception e) {
            // Any exception, including a reflection failure, fails the test with its message.
            fail("The AGV simulation test failed :" + e);
        }

        LogUtils.forceLogAtInfo(LOGGER, "SimMultipleSnapShotSchedulerSaTestSuite: testSchedulerCall: end");

    }

    private SimulationCalendar getSimulationCalendar(SimulationControllerImpl inController) throws NoSuchFieldException, IllegalAccessException {
        // Reads the controller's private "_eventCalendar" field by name, so renaming that field
        // breaks this lookup.
        Field calendarField = SimulationControllerImpl.class.getDeclaredField("_eventCalendar");
        calendarField.setAccessible(true);
        return (SimulationCalendar) calendarField.get(inController);
    }

    private static final Logger LOGGER = Logger.getLogger(SimAgvMultipleSnapshotLightDeprecatedTestSuite.class);

}
