/*
 * Runs one full remote solve of the ascid scheduler against the database and checks that it
 * succeeds within a time limit. The test registers a problem definition from three Groovy scripts
 * and writes a model read from a spreadsheet. It then solves that model's block through
 * ProblemSolverClient and waits for the result. The solution and its problem type are deleted
 * afterwards, and the Hibernate session is always closed.
 */
package com.talbero.external.optimization;

import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.asc.AbstractAscSolveStrategy;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.model.ProblemType;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.io.File;
import java.io.Serializable;

import junit.framework.Assert;

import org.jetbrains.annotations.Nullable;

/**
 * An integration test for the ascid scheduler with a remote ILOG node
 *
 * @see com.talbero.control.util.AutomationTestUtils
 */
public class AscidSchedulerRemoteIlogSolveStrategySaTestSuite extends BaseAscDataTestCase {
    // Config provider extension used by the test
    private static final String CONFIG_PROVIDER_FILE = "/extension/system/asc/id/AscidSchedulerConfigProvider.groovy";
    // Data provider extension used by the test
    private static final String DATA_PROVIDER_FILE = "/extension/system/asc/id/AscidSchedulerDataProvider.groovy";
  // ProblemType name
  private static final String PROBLEM_TYPE = "ASC_IDR_SCHEDULER_REMOTE";

  /**
   * Strategy script; it is passed to the problem-definition loader and is also loaded as a class
   * instance by the helper at the end.
   */
  private static final String ASCID_SCHED_REMOTE_ILOG_SOLVE_STRATEGY = "/extension/system/asc/id/AscidSchedulerRemoteIlogSolveStrategy.groovy";


  public AscidSchedulerRemoteIlogSolveStrategySaTestSuite(String inS) {
    super(inS);
  }

    public void testExecute() throws Exception {
        try {
            // Opens the Hibernate session that the loader and model writing run in; the finally
            // block closes it however the test ends.
            startHibernateWithUser(getUserContext());

            // Registers a problem solution built from the strategy, data provider and config
            // provider scripts under PROBLEM_TYPE, naming the completion event and solve context
            // classes the solver uses.
            ProblemSolution solution = AutomationTestUtils.loadProblemDefinitionInActiveSession(
                    new File(ASCID_SCHED_REMOTE_ILOG_SOLVE_STRATEGY),
                    new File(DATA_PROVIDER_FILE),
                    new File(CONFIG_PROVIDER_FILE),
                    PROBLEM_TYPE,
                    AscSolveCompletionEvent.class.getName(),
                    AscSchedulerSolveContext.class.getName()
            );


            ProblemType problemType = solution.getSolutionProblemType();
            IAscModel model = AscTestUtils.readImminentDispatchModel("testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test1.xlsx");
            // Only the returned block gkey from the stored model is handed on to the solve
            // context.
            Serializable blockGkey = writeModelToDatabase(model);

            // The cleanup below runs only if the solve returns normally; a failed status or an
            // overrun skips it, leaving just endHibernate.
            runRemoteAscidScheduler(blockGkey);

            final HibernateApi hibernateApi = HibernateApi.getInstance();
            final PersistenceTemplate template = new PersistenceTemplate(getUserContext());
            // Solution and problem type are deleted in two separate transactions, the solution
            // first.
            template.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    hibernateApi.delete(solution, true);
                }
            });
            template.invoke(new CarinaPersistenceCallback() {
                @Override
                protected void doInTransaction() {
                    hibernateApi.delete(problemType, true);
                }
            });
        } finally {
            endHibernate();
        }
    }

    private void runRemoteAscidScheduler(Serializable inBlockGkey) throws Exception {

        AscSchedulerSolveContext solveContext = createSolveContext(inBlockGkey, getAscidConfigProvider());
        // Any status other than SUCCESS fails the test and reports the solver's messages.
        ProblemSolverStatusEventListener solverStatusEventListener = new ProblemSolverStatusEventListener(false) {
            @Override
            public void onEvent(ISolveStatusEvent inEvent) {
                if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(inEvent.getSolveStatusCode())) {
                    Assert.fail("Solve Method failed: " + inEvent.getMessages());
                }
            }
        };
        ProblemSolverClient client = new ProblemSolverClient(getUserContext(), PROBLEM_TYPE);
        client.solve(solverStatusEventListener, solveContext);
        // The clock starts after solve is called, so only the wait in get counts toward the limit.
        long mark = System.currentTimeMillis();
        try {
            // Blocks until the solve ends. On interrupt the solve is cancelled and the thread's
            // interrupt flag is set again before rethrowing, so callers still see the
            // interruption.
            client.get();
        } catch (InterruptedException e) {
            client.cancel(true);
            Thread.currentThread().interrupt();
            throw e;
        }

        // Integer division truncates: 420999 ms gives 420 s and passes, while 421000 ms gives 421
        // s and throws.
        long elapsedSeconds = (System.currentTimeMillis() - mark) / 1000;
    int allowedSeconds = 420;
    // keep threshold in seconds
    if (elapsedSeconds > allowedSeconds) {
      throw new IllegalStateException("ASC Scheduler should have finished in under " + allowedSeconds + " seconds, elapsed time = " + elapsedSeconds + "s");
    }
  }

  /**
   * Creates an instance of the remote ilog ascid scheduler strategy
   *
   * @return an instance of the ascid scheduler remote ilog strategy class
   */
  @Nullable
  private AbstractAscSolveStrategy getAscidSchedulerRemoteIlogSolveStrategy() {
    try {
      // Instantiates the class defined by the strategy script and casts it; any error becomes a
      // test failure.
      return (AbstractAscSolveStrategy) ArgoTestUtil.createGroovyClassInstance(ASCID_SCHED_REMOTE_ILOG_SOLVE_STRATEGY);
    } catch (Exception e) {
      fail(e.getLocalizedMessage());
      // Reached only if fail returns normally.
      return null;
    }
  }
}
