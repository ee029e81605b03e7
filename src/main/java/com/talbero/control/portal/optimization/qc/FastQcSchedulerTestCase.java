/*
 * Base JUnit 3 test class that runs the QC scheduler on a hand-built model with fixed solver
 * settings, and supplies assertion helpers for the resulting schedule. The native solver libraries
 * are loaded once when the class initialises, before any test runs. A test builds an IQcModel, may
 * shuffle its moves, and passes it to runSchedulerForModel. That method puts the model and the
 * provider from getConfigProvider into a solve context and calls the light solver.
 * getConfigProvider takes its travel times from getMoveTimeCalculator, so a subclass that
 * overrides the calculator changes the times every solve in that test sees.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.talbero.control.business.qc.QcSchedulerTestUtils;
import com.talbero.control.portal.optimization.qc.calculator.BasicQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.calculator.IQcMoveTimeCalculator;
import com.talbero.control.portal.optimization.qc.config.IQcSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.qc.config.QcSchedulerTestConfigurationProvider;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMoveInterval;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Used for all scheduler test cases; uses the ILOG CPLEX library and relies on a fixed travel-time calculator set.
 *
 */
public class FastQcSchedulerTestCase extends TestCase {

  /**
   * Laden trolley time given to BasicQcMoveTimeCalculator; the unladen time is derived from it, so
   * 80 gives 50.
   */
  protected static final int LADEN_TIME = 80;
  protected static final int UNLADEN_TIME = LADEN_TIME - 30;
  
  static {
    // Runs once when the class is loaded, so the libraries are in place before any subclass test's
    // setUp.
    CplexTestUtil.loadNeededLibraries();
  }

  private static final Logger LOGGER = Logger.getLogger(FastQcSchedulerTestCase.class);

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // Raises this class's logger to DEBUG so the shuffle message in shuffleMoves is emitted.
    LOGGER.setLevel(Level.DEBUG);
    QcSchedulerTestUtils.setLogsMoreVerbose();
  }

  /**
   * @return the test name for this test case; used for creating a test-specific output directory
   */
  protected String getTestName() {
    //includes the simple class name and the test name
    return this.getClass().getSimpleName() + '.' + getName();
  }

  /**
   * @return a config provider to use for this test; test cases are encouraged to override this method
   */
  protected QcSchedulerTestConfigurationProvider getConfigProvider() {
    // Wraps the shared default provider, and the setters below act on this wrapper. For a class
    // MyQcTest running testSwap, output goes to build/testresults/MyQcTest.testSwap.
    QcSchedulerTestConfigurationProvider configProvider = new QcSchedulerTestConfigurationProvider(
        QcSchedulerTestUtils.getDefaultConfigProvider());
    //the name of the test will be based on the name of the class and test
    String outputPath = "build/testresults/" + getTestName();
    //put stuff in the build directory
    configProvider.setOutputPath(outputPath, false);
    // One worker thread, so the search does not run in parallel, and a capped search time in the
    // unit the provider expects.
    configProvider.setSearchEngineNumWorkerThreads(1); //single threaded
    configProvider.setSearchEngineTimeLimit(15);//limit search time for these tests
    //some basic travel-times for trying things out; tests should specifically set this so that test parameters
    //are all in one place
    configProvider.replaceCalculator(IQcMoveTimeCalculator.NAME_KEY, IQcMoveTimeCalculator.class,
        getMoveTimeCalculator());
    return configProvider;
  }

  /**
   * @return a configured move time calculator; tests are encouraged to override this method
   */
  protected IQcMoveTimeCalculator getMoveTimeCalculator() {
    // Trolley moves take 80 laden and 50 unladen, and the platform transition time is set to zero.
    final BasicQcMoveTimeCalculator c = new BasicQcMoveTimeCalculator(LADEN_TIME, UNLADEN_TIME);
    c.setPlatformTransitionTime(0);
    return c;
  }

  protected QcSchedulerTestResults runSchedulerForModel(final IQcModel inModel) throws Exception {
    return runSchedulerForModel(inModel, getConfigProvider());
  }

  protected QcSchedulerTestResults runSchedulerForModel(final IQcModel inModel,
                                                        final IQcSchedulerConfigurationProvider inConfigProvider)
                                                                                              throws Exception {
    // Builds a new solve context for each call. The model reaches the solver as the TEST_MODEL
    // property, and the given provider overrides the context's own configuration.
    final QcSchedulerSolveContext solveContext = new QcSchedulerSolveContext(0L);
    solveContext.setConfigProviderOverride(inConfigProvider);
    solveContext.setProperty("TEST_MODEL", inModel);
    return new QcSchedulerLightSolver(solveContext).call();
  }

  protected IQcModel shuffleMoves(IQcModel inModel) {
    LOGGER.debug("shuffling moves to make sure that the solution is not order dependent");
    // Shuffles a copy first, because clearing the model's move collection before that would lose
    // the moves. The model is changed in place and returned, so its move collection must accept
    // clear and addAll.
    final List<IQcMove> moves = Lists.newArrayList(inModel.getMoves());
    Collections.shuffle(moves);
    inModel.getMoves().clear();
    inModel.getMoves().addAll(moves);
    return inModel;
  }

  /**
   * Assertion wrapper for testing a single trolley interval; assumes that the move index is the zero-based and not
   * the index in the input model
   */
  protected void assertInterval(final IQcModel inModel, final int inMoveIndex, final QcMoveState inTrolley,
                                final int inStartTime, final int inEndTime) {
    // Only trolley states are checked here; any other state fails before any lookup.
    assertTrue("invalid move state", inTrolley.isTrolley());
    // Iterables.get follows the model's iteration order and throws IndexOutOfBoundsException for
    // an index that is too large, so the null check below only catches a null element.
    final IQcMove move = Iterables.get(inModel.getMoves(), inMoveIndex);
    assertNotNull("cannot locate move at index=" + inMoveIndex, move);
    final IQcMoveInterval i = inModel.getSchedule().getScheduledInterval(inTrolley, move);
    assertNotNull("cannot locate trolley interval for " + inTrolley + ' ' + move, i);
    assertInterval(i, inStartTime, inEndTime);
  }

  /**
   * Assertion wrapper for testing a single interval
   */
  protected void assertInterval(final IQcMoveInterval inInterval, final int inStartTime, final int inEndTime) {
    assertNotNull("interval cannot be null", inInterval);
    assertEquals("unexpected start time for " + inInterval, inStartTime, inInterval.getStartTime());
    assertEquals("unexpected end time for " + inInterval, inEndTime, inInterval.getEndTime());
  }

  /**
   * Asserts that the intervals are ordered by their estimate move times
   */
  protected void assertIntervalsOrderedByEmt(final Iterable<IQcMoveInterval> inIntervals) {
    final Comparator<IQcMoveInterval> comparator = new Comparator<IQcMoveInterval>() {
      @Override
      public int compare(final IQcMoveInterval inOne, final IQcMoveInterval inTwo) {
        // Compares intervals by their move's emt. Ordering.isOrdered accepts equal neighbours, so
        // emts 5, 5, 7 pass while 7, 5 fails.
        return inOne.getMove().getEmt().compareTo(inTwo.getMove().getEmt());
      }
    };
    //don't care about equality; only non-greater
    assertTrue("intervals should be ordered by emt", Ordering.from(comparator).isOrdered(inIntervals));
  }
}
