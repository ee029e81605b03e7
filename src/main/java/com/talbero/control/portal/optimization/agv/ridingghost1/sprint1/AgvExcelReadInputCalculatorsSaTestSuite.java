/*
 * Integration test that registers a problem definition from three Groovy scripts and runs one
 * solve against the AGV model spreadsheet. It then checks the calculators on the completion event.
 * A completion listener captures the event into a one-element array, and a status listener fails
 * the test on any non-success status. After client.get returns, the captured event is checked: its
 * INPUT-type calculator settings must match the calculator list in count, and every calculator
 * must report non-null data. The definition is deleted in a finally block whatever the outcome.
 */
package com.talbero.control.portal.optimization.agv.ridingghost1.sprint1;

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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

public class AgvExcelReadInputCalculatorsSaTestSuite extends OptimizationBaseTestCase {

  public AgvExcelReadInputCalculatorsSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * The same id is used by both sprint2 suites, so each test registers the definition under it and
   * deletes it again in its finally block.
   */
  private static final String PROBLEM_TYPE_ID = "AGV_INPUT_CALCULATOR";
  private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint1/calculator/AgvExcelReadInputCalculatorSolveStrategy.groovy";
  private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint1/calculator/AgvExcelReadInputCalculatorDataProvider.groovy";
  private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/AgvExcelSnapshotConfigProvider.groovy";

  /**
   * Test agv input calculator's are populated.
   *
   * @throws InterruptedException exception
   * @throws BizViolation exception
   */

  public void testAgvInputCalculatorsArePopulated() throws InterruptedException, BizViolation {
    try {
      // Registers the strategy, data and config scripts under PROBLEM_TYPE_ID, together with the
      // class names of the completion event and solve context. The solve below is resolved through
      // this id, so registration has to come first.
      getExtensionManager().loadProblemDefinition(new File(SOLVE_STRATEGY_FILE),
                                                  new File(DATA_PROVIDER_FILE),
                                                  new File(CONFIG_PROVIDER_FILE),
                                                  PROBLEM_TYPE_ID,
                                                  getTestAgvProblemTypeSolutionClassPath(),
                                                  getTestProblemTypeContextClassPath());
      // A one-element array lets the anonymous listener store the event, since it can only capture
      // effectively final locals. It stays null if the completion listener never fires.
      final AgvExcelReadInputCalculatorsSolveCompletionEvent[] solveCompletionEventArray = new AgvExcelReadInputCalculatorsSolveCompletionEvent[1];

      ProblemSolverClient client = new ProblemSolverClient(getUserContext(), PROBLEM_TYPE_ID);
      try {
        ProblemSolverEventListener<ISolveCompletionEvent> solveCompletionEventListener = new ProblemSolverEventListener<ISolveCompletionEvent>(false) {
          @Override
          public void onEvent(ISolveCompletionEvent inEvent) {
            // The cast throws ClassCastException if the completion event is of another class; the
            // class registered above as the solution is this event type.
            AgvExcelReadInputCalculatorsSolveCompletionEvent solveCompletionEvent = (AgvExcelReadInputCalculatorsSolveCompletionEvent) inEvent;
            solveCompletionEventArray[0] = solveCompletionEvent;
          }
        };
        client.addEventListener(solveCompletionEventListener);

        ProblemSolverStatusEventListener solverStatusEventListener = new ProblemSolverStatusEventListener(false) {
          @Override
          public void onEvent(ISolveStatusEvent inEvent) {
            // Any status other than SUCCESS fails the test and includes the solver's messages.
            if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(inEvent.getSolveStatusCode())) {
              Assert.fail("Solve Method failed: " + inEvent.getMessages());
            }
          }
        };
        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        String xlsFile;
        xlsFile = AgvTestUtils.getAgvModelSpreadsheetName();
        // Passes the spreadsheet name to the solve under the EXCEL_SOURCE_FILE key.
        solveContext.setProperty("EXCEL_SOURCE_FILE", xlsFile);
        // Start the solve
        client.solve(solverStatusEventListener, solveContext);

        // Now get the response and check the results. Wait 2 mins.
        try {
          // Blocks for up to 120 seconds. Its return value is ignored because the listener already
          // captured the event, and any exception, a timeout included, becomes a test failure.
          client.get(120, TimeUnit.SECONDS);
        } catch (Exception e) {
          fail("Exception during solve:" + e.getMessage());
        }
      } catch (BizViolation bv) {
        fail(bv.getMessage());
      }
      // Read only after get has returned, so a null here means the completion listener never
      // stored an event.
      AgvExcelReadInputCalculatorsSolveCompletionEvent solveCompletionEvent = solveCompletionEventArray[0];

      assertNotNull("Solve Completion Event should not be null", solveCompletionEvent);

      assertNotNull("Calculator Settings should not be null", solveCompletionEvent.getCalculatorSettings());
      assertNotNull("Calculator List should not be null", solveCompletionEvent.getCalculatorList());

      Set<ISnapshotCalculatorSetting> allSettings = solveCompletionEvent.getCalculatorSettings();
      // Only INPUT-type settings are kept for the size check. For example, an event with 5
      // settings of which 3 are INPUT must have exactly 3 calculators.
      Set<ISnapshotCalculatorSetting> inputSettings = new LinkedHashSet<ISnapshotCalculatorSetting>();
      for(ISnapshotCalculatorSetting setting : allSettings){
          if(ISnapshotCalculatorSetting.SnapshotCalculatorType.INPUT.equals(setting.getCalculatorType())){
            inputSettings.add(setting);
          }
      }
      List<IIlogInputCalculator> calculators = solveCompletionEvent.getCalculatorList();
      assertFalse("Calculator Settings should not be empty", inputSettings.isEmpty());
      assertFalse("Calculator List should not be empty", calculators.isEmpty());

      // Compares counts only; it does not pair each setting with a calculator.
      assertEquals("Calculator Settings and Calculator List sizes should be equal",
                   inputSettings.size(),
                   calculators.size());

      for (IIlogInputCalculator calculator : calculators) {
        assertTrue("Calculator [" + calculator.getCalculatorName() + "] is NOT VALID!!!",
                   calculator.isDataNotNull());
      }
    } finally {
      // Clean up out definition
      assertTrue(true);
      // Runs in finally, so the definition is removed even when an assertion or the solve fails.
      getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
    }
  }

  /**
   * The final solution will double as a snapshot
   *
   * @return
   */
  private String getTestAgvProblemTypeSolutionClassPath() {
    // Class name passed to loadProblemDefinition as the solution class, which makes the completion
    // event the test casts to.
    return AgvExcelReadInputCalculatorsSolveCompletionEvent.class.getName();
  }


  /**
   * Return the solve context class.
   *
   * @return
   */
  private String getTestProblemTypeContextClassPath() {
    return DefaultAgvSolveContext.class.getName();
  }
}
