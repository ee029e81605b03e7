/*
 * Integration test that registers a problem definition from the agenda-group Groovy scripts and
 * runs one solve against the AGV model spreadsheet. A completion listener captures the event into
 * a one-element array, and a status listener fails the test on any non-success status. Once
 * client.get returns, the captured event is checked: every calculator setting, unfiltered by type,
 * must match the calculator list in count, and each calculator must report non-null data. The
 * problem definition is deleted in a finally block whatever the outcome.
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
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class AgvExcelReadInputCalculatorsWithAgendaGroupSaTestSuite extends OptimizationBaseTestCase {

  public AgvExcelReadInputCalculatorsWithAgendaGroupSaTestSuite(String inS) {
    super(inS);
  }

  private static final String PROBLEM_TYPE_ID = "AGV_INPUT_CALCULATOR";
  private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint2/thread/AgvExcelSnapshotAgendaGroupSolveStrategy.groovy";
  private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint2/thread/AgvExcelSnapshotAgendaGroupDataProvider.groovy";
  private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/sprint2/thread/AgvExcelSnapshotAgendaGroupConfigProvider.groovy";

  /**
   * Test agv input calculator's are populated.
   *
   */

  public void testAgvInputCalculatorsArePopulated() throws InterruptedException, BizViolation {
    try {
      getExtensionManager().loadProblemDefinition(new File(SOLVE_STRATEGY_FILE),
                                                  new File(DATA_PROVIDER_FILE),
                                                  new File(CONFIG_PROVIDER_FILE),
                                                  PROBLEM_TYPE_ID,
                                                  getTestAgvProblemTypeSolutionClassPath(),
                                                  getTestProblemTypeContextClassPath());
      // One-element holder, because the anonymous listener can only capture effectively final
      // locals. It stays null if no completion event arrives.
      final AgvExcelReadInputCalculatorsSolveCompletionEvent[] solveCompletionEventArray = new AgvExcelReadInputCalculatorsSolveCompletionEvent[1];

      ProblemSolverClient client = new ProblemSolverClient(getUserContext(), PROBLEM_TYPE_ID);
      try {
        ProblemSolverEventListener<ISolveCompletionEvent> solveCompletionEventListener = new ProblemSolverEventListener<ISolveCompletionEvent>(false) {
          @Override
          public void onEvent(ISolveCompletionEvent inEvent) {
            // Casts to the event class registered as the solution class; any other event type
            // raises ClassCastException.
            AgvExcelReadInputCalculatorsSolveCompletionEvent solveCompletionEvent = (AgvExcelReadInputCalculatorsSolveCompletionEvent) inEvent;
            solveCompletionEventArray[0] = solveCompletionEvent;
          }
        };
        client.addEventListener(solveCompletionEventListener);

        ProblemSolverStatusEventListener solverStatusEventListener = new ProblemSolverStatusEventListener(false) {
          @Override
          public void onEvent(ISolveStatusEvent inEvent) {
            // A non-SUCCESS status fails the test and includes the solver's messages.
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

        // Now get the response and check the results. Wait 2 mins.
        try {
          // Blocks for up to 120 seconds. The result is discarded because the listener captures
          // the event, and any exception, a timeout included, becomes a failure.
          client.get(120, TimeUnit.SECONDS);
        } catch (Exception e) {
          fail("Exception during solve:" + e.getMessage());
        }
      } catch (BizViolation bv) {
        fail(bv.getMessage());
      }
      // Read only after get has returned; null means the listener never stored an event.
      AgvExcelReadInputCalculatorsSolveCompletionEvent solveCompletionEvent = solveCompletionEventArray[0];

      assertNotNull("Solve Completion Event should not be null", solveCompletionEvent);

      assertNotNull("Calculator Settings should not be null", solveCompletionEvent.getCalculatorSettings());
      assertNotNull("Calculator List should not be null", solveCompletionEvent.getCalculatorList());

      Set<ISnapshotCalculatorSetting> settings = solveCompletionEvent.getCalculatorSettings();
      List<IIlogInputCalculator> calculators = solveCompletionEvent.getCalculatorList();
      assertFalse("Calculator Settings should not be empty", settings.isEmpty());
      assertFalse("Calculator List should not be empty", calculators.isEmpty());

      // All settings are counted here, with no INPUT filter. For example, 4 settings require
      // exactly 4 calculators.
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
      // Runs in finally, so the shared problem id is unregistered even after a failed assertion.
      getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
    }
  }

  /**
   * The final solution will double as a snapshot
   *
   * @return String path
   */
  private String getTestAgvProblemTypeSolutionClassPath() {
    // Class name passed as the solution class, which determines the completion event type the
    // listener casts to.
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
