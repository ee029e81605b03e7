/*
 * Integration test that registers a rule-based calculator problem definition from three Groovy
 * scripts and runs one solve against the AGV model spreadsheet. The completion event is taken from
 * the status event that client.get returns, not from a listener. A status listener fails the test
 * on any non-success status. Every calculator setting on the event, with no filtering by type,
 * must match the calculator list in count, and each calculator must report non-null data. The
 * definition is deleted in a finally block.
 */
package com.talbero.control.portal.optimization.agv.ridingghost1.sprint2;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.util.AgvExcelReadInputCalculatorsSolveCompletionEvent;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.api.ilog.IIlogInputCalculator;
import com.talbero.optimization.portal.api.ilog.ISnapshotCalculatorSetting;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class AgvCreateCalculatorsWithRulesSaTestSuite extends OptimizationBaseTestCase {

  public AgvCreateCalculatorsWithRulesSaTestSuite(String inS) {
    super(inS);
  }

  private static final String PROBLEM_TYPE_ID = "AGV_INPUT_CALCULATOR";
  private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint2/calculator/AgvCreateCalculatorsWithRulesSolveStrategy.groovy";
  private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint2/calculator/AgvCreateCalculatorsWithRulesDataProvider.groovy";
  private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/sprint2/calculator/AgvCreateCalculatorsWithRulesConfigProvider.groovy";

  /**
   * Test agv rule based input calculators are populated.
   */

  public void testAgvInputCalculatorsArePopulatedByRules() throws InterruptedException, BizViolation {
    try {
      getExtensionManager().loadProblemDefinition(new File(SOLVE_STRATEGY_FILE),
                                                  new File(DATA_PROVIDER_FILE),
                                                  new File(CONFIG_PROVIDER_FILE),
                                                  PROBLEM_TYPE_ID,
                                                  getTestAgvProblemTypeSolutionClassPath(),
                                                  getTestProblemTypeContextClassPath());
      ProblemSolverClient client = new ProblemSolverClient(getUserContext(), PROBLEM_TYPE_ID);

      // Stays null if get throws, which the assertNotNull below then reports.
      ISolveStatusEvent statusEvent = null;
      try {
        ProblemSolverStatusEventListener solverStatusEventListener = new ProblemSolverStatusEventListener(false) {
          @Override
          public void onEvent(ISolveStatusEvent inEvent) {
            if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(inEvent.getSolveStatusCode())) {
              Assert.fail("Solve Method failed: " + inEvent.getMessages());
            }
          }
        };

        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        String xlsFile;
        xlsFile = AgvTestUtils.getAgvModelSpreadsheetName();
        solveContext.setProperty("EXCEL_SOURCE_FILE", xlsFile);
        // Start the solve
        client.solve(solverStatusEventListener, solveContext);

        // Now get the response and check the results. Wait 20 mins.

        try {
          // Waits up to 1200 seconds. The returned status event is the only route to the
          // completion event in this test, and any exception, a timeout included, is turned into a
          // failure.
          statusEvent = client.get(1200, TimeUnit.SECONDS);
        } catch (Exception e) {
          fail("Exception during solve:" + e.getMessage());
        }
      } catch (BizViolation bv) {
        fail(bv.getMessage());
      }
      assertNotNull("Solve Status Event should not be null", statusEvent);
      // The cast throws ClassCastException if the completion event is of another class; the
      // registered solution class is this event type.
      AgvExcelReadInputCalculatorsSolveCompletionEvent solveCompletionEvent = (AgvExcelReadInputCalculatorsSolveCompletionEvent) statusEvent.getCompletionEvent();

      assertNotNull("Solve Completion Event should not be null", solveCompletionEvent);

      assertNotNull("Calculator Settings should not be null", solveCompletionEvent.getCalculatorSettings());
      assertNotNull("Calculator List should not be null", solveCompletionEvent.getCalculatorList());

      Set<ISnapshotCalculatorSetting> settings = solveCompletionEvent.getCalculatorSettings();
      List<IIlogInputCalculator> calculators = solveCompletionEvent.getCalculatorList();
      assertFalse("Calculator Settings should not be empty", settings.isEmpty());
      assertFalse("Calculator List should not be empty", calculators.isEmpty());

      // Unlike the sprint1 suite, all settings are counted here, so the event must carry exactly
      // as many settings as calculators.
      assertEquals("Calculator Settings and Calculator List sizes should be equal",
                   settings.size(),
                   calculators.size());

      for (IIlogInputCalculator calculator : calculators) {
        assertTrue("Calculator [" + calculator.getCalculatorName() + "] is NOT VALID!!!",
                   calculator.isDataNotNull());
      }
    } finally {
      // Clean up out definition
      assertTrue(true);
      // Runs in finally, so the shared problem id is unregistered even when an assertion or the
      // solve fails.
      getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
    }
  }

  /**
   * The final solution will double as a snapshot
   *
   * @return String path
   */
  private String getTestAgvProblemTypeSolutionClassPath() {
    // Class name passed as the solution class, which makes the completion event the test casts to.
    return AgvExcelReadInputCalculatorsSolveCompletionEvent.class.getName();
  }


  /**
   * Return the solve context class.
   *
   * @return String path
   */
  private String getTestProblemTypeContextClassPath() {
    return DefaultAgvSolveContext.class.getName();
  }
}
