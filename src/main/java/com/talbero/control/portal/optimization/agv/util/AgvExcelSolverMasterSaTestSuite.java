/*
 * Loads an AGV problem definition from three Groovy files, runs one solve through a
 * ProblemSolverClient against an Excel model and checks that a completion event came back. A
 * completion listener stores the event in a shared one-slot array, and a status listener fails the
 * test on any non-success status. The test waits up to 120 seconds for the job, then reads the
 * stored event's actual and expected values. The problem definition is deleted in a finally block
 * whether the solve succeeds or fails.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Logger;

public class AgvExcelSolverMasterSaTestSuite extends OptimizationBaseTestCase {
    public AgvExcelSolverMasterSaTestSuite(String inS) {
        super(inS);
    }

    private static final String PROBLEM_TYPE_ID = "AGV_INPUT_CALCULATOR";
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint1/solution/AgvTestSolutionSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/AgvExcelSnapshotDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/AgvExcelSnapshotConfigProvider.groovy";

    public void testExcelSolveStrategy() throws InterruptedException, BizViolation {
        try {
            // The event class name and the context class name are passed as the solution and
            // context class paths, so the completion events for this problem type can be cast to
            // the test event class.
            getExtensionManager().loadProblemDefinition(
                    new File(SOLVE_STRATEGY_FILE), new File(DATA_PROVIDER_FILE), new File(CONFIG_PROVIDER_FILE), PROBLEM_TYPE_ID,
                    getTestAgvProblemTypeSolutionClassPath(), getTestProblemTypeContextClassPath());

            // A one-element array lets the anonymous listener assign a result that the test reads
            // later; the slot stays null if no completion event arrives.
            final AgvExcelTestObjectiveSolveCompletionEvent[] solveCompletionEventArray = new AgvExcelTestObjectiveSolveCompletionEvent[]{null};
            ProblemSolverClient client = new ProblemSolverClient(getUserContext(), PROBLEM_TYPE_ID);
            try {

                client.addEventListener(new ProblemSolverEventListener<ISolveCompletionEvent>(false) {
                    @Override
                    public void onEvent(ISolveCompletionEvent inEvent) {
                        // The cast throws ClassCastException if any other ISolveCompletionEvent
                        // type is delivered.
                        AgvExcelTestObjectiveSolveCompletionEvent solveCompletionEvent = (AgvExcelTestObjectiveSolveCompletionEvent) inEvent;
                        solveCompletionEventArray[0] = solveCompletionEvent;
                    }
                });

                // Any status code other than SUCCESS fails the test at once and includes the
                // solver's messages.
                ProblemSolverStatusEventListener solverStatusEventListener = new ProblemSolverStatusEventListener(false) {
                    @Override
                    public void onEvent(ISolveStatusEvent inEvent) {
                        if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(inEvent.getSolveStatusCode())) {
                            Assert.fail("Solve Method failed: " + inEvent.getMessages());
                        }
                    }
                };
                DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
                // The context carries the spreadsheet name under EXCEL_SOURCE_FILE for the solve
                // strategy to read.
                solveContext.setProperty("EXCEL_SOURCE_FILE", AgvTestUtils.getAgvModelSpreadsheetName());
                client.solve(solverStatusEventListener, solveContext);

                try {
                    //wait till job is solved
                    client.get(120L, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // A timeout or any failure in the solve job ends the test here, before the
                    // completion event is checked.
                    fail("Exception during solve:" + e.getMessage());
                }

            } catch (BizViolation bv) {
                fail(bv.getMessage());
            }

            AgvExcelTestObjectiveSolveCompletionEvent solveCompletionEvent = solveCompletionEventArray[0];
            // Fails when the completion listener never ran.
            assertNotNull("Solve Completion Event should not be null", solveCompletionEvent);

            // Scaling by 10000 keeps four decimal places, and the long cast truncates toward zero,
            // so 2.5 becomes 25000 and -0.00009 becomes 0.
            long actualValue = (long) (solveCompletionEvent.getActualValue() * 10000);
            long expectedValue = (long) (solveCompletionEvent.getExpectedValue() * 10000);

            LogUtils.forceLogAtDebug(LOGGER, "Actual Value=[" + solveCompletionEvent.getActualValue() + "]");
            LogUtils.forceLogAtDebug(LOGGER, "Expected Value=[" + solveCompletionEvent.getExpectedValue() + "]");

        } finally {
            //cleanup
            getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
        }
    }

    private String getTestAgvProblemTypeSolutionClassPath() {
        // getName gives the fully qualified class name.
        return AgvExcelTestObjectiveSolveCompletionEvent.class.getName();
    }

    private String getTestProblemTypeContextClassPath() {
        return DefaultAgvSolveContext.class.getName();
    }

    private static final Logger LOGGER = Logger.getLogger(AgvExcelSolverMasterSaTestSuite.class);
}
