/*
 * JUnit 3 tests that check the simulation runs end to end with the light solver. Each test takes
 * the simulation controller bean from the portal application context and passes it, with the class
 * name of SchedulerLightSolver, to a SimulationTestUtils helper. It logs the returned report at
 * debug level and passes only if the report text contains the monitor agent line. The tests share
 * no state and can run in any order.
 */
package com.talbero.control.simulation.asc.id;

import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

/**
 *  Simple test suite to verify simulation using the light SA solver is working.
 */
public class AscSchedulerSimulationIdLightSaTestSuite extends TestCase {

    public AscSchedulerSimulationIdLightSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUp() throws Exception {
        // Only delegates to TestCase, so each test builds all it needs itself.
        super.setUp();
    }

    /**
     * Tests imminent dispatch with two ASCs.
     *
     * @throws Exception
     */
    public void testImminentDispatchTwoAsc() throws Exception {
        ISimulationController simController = (ISimulationController)PortalApplicationContext.getBean("simulationController");
        // No model file is given here, so this run depends on whatever the two-argument testTwoAsc
        // overload sets up.
        String report = SimulationTestUtils.testTwoAsc(simController, SchedulerLightSolver.class.getName());
        LOGGER.debug(report);
        // The check is a plain substring match, so a report that names the monitor agent passes
        // even if other parts of the run went wrong.
        assertTrue(report.contains("Agent: MonitorAgent"));
    }

    public void testModel02XYTwoAsc() throws Exception {
        ISimulationController simController = (ISimulationController)PortalApplicationContext.getBean("simulationController");
        String report = SimulationTestUtils.testTwoAsc(simController, SchedulerLightSolver.class.getName(), "testdata/ascdata/id/simulation/02XY simulation model.xlsx");
        LOGGER.debug(report);
        assertTrue(report.contains("Agent: MonitorAgent"));
    }

    public void testMultiBlocksTwoAsc() throws Exception {
        ISimulationController simController = (ISimulationController)PortalApplicationContext.getBean("simulationController");
        // Both spreadsheets are handed to testMultipleBlocks as one list, in this order, 01XY
        // before 02XY.
        List<String> files = new ArrayList<String>();
        files.add("testdata/ascdata/id/simulation/01XY simulation model.xlsx");
        files.add("testdata/ascdata/id/simulation/02XY simulation model.xlsx");
        String report = SimulationTestUtils.testMultipleBlocks(simController, SchedulerLightSolver.class.getName(), files);
        LOGGER.debug(report);
        assertTrue(report.contains("Agent: MonitorAgent"));
    }

    /**
     * Static, so it is set up when the class loads, before any test reads it, even though it is
     * declared last.
     */
    private static final Logger LOGGER = Logger.getLogger(AscSchedulerSimulationIdLightSaTestSuite.class);
}
