/*
 * Runs a two-ASC simulation through the ASC ID scheduler and checks that the report lists the
 * monitor agent. The overridden getters supply the base test case with its problem type, Groovy
 * extension paths, solution class and solve context class.
 */
package com.talbero.control.simulation.asc;

import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.asc.id.AscSchedulerSimulationBaseTestCase;
import com.talbero.control.simulation.combined.SchedulerSolver;
import com.talbero.optimization.portal.simulation.SimulationControllerImpl;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SimIntraBlockSimulationSaTestSuite  extends AscSchedulerSimulationBaseTestCase {
    private SimulationControllerImpl _simController;

    public SimIntraBlockSimulationSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // Each test gets a fresh controller, so no simulation state carries over between tests.
        _simController = new SimulationControllerImpl();
    }

    @Override
    public void tearDown() throws Exception {
        super.tearDown();
    }

    public void testTwoASCs() throws Exception {
        String report = SimulationTestUtils.testTwoAsc(_simController, SchedulerSolver.class.getName());
        LOGGER.debug(report);
        // Only checks that the report mentions the MonitorAgent; the schedule it produced is not
        // checked.
        assertTrue(report.contains("Agent: MonitorAgent"));
    }

    @Override
    protected String getSolveStrategyExtPath() {
        // Path to the Groovy solve strategy the base test case loads for this problem type.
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
        return AscSnapshotTestUtils.ASC_ID_PROBLEM_SOLUTION;
    }

    @Override
    @NotNull
    protected String getProblemTypeString() {
        return "ASC_ID_PROBLEM";
    }

    @Override
    protected String getSolveContextClassPath() {
        return AscSchedulerSolveContext.class.getName();
    }

    private static final Logger LOGGER = Logger.getLogger(SimIntraBlockSimulationSaTestSuite.class);
}
