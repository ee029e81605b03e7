package com.talbero.control.business.dispatch;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Performance tests related to the balanced metric.
 */
public class AscBalancedPerfSaTestSuite extends BaseAscDataTestCase {

  public AscBalancedPerfSaTestSuite(String inS) {
    super(inS);
  }

  /**
   * Set up the system under test.
   */
  @Override
  protected void setUp() throws Exception {
    super.setUp();

    LOGGER.setLevel(Level.DEBUG);

    // Event distribution is off during the scheduler runs. It is switched back on in tearDown,
    // before the base teardown runs.
    EventBusTestUtils.setEventDistribution(false);
  }

  /**
   * Tear down the system under test.
   */
  @Override
  protected void tearDown() throws Exception {
    EventBusTestUtils.setEventDistribution(true);
    super.tearDown();
  }

  /**
   * The time taken to schedule a block should be roughly the same regardless of the
   * existence of a cantilever TZ. I.e. the ASC scheduler performance should not be degraded by the existence of additional TZs.
   * The purpose of this test is to prove that the performance is consistent.
   */
  public void testBalancedPerformanceWithAndWithoutCantileverTz() throws Exception {
    String filePathNoCantileverTz = "testdata/ascdata/id/singleTestCases/AscBalancedPerfSaTestSuite.blockWithoutCantileverTz.xlsx";
    IAscModel modelNoCantileverTz = AscTestUtils.readImminentDispatchModel(filePathNoCantileverTz);

    String filePathWithCantileverTz = "testdata/ascdata/id/singleTestCases/AscBalancedPerfSaTestSuite.blockWithCantileverTz.xlsx";
    IAscModel modelWithCantileverTz = AscTestUtils.readImminentDispatchModel(filePathWithCantileverTz);

    Serializable blockNoCantileverTz = writeModelToDatabase(modelNoCantileverTz);
    Serializable blockWithCantileverTz = writeModelToDatabase(modelWithCantileverTz);

    // Do a "burn-in" run on both of the ASC blocks created above.
    AscSchedulerTestResults resultsNoCantileverTz = runAscidScheduler(blockNoCantileverTz);
    resultsNoCantileverTz = runAscidScheduler(blockWithCantileverTz);

    // Run each scheduler again, this time measuring the elapsed time.
    Long timeNoCantEnd, timeNoCantStart = System.currentTimeMillis();
    resultsNoCantileverTz = runAscidScheduler(blockNoCantileverTz);
    timeNoCantEnd = System.currentTimeMillis();
    resultsNoCantileverTz.assertSuccess();

    Long timeCantEnd, timeCantStart = System.currentTimeMillis();
    AscSchedulerTestResults resultsWithCantileverTz = runAscidScheduler(blockWithCantileverTz);
    timeCantEnd = System.currentTimeMillis();
    resultsWithCantileverTz.assertSuccess();

    Long noCantileverDuration = timeNoCantEnd - timeNoCantStart;
    String message = "timer: run ASC Scheduler WITHOUT cantilever TZ [elapsed time: " + noCantileverDuration + "ms]";
    LOGGER.debug(message);

    Long cantileverDuration = timeCantEnd - timeCantStart;
    message = "timer: run ASC Scheduler WITH cantilever TZ [elapsed time: " + cantileverDuration + "ms]";
    LOGGER.debug(message);

    // The test passes only within ±10% of the run without a cantilever TZ. For example, 1000 ms
    // without it allows 900 to 1100 ms with it.
    assertTrue("The time taken to schedule a block with a cantilever TZ should be roughly the same as the time taken to schedule a block without a cantilever TZ.",
        (cantileverDuration >= (0.90 * noCantileverDuration)) &&
            (cantileverDuration <= (1.10 * noCantileverDuration)));
  }

  private static final Logger LOGGER = Logger.getLogger(AscBalancedPerfSaTestSuite.class);
}
