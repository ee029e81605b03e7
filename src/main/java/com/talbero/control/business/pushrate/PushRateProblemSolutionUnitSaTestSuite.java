/*
 * Checks that a system-seeded problem solution exists for the push rate time generator problem
 * type at the global scope level. It also checks that each of the solution's four extensions is
 * present and marked system seeded. setUp loads the system-provided problem solutions before each
 * test, because the finder lookup depends on them. The lookup and the assertions run inside a yard
 * session through invokeRunnable, which supplies the thread user context that is passed to the
 * finder.
 */
package com.talbero.control.business.pushrate;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.extension.business.Extension;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.optimization.business.api.IProblemSolutionFinder;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.util.OptimizationTestUtils;

public class PushRateProblemSolutionUnitSaTestSuite extends BaseArgoTestCase {

  public PushRateProblemSolutionUnitSaTestSuite(final String inS) {
    super(inS);
  }

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Runs after the base setUp so the seeded solutions exist before the test looks up the push
    // rate time generator solution.
    OptimizationTestUtils.loadSystemProvidedProblemSolutions();
  }

  public void testPushRateTimeProblemSolutionExists() {
    sessionForYard1111().invokeRunnable(() -> {
      // The finder is handed this thread user context, so the test first confirms the session
      // actually set one.
      assertNotNull(ContextHelper.getThreadUserContext());
      MessageCollector mc = MessageCollectorFactory.createMessageCollector();
      IProblemSolutionFinder finder = (IProblemSolutionFinder) Roastery.getBean("problemSolutionFinder");
      // The lookup is keyed by the problem type's id and the global scope level, so a solution
      // seeded only at a narrower scope would not satisfy this test.
      ProblemSolution ps = finder.findSystemSeededProblemSolution(
          ContextHelper.getThreadUserContext(),
          mc,
          ControlProblemTypeEnum.PUSH_RATE_TIME_GENERATOR.getId(),
          ScopeCoordinates.GLOBAL_LEVEL.intValue());
      assertNotNull("Expecting a system seeded problem solution for push rate time generator", ps);

      // Configuration, data provider, solve strategy and status handler are each checked in turn,
      // and the first failing one stops the test.
      assertExtensionIsSystemSeeded(ps.getSolutionConfiguration());
      assertExtensionIsSystemSeeded(ps.getSolutionDataProvider());
      assertExtensionIsSystemSeeded(ps.getSolutionSolveStrategy());
      assertExtensionIsSystemSeeded(ps.getSolutionStatusHandler());
    });
  }

  /**
   * The null check comes first so that a missing extension fails with its own message rather than
   * with a NullPointerException from isSystemSeeded.
   */
  private static void assertExtensionIsSystemSeeded(Extension inExtension) {
    assertNotNull("Expecting extension to be available", inExtension);
    assertTrue("Expecting extension to be system seeded ", inExtension.isSystemSeeded());
  }
}
