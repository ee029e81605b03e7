/*
 * Runs the same simulation checks with SchedulerSolver in place of the light solver, this time on
 * AscSchedulerSimulationBaseTestCase. The protected overrides hand the base class the paths to the
 * solve strategy, data provider and problem config Groovy extensions, plus the solution class, the
 * problem type string and the solve context class. Each test gives a solver class name and, where
 * needed, model spreadsheets to a SimulationTestUtils helper. It then checks the report for the
 * monitor agent line. setUp and tearDown only delegate, so any shared setup comes from the base
 * class.
 */
package com.talbero.control.simulation.asc.id;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.combined.SchedulerSolver;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *  Simple test suite to verify simulation for the ilog scheduler.
 */
public class AscSchedulerSimulationIdSaTestSuite extends AscSchedulerSimulationBaseTestCase {

    public AscSchedulerSimulationIdSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
    }



    /**
     * Tests simulation for SA.
     *
     * @throws Exception
     */
    public void testImminentDispatchTwoAsc() throws Exception {
        // Uses the inherited _simController. The other two tests each look up their own controller
        // bean from the context.
        String report = SimulationTestUtils.testTwoAsc(_simController, SchedulerSolver.class.getName());
        LOGGER.debug(report);
        assertTrue(report.contains("Agent: MonitorAgent"));
    }

    public void testBlock02XYTwoAsc() throws Exception {
        ISimulationController simController = (ISimulationController)PortalApplicationContext.getBean("simulationController");
        // Runs a single 02XY model spreadsheet against two ASCs. In the light solver suite the
        // matching test is named testModel02XYTwoAsc.
        String report = SimulationTestUtils.testTwoAsc(simController, SchedulerSolver.class.getName(), "testdata/ascdata/id/simulation/02XY simulation model.xlsx");
        LOGGER.debug(report);
        assertTrue(report.contains("Agent: MonitorAgent"));
    }

    public void testMultiBlocksTwoAsc() throws Exception {
        ISimulationController simController = (ISimulationController)PortalApplicationContext.getBean("simulationController");
        List<String> files = new ArrayList<String>();
        files.add("testdata/ascdata/id/simulation/01XY simulation model.xlsx");
        files.add("testdata/ascdata/id/simulation/02XY simulation model.xlsx");
        // Feeds both block models, 01XY then 02XY, into a single multi-block run.
        String report = SimulationTestUtils.testMultipleBlocks(simController, SchedulerSolver.class.getName(), files);
        LOGGER.debug(report);
        assertTrue(report.contains("Agent: MonitorAgent"));
    }

     @Override
    protected String getSolveStrategyExtPath() {
        // Relative path to the Groovy solve strategy. It is returned as-is, so it must resolve
        // from the working location used at test time.
        return "extension/system/asc/id/AscidSchedulerIlogSolveStrategy.groovy";
    }

    @Override
    protected String getDataProviderExtPath() {
        return "testdata/groovy/asc/id/AscidSnapshotDataProvider.groovy";
    }

    @Override
    protected String getProblemConfigExtPath() {
        return "testdata/groovy/asc/id/AscidSimulationConfigProvider.groovy";
    }

    @Override
    protected String getSolveCompletionClassPath() {
        // Takes its value from the shared constant in AscSnapshotTestUtils, so both places stay in
        // step.
        return AscSnapshotTestUtils.ASC_ID_PROBLEM_SOLUTION;
    }

    @NotNull
    @Override
    protected String getProblemTypeString() {
        // Marked @NotNull, so an override must never return null here.
        return "ASC_ID_PROBLEM";
    }

    @Override
    protected String getSolveContextClassPath() {
        // Given as a fully qualified class name string, not as a Class object.
        return AscSchedulerSolveContext.class.getName();
    }


    private static final Logger LOGGER = Logger.getLogger(AscSchedulerSimulationIdSaTestSuite.class);
}
