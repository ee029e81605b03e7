/*
 * Loads a problem definition built from three Groovy scripts and registers it under a fixed
 * problem type id. It then starts a solver that reads its input from a spreadsheet and blocks
 * until the solve finishes. The test checks that the solve succeeded, that every control action
 * returned is assigned, and that at least one of them is a cancel. The problem definition is
 * deleted in a finally block, so it is removed even when the solve throws or an assertion fails.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * This test case is for testing that the AGV scheduler can produce cancels from
 * reassign problem
 *
 */
public class AgvSchedulerCancelSaTestSuite extends OptimizationBaseTestCase {


    /**
     * Key under which the problem definition is registered, looked up by the solver builder and
     * deleted afterwards; all three must use the same value.
     */
    private static final String PROBLEM_TYPE_ID = "AGV_SCHEDULER_REASSIGN";
    private static final String EXCEL_FILE_PATH = "testdata/ilog/AGV_Scheduler/AGV_Data_Input - with Cancels.xlsm";
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/reassign/AgvReassignSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/reassign/AgvReassignDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/reassign/AgvReassignConfigProvider.groovy";

    /**
     * Class constructor
     * @param inS name of the test
     */
    public AgvSchedulerCancelSaTestSuite(String inS) {
        super(inS);
        // Runs once per test instance, before any test method, so the system workflows are present
        // when the solver starts.
        WorkflowTestUtils.loadSystemProvidedWorkflows();
    }


    /**
     * Test for the input file provided to test cancels
     * @throws Exception
     */
    public void testAgvCancels() throws Exception {

        try {
            // The last two arguments are the class names the solve's completion event and context
            // must implement; the cast of the completion event further down relies on the first of
            // them.
            getExtensionManager().loadProblemDefinition(
                    new File(SOLVE_STRATEGY_FILE),
                    new File(DATA_PROVIDER_FILE),
                    new File(CONFIG_PROVIDER_FILE),
                    PROBLEM_TYPE_ID,
                    getTestAgvProblemTypeSolutionClassPath(),
                    getTestProblemTypeContextClassPath());
            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            // Both properties are read by the loaded Groovy scripts, not by this class; the paths
            // are relative to the working directory.
            solveContext.setProperty("EXCEL_SOURCE_FILE", EXCEL_FILE_PATH);

            solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");

            // Builds the solver from the stored definition for this problem type id and starts it
            // asynchronously; client.get below blocks on the result.
            IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(getUserContext(), PROBLEM_TYPE_ID, solveContext).buildClientAndStart();

            ISolveStatusEvent e = client.get(20L * 60, TimeUnit.SECONDS); //wait up to 20 minutes to finish solving and check solve status event
            
            assertTrue("solve status should indicate success", e.isSuccess());
            IAgvSchedulerSolveCompletionEvent solveCompletionEvent = (IAgvSchedulerSolveCompletionEvent) e.getCompletionEvent();
            assertNotNull("Solve Completion Event should not be null", solveCompletionEvent);

            // Checked first, so an empty result fails here instead of passing the per-action loop
            // with nothing to check.
            assertFalse(solveCompletionEvent.getControlActions().isEmpty());

            int cancelCounter = 0;
            for (IAhtControlAction action : solveCompletionEvent.getControlActions()) {
                // Every action must be assigned, not only the cancels.
                assertTrue(action.isAssigned());
                if (action.getControlCommandType().equals(ControlCommandType.CANCEL)) {
                    cancelCounter++;
                }
            }
            assertTrue("No cancels produced by the AGV Scheduler", cancelCounter > 0);

        } finally {
            // Runs even when loading the definition itself failed, so a failure there may be
            // hidden by one from the delete.
            getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
        }
    }

    /**
     * Despite the method name, this returns a fully qualified class name, not a file path.
     */
    private String getTestAgvProblemTypeSolutionClassPath() {
        return IAgvSchedulerSolveCompletionEvent.class.getName();
    }

    private String getTestProblemTypeContextClassPath() {
        return IAhtSchedulerSolveContext.class.getName();
    }
}
