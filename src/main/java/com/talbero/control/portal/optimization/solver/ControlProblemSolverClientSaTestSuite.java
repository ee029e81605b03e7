/*
 * Loads an ASC problem type from Groovy strategy and data-provider stubs, naming the default ASC
 * completion-event and solve-context classes, then builds a solver client from the stored
 * definition and starts it. The test then waits for the solve to finish and fails if the returned
 * status event reports a failure.
 */
package com.talbero.control.portal.optimization.solver;

import com.talbero.control.portal.solver.context.DefaultAscSolveContext;
import com.talbero.control.portal.solver.events.DefaultAscSolveCompletionEvent;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.IProblemSolverEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ControlProblemSolverClientSaTestSuite extends OptimizationBaseTestCase {
  private static final String TEST_PROBLEM_TYPE_ID = "ASC_SCHEDULER_TEST";

  private static final String TEST_STRATEGY_FILE = "testdata/groovy/asc/AscSolveStrategyStub.groovy";
  private static final String TEST_DATAPROVIDER_FILE = "testdata/groovy/asc/AscSchedulerDataProviderForTestStub.groovy";

  public ControlProblemSolverClientSaTestSuite(String inS) {
    super(inS);
  }

  public void testCreateProblemSolverClientByProblemTypeASC() throws Exception
  {
    getExtensionManager().loadProblemDefinition(
            new File(TEST_STRATEGY_FILE),
            new File(TEST_DATAPROVIDER_FILE),
            TEST_PROBLEM_TYPE_ID,
            getTestASCProblemTypeSolutionClassPath(),
            getTestProblemTypeContextClassPath());

    // Builds the client from the problem type just stored, with a fresh DefaultAscSolveContext,
    // and starts solving at once.
    IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(
            getUserContext(),
            TEST_PROBLEM_TYPE_ID,
            new DefaultAscSolveContext()).buildClientAndStart();

    // Just wait while the optimization solves to test if it's worked
    ISolveStatusEvent event = (ISolveStatusEvent)client.get(10L, TimeUnit.SECONDS);
    if (event.isFailure()) {
      fail("Event reported a failure: " + event.getMessages().getMessages());
    }
  }

  private String getTestASCProblemTypeSolutionClassPath() {
    return DefaultAscSolveCompletionEvent.class.getName();
  }

  private String getTestProblemTypeContextClassPath() {
    return DefaultAscSolveContext.class.getName();
  }


  private static class NonTriggeredEvent implements IProblemSolverEvent{

  }
}
