/*
 * Checks that AGV calculator validation rejects the input: the problem type is loaded from three
 * Groovy scripts, solved against the AGV model spreadsheet, and the solve is required to fail. A
 * status listener fails the test if a success status arrives. The status event returned by the
 * blocking get must be a failure whose messages name the extension failure, the calculator
 * validation failure and three specific validation rules. The problem definition is registered
 * before the solve and deleted afterwards in a finally block.
 */
package com.talbero.control.portal.optimization.agv.ridingghost1.sprint3.validate;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.util.AgvExcelTestObjectiveSolveCompletionEvent;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class AgvValidateCalculatorsSaTestSuite extends OptimizationBaseTestCase {
    /**
     * The load, the client and the final deletion all use this key, so all three must agree on it.
     */
    private static final String PROBLEM_TYPE_ID = "AGV_VALIDATE_CALCULATOR";

    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint3/validate/AgvValidateSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/validate/AgvValidateDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/sprint3/validate/AgvValidateConfigProvider.groovy";

    public AgvValidateCalculatorsSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Load problem and solve; the solve is expected to fail with calculator validation errors,
     * which are checked in the returned messages.
     *
     * @throws InterruptedException
     * @throws BizViolation
     */
    public void testValidateAgvCalculators() throws InterruptedException, BizViolation {
        try {
            // A one-element array lets the anonymous completion listener write the event into a
            // final local.
            final AgvExcelTestObjectiveSolveCompletionEvent[] solveCompletionEventArray = new AgvExcelTestObjectiveSolveCompletionEvent[]{null};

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

            try {
                //Add event listener
                final ProblemSolverEventListener<ISolveCompletionEvent> extensionEventListener =
                        new ProblemSolverEventListener<ISolveCompletionEvent>(false) {
                            @Override
                            public void onEvent(ISolveCompletionEvent inEvent) {
                                // The cast relies on the solution class registered at load time;
                                // an event of any other type would throw ClassCastException inside
                                // the listener.
                                AgvExcelTestObjectiveSolveCompletionEvent solveCompletionEvent =
                                        (AgvExcelTestObjectiveSolveCompletionEvent) inEvent;
                                solveCompletionEventArray[0] = solveCompletionEvent;
                            }
                        };
                client.addEventListener(extensionEventListener);

                ProblemSolverStatusEventListener solverStatusEventListener =
                        new ProblemSolverStatusEventListener(false) {
                            @Override
                            public void onEvent(ISolveStatusEvent event) {
                                // This check is the reverse of the success-path suites: here a
                                // success status is what fails the test.
                                if (ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(
                                        event.getSolveStatusCode())) {
                                    Assert.fail("Solve Method should have failed: " + event.getMessages());
                                }
                            }
                        };

                DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
                solveContext.setProperty(
                        "EXCEL_SOURCE_FILE",
                        AgvTestUtils.getAgvModelSpreadsheetName());

                client.solve(solverStatusEventListener, solveContext);

                // JUnit fail and assertTrue throw an Error, not an Exception, so the catch below
                // does not swallow assertion failures raised inside this block.
                try {
                    // Waits at most 1200 seconds; any exception thrown by the wait is reported as
                    // a failure by the catch below.
                    ISolveStatusEvent event = client.get(1200, TimeUnit.SECONDS);

                    if ( ! event.isFailure()) {
                        fail("The test should have been failed already");
                    } else {
                        MessageCollector messageCollector = event.getMessages();
                        // Every check below is a plain substring match on the collector's text, so
                        // order does not matter, but each string must appear exactly as written,
                        // including case and underscores.
                        String exceptionMessage = messageCollector.toString();
                        assertTrue("Expected exception could not be found!",exceptionMessage.contains("ERROR_CODE_EXTENSION_EXECUTION_FAILED"));
                        assertTrue("Expected exception could not be found!",exceptionMessage.contains("ERROR__CALCULATOR_VALIDATION_FAILED"));
                        // Each of these three checks pairs a validation rule with the parameter
                        // name it failed for, so renaming either one in the scripts breaks the
                        // match.
                        assertTrue("Expected Calculator validation exception could not be found!",exceptionMessage.contains("VALIDATE_POSITIVE failed for lChes"));
                        assertTrue("Expected Calculator validation exception could not be found!",exceptionMessage.contains("VALIDATE_NON_NEGATIVE failed for uChes"));
                        assertTrue("Expected Calculator validation exception could not be found!",exceptionMessage.contains("VALIDATE_BINARY failed for feas_defer_ches"));
                    }

                } catch (Exception e) {
                    fail("Exception : " + e.getMessage()); /* There should not be an Exception*/
                }

            } catch (BizViolation bv) {
                fail(bv.getMessage());
            }

        } finally {
            // Runs whether the solve failed as expected or an assertion fired, so the validate
            // problem type is not left registered.
            getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
        }
    }

    /**
     * Get the fully qualified class path for the solution to be passed to the solve function
     *
     * @return
     */
    private String getTestAgvProblemTypeSolutionClassPath() {
        // The completion listener casts to this same class, so the two must change together.
        return AgvExcelTestObjectiveSolveCompletionEvent.class.getName();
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
