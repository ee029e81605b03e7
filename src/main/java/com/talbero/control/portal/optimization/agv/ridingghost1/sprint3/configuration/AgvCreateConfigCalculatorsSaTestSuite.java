/*
 * Registers an AGV problem type from three Groovy scripts, solves it through a ProblemSolverClient
 * against the AGV model spreadsheet, and checks both the completion event and the
 * AhtProblemSnapshot emitted during the solve. A snapshot listener keeps the last
 * AhtProblemSnapshot event in a one-slot array, a status listener fails on any non-success status,
 * and the blocking get returns the final status event from which the completion event is read. The
 * problem definition must be loaded before the client solves, and it is deleted afterwards in a
 * finally block. The real check sits in a method whose name lacks the test prefix, so JUnit 3
 * style discovery, which picks up methods starting with test, does not run it.
 */
package com.talbero.control.portal.optimization.agv.ridingghost1.sprint3.configuration;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculator;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.IProblemSolverEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

/**
 * Loads the AGV configuration calculator problem type, solves it and checks the
 * configuration calculators of the resulting AhtProblemSnapshot.
 *  <p>
 *  The problem type definition scripts are located in
 *  <p>testdata/groovy/agv/sprint3/configuration</p>
 */

public class AgvCreateConfigCalculatorsSaTestSuite extends OptimizationBaseTestCase {
    /**
     * Key under which the scripts are loaded and later deleted, so the load, the client and the
     * finally block must all use this same value.
     */
    private static final String PROBLEM_TYPE_ID = "AGV_CONFIGURATION_CALCULATOR";

    /**
     * These paths are relative, so they resolve against the working directory the tests run from.
     */
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint3/configuration/AgvCreateConfigCalculatorSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/configuration/AgvCreateConfigCalculatorDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/sprint3/configuration/AgvCreateConfigCalculatorConfigProvider.groovy";

    public AgvCreateConfigCalculatorsSaTestSuite(String inS) {
        super(inS);
    }

    /*
    *  Keeps at least one test method in this suite
    */
    public void testDummy() {
        assertTrue(true);
    }

    /**
     * Follows the same flow as the other AGV suites, but also asserts on the calculators carried
     * by the snapshot; a solve failure or a failed assertion still reaches the finally block that
     * removes the problem type.
     */
    public void doNotTestAgvConfigurationCalculators() throws InterruptedException, BizViolation {
            // A one-element array lets the anonymous listener store the snapshot in a final local
            // that this method reads after the solve.
            final AhtProblemSnapshot[] snapshot = new AhtProblemSnapshot[]{null};

            try {
                getExtensionManager().loadProblemDefinition(
                        new File(SOLVE_STRATEGY_FILE),
                        new File(DATA_PROVIDER_FILE),
                        new File(CONFIG_PROVIDER_FILE),
                        PROBLEM_TYPE_ID,
                        getTestAgvProblemTypeSolutionClassPath(),
                        getTestProblemTypeContextClassPath());

                // Instantiate a client to submit a problem to the solver. We describe the problem type with
                // an additional Listener that will process the result of the solve operation. This listener
                // will capture the hooks fired during the Solve operation
                ProblemSolverClient client = new ProblemSolverClient(getUserContext(), PROBLEM_TYPE_ID);

                // Declared outside the inner try because the completion event is read from it
                // again after the BizViolation handler.
                ISolveStatusEvent event = null;
                try {
                    //Add event listener
                    ProblemSolverEventListener<IProblemSolverEvent> ilogCompletionEventListener =
                            new ProblemSolverEventListener<IProblemSolverEvent>(false) {
                                @Override
                                public void onEvent(IProblemSolverEvent event) {
                                    // Other solver events are ignored, and if several snapshots
                                    // arrive, the last one wins.
                                    if (event instanceof AhtProblemSnapshot) {
                                        snapshot[0] = (AhtProblemSnapshot) event;
                                    }
                                }
                            };
                    client.addEventListener(ilogCompletionEventListener);

                    ProblemSolverStatusEventListener solverStatusEventListener =
                            new ProblemSolverStatusEventListener(false) {
                                @Override
                                public void onEvent(ISolveStatusEvent event) {
                                    if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(
                                            event.getSolveStatusCode())) {
                                        Assert.fail("Solve Method failed: " + event.getMessages());
                                    }
                                }
                            };

                    DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
                    solveContext.setProperty(
                            "EXCEL_SOURCE_FILE",
                            AgvTestUtils.getAgvModelSpreadsheetName());

                    client.solve(solverStatusEventListener, solveContext);

                    try {
                        // Blocks for at most 1200 seconds, that is 20 minutes; a timeout or any
                        // other exception from the wait becomes a test failure through fail.
                        event = client.get(1200, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        fail("Exception during solve:" + e.getMessage());
                    }

                    // A failed status becomes a BizViolation carrying its messages, which the
                    // catch below reports through fail, so the assertions after it run only for a
                    // successful solve.
                    if (event.isFailure()) {
                        //Translate MessageCollector to exception and throw
                        throw CarinaUtils.convertToBizViolation(event.getMessages());
                    } else {
                        IAgvSchedulerSolveCompletionEvent solveCompletionEvent =
                                (IAgvSchedulerSolveCompletionEvent) event.getCompletionEvent();
                    }

                } catch (BizViolation bv) {
                    fail(bv.getMessage());
                }

                // The cast relies on IAgvSchedulerSolveCompletionEvent being registered as the
                // solution class when the problem definition was loaded.
                IAgvSchedulerSolveCompletionEvent solveCompletionEvent = (IAgvSchedulerSolveCompletionEvent) event.getCompletionEvent();
                assertNotNull("Solve Completion Event should not be null", solveCompletionEvent);
                // The check is size() > 0, so an empty action list fails with this message.
                assertTrue("Solve Completion Event should have dispatchable control actions", solveCompletionEvent.getControlActions().size() > 0);

                AhtProblemSnapshot snapshot1 = snapshot[0];
                assertNotNull("AhtProblemSnapshot should not be null", snapshot1);
                assertNotNull("AhtProblemSnapshot Configuration Calculators should not be null", snapshot1.getConfigurationCalculators());
                List<ISnapshotCalculator> configCalculators = snapshot1.getConfigurationCalculators();
                // This is an exact count, so adding or removing a configuration calculator in the
                // Groovy scripts means this number must change too.
                assertTrue(configCalculators.size() == 37);

            } finally {
                // Runs even when an assertion fails, so the problem type is not left registered
                // under this id.
                getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
            }
    }

    /**
     * Get the fully qualified class path for the solution to be passed to the solve function
     *
     * @return
     */
    private String getTestAgvProblemTypeSolutionClassPath() {
        return IAgvSchedulerSolveCompletionEvent.class.getName();
    }

    /**
     * Get the fully qualified class path for the solver context to be passed to the solve function
     *
     * @return
     */
    private String getTestProblemTypeContextClassPath() {
        return DefaultAgvSolveContext.class.getName();
    }
}
