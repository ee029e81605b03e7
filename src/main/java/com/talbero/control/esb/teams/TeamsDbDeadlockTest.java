package com.talbero.control.esb.teams;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.api.IEciConfiguration;
import com.talbero.control.eci.teams.JdbcEciAdapter;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.eci.util.EciPerformanceTestUtil;
import com.talbero.control.eci.util.EciTestConfiguration;
import com.talbero.control.esb.ControlEsbUtil;
import com.talbero.control.util.ConcurrencyTestHarness;
import com.talbero.control.util.TestResultsHelper;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.test.ManualHibernateTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Drives TOTAL_RECORDS_COUNT order insertions through the ESB client from the concurrency harness
 * threads, then checks the combined row count of asc_orders and agv_orders.
 */
public class TeamsDbDeadlockTest extends ManualHibernateTestCase {

  /**
   * Instantiates an instance of the test class.
   *
   * @param   inTestName    the name of the currently-executing test
   */
  public TeamsDbDeadlockTest(@NotNull String inTestName) {

    super(inTestName);
    _codeTimer.report(String.format("CREATED Test Suite(%s) Instance", inTestName));
  }

  /** {@inheritDoc} */
  @Override
  public void setUp() throws Exception {

    super.setUp();

    // Abort the test initialization if the TEAMS ECI adapter is not enabled
    IEciConfiguration eciConfiguration = EciConfigurationHelper.getEciConfiguration();
    // Returning here leaves _isInitialized false, so testOne returns at once and passes without
    // asserting anything.
    if (!eciConfiguration.getEnabledEciAdapterIds().contains(TEAMS_ADPATER_ID)) {

      LOGGER.warn(String.format("%s adapter not enabled; no test(s) can be performed", TEAMS_ADPATER_ID));
      return;
    }

    EciTestConfiguration eciTestConfiguration = new EciTestConfiguration(eciConfiguration, com.talbero.control.configuration.EciAdapterHelper.getEciAdapterFactory());
    eciTestConfiguration.resetEciAdapters(TEAMS_ADPATER_ID);

    // Wait for the CONTROL ESB context to start:
    ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

    // Silence some of the noisier loggers:
    Level myConfiguredLevel = LOGGER.getLevel();
    // LOGGER's own category lies under com.talbero.control.esb.
    String[] loggerPackagesToQuiesce = new String[] {"com.talbero.control.esb", "com.talbero.control.eci", "com.talbero.framework.esb"};
    for (String loggerPackage : loggerPackagesToQuiesce) {
      Logger.getLogger(loggerPackage).setLevel(Level.WARN);
    }
    // getLevel returns only an explicitly set level; if it was null, LOGGER now inherits WARN from
    // the quieted package.
    LOGGER.setLevel(myConfiguredLevel);

    // Record metadata about the upcoming test:
    _testTimestamp = new Date();

    // Set last, so any exception thrown earlier in setUp leaves the test marked as not
    // initialized.
    _isInitialized = true;
    _codeTimer.report(String.format("BEGIN Test(%s)", getName()));
  }

  /** {@inheritDoc} */
  @Override
  public void tearDown() throws BizViolation {

    _codeTimer.report(String.format("END Test(%s)", getName()));

    try {

      super.tearDown();

    } catch (Exception exception) {

      // tearDown declares only BizViolation, so any other failure from the superclass is wrapped.
      throw wrappedException(exception);
    }
  }

  public void testOne() throws IOException, BizViolation {

    // Skipped tests return normally, so they show as passed.
    if (!isInitialized()) {

      return;
    }

    // Use the concurrency test harness slave threads to perform the record insertion via ESB Client:
    Monitor monitor = new Monitor(getTestMessageDirectiveIterator());
    // The harness and every runner share this one Monitor; it guards both the record iterator and
    // the timing list.
    ConcurrencyTestHarness concurrencyTestHarness = new ConcurrencyTestHarness(monitor, getRecordInsertionRunnerFactory(monitor));
    try {

      concurrencyTestHarness.runThreads();

    } catch (InterruptedException | TimeoutException failureException) {

      LOGGER.error("failureException", failureException);
      // Interrupted or timed-out runs fail the test before the row count is checked.
      throw wrappedException(failureException);
    }

    // Query the DB for record count:
    JdbcEciAdapter jdbcEciAdapter = EciConfigurationHelper.getEciConfiguration().getEciAdapter(JdbcEciAdapter.class, TEAMS_ADPATER_ID);
    DatabaseHelper databaseHelper = jdbcEciAdapter.getJdbcEciConnection().getDatabaseHelper();
    // Counts every row in both tables, so the assertion below holds only if neither table holds
    // rows from outside this run.
    Long totalRecordCountLong = (Long)databaseHelper.queryForObject("select (select count(*) from asc_orders) + (select count(*) from agv_orders)", Long.class);
    // Java assertions run only when enabled with -ea.
    assert(totalRecordCountLong != null);
    long totalRecordCount = totalRecordCountLong.longValue();

    // Time metrics:
    long totalJobTimeMillis = System.currentTimeMillis() - _testTimestamp.getTime();
    // Both figures are rounded to the nearest unit, e.g. 1000 records in 12,600 ms logs 13 seconds
    // and (1,000,000 + 500) / 12,600 = 79 records/sec.
    LogUtils.forceLogAtInfo(LOGGER, String.format("total of %d records written in %d seconds (%d records / sec)",
                                                  totalRecordCount, (totalJobTimeMillis + 500) / 1000, (1000 * totalRecordCount + 500) / totalJobTimeMillis));
    LogUtils.forceLogAtInfo(LOGGER, "insertion times: " + monitor._insertionTimesList);

    // Verify test results:
    assertEquals("incorrect number of records were written", TOTAL_RECORDS_COUNT, totalRecordCount);

    // Runs only after the count assertion passes, so a failed run writes no graph.
    generateInsertionTimesGraph(monitor._insertionTimesList);
  }

  /**
   * A thread's view of a record slated for insertion into an ECI TEAMS table.
   *
   */
  private interface ITestMessageDirective {

    /**
     * Identifies the URI to which an ECI Message is delivered for an insertion into
     * a specific destination.
     *
     * @return  an ECI Message endpoint
     */
    @NotNull
    String getDeliveryEndpoint();

    /**
     * Provides access to the ECI Message for this specific test order.
     *
     * @return  an ECI Message accessor
     */
    @NotNull
    EciMessageAccessor getEciMessageAccessor();
  }

  /**
   * Performs a synchronous insertion of a single ECI Message into the designated ECI Endpoint
   * URI.
   *
   * @param inTestMessageDirective  supplies information about where and what to insert
   */
  private void performRecordInsertion(@NotNull ITestMessageDirective inTestMessageDirective) {

    IESBClient esbClient = (IESBClient)Roastery.getBean("esbClient");
    esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                                          inTestMessageDirective.getDeliveryEndpoint(),
                                          inTestMessageDirective.getEciMessageAccessor().getEciMessage());
  }

  /**
   * Generates an ESB Client thread runner that simply pulls test records from an iterator and
   * attempts to insert them into the target ECI TEAMS table.  If no records remain, the thread
   * finishes.
   * <p>
   * To facilitate achieving multi-thread Monitor access, record insertions are synchronized on
   * the Monitor.
   *
   *
   * @param   inOutMonitor    the multi-thread Monitor
   * @return  the thread runner Factory
   */
  @NotNull
  private ConcurrencyTestHarness.IThreadRunnerFactory getRecordInsertionRunnerFactory(@NotNull Monitor inOutMonitor) {

    // Captured once, so all thread timings share the test start as their zero point.
    final long referenceTime = _testTimestamp.getTime();

    /**
     * A thread runner that attempts to concurrently insert records into the target
     * ECI table.  To facilitate achieving multi-thread Monitor access, record
     * insertions are synchronized on the Monitor.
     *
     * @param inOutMonitor  the multi-thread Monitor
     */
    final Runnable insertionRunner = new Runnable() {

      @Override
      public void run() {

        String threadName = Thread.currentThread().getName();
        // Times are logged as milliseconds since the test start, zero-padded to six digits.
        long startTime = System.currentTimeMillis() - referenceTime;
        LOGGER.debug(String.format("%06d.%s running...", startTime, threadName));

        for (;;) {

          ITestMessageDirective testMessageDirective;
          long startInsertionTime;
          // isDone and next() run under the same lock, so two threads cannot both see a last
          // remaining record and both call next().
          synchronized (inOutMonitor) {

            try {

              // Each pass blocks until the Monitor is notified; the lock is released while
              // waiting, so other threads can record their completion times.
              inOutMonitor.wait();

            } catch (InterruptedException interruptedException) {

              LOGGER.error("interrupted", interruptedException);
              // The interrupt flag is restored, so every later wait() in this thread throws at
              // once and the thread keeps taking records without waiting.
              Thread.currentThread().interrupt();
            }

            if (inOutMonitor.isDone()) {

              break;
            }

            // The list iterator is not thread-safe and is only touched while holding the Monitor.
            testMessageDirective = inOutMonitor._testMessageDirectiveIterator.next();
            startInsertionTime = System.currentTimeMillis() - referenceTime;
            if (LOGGER.isDebugEnabled()) {

              LOGGER.debug(String.format("%06d.%s start insertion" , startInsertionTime, threadName));
            }
          }

          // Perform the record insertion outside the Monitor to facilitate concurrency
          performRecordInsertion(testMessageDirective);

          long endInsertionTime = System.currentTimeMillis() - referenceTime;
          synchronized (inOutMonitor) {

            // Entries are added in completion order, which need not match the order in which
            // records were taken.
            inOutMonitor._insertionTimesList.add(endInsertionTime);
            if (LOGGER.isDebugEnabled()) {

              LOGGER.debug(String.format("%06d.%s end insertion (%d)" , endInsertionTime, threadName, (endInsertionTime - startInsertionTime)));
            }
          }
        }

        long endTime = System.currentTimeMillis() - referenceTime;
        LOGGER.debug(String.format("%06d.%s done", endTime, threadName));
      }
    };

    // Construct an instance of the runner Factory that yields the local thread runner (defined above)
    return new ConcurrencyTestHarness.IThreadRunnerFactory() {

      @Override
      @NotNull
      public Runnable getThreadRunner(@NotNull ConcurrencyTestHarness.IMonitor inOutMonitorUnused) {

        // Every thread gets this same Runnable instance; it keeps no per-thread fields, only
        // locals.
        return insertionRunner;
      }
    };
  }

  /**
   * Returns an iterator over a collection of TEAMS test data records.  Each such data
   * record is destined for an insertion into either the ASC Orders or AGV Orders table.
   *
   * NOTE: To promote a balance of target ECI table insertion targets, ASC Orders and AGV Orders records
   * will be randomly interspersed.
   *
   * @return  a iterator over a collection of TEAMS test data records
   */
  @NotNull
  private Iterator<ITestMessageDirective> getTestMessageDirectiveIterator() {

    // A test record destined for an insertion into the ASC Orders table:
    ITestMessageDirective testAscMessageDirective = new ITestMessageDirective() {

      @Override
      @NotNull
      public String getDeliveryEndpoint() {

        return "jdbc://insertAscOrderStmtKey";
      }

      @Override
      @NotNull
      public EciMessageAccessor getEciMessageAccessor() {

        // A new mutator is built on each call, so the two shared directive instances never share
        // message state across threads.
        EciMessageMutator eciMessageMutator = new EciMessageMutator(ASC_ORDERS_ECI_TABLE);
        eciMessageMutator.setEciMessageField("ASCORD_CHEID", "CHE123");
        eciMessageMutator.setEciMessageField("ASCORD_STATUS", "ENTERED");
        eciMessageMutator.setEciMessageField("ASCORD_CONTAINERID", "XX1234567");
        eciMessageMutator.setEciMessageField("ASCORD_ORDERVERSION", 1);
        eciMessageMutator.setEciMessageField("ASCORD_PLANNEDDESTINATION", "there");
        eciMessageMutator.setEciMessageField("ASCORD_COMMANDVERSION", 0);

        return eciMessageMutator;
      }
    };

    // A test record destined for an insertion into the AGV Orders table:
    ITestMessageDirective testAgvMessageDirective = new ITestMessageDirective() {

      @Override
      @NotNull
      public String getDeliveryEndpoint() {

        return "jdbc://insertAgvOrderStmtKey";
      }

      @Override
      @NotNull
      public EciMessageAccessor getEciMessageAccessor() {

        EciMessageMutator eciMessageMutator = new EciMessageMutator(AGV_ORDERS_ECI_TABLE);
        eciMessageMutator.setEciMessageField("AGVORD_CHEID", "CHE124");
        eciMessageMutator.setEciMessageField("AGVORD_STATUS", "ENTERED");
        eciMessageMutator.setEciMessageField("AGVORD_CONTAINERID1", "XX1234567");
        eciMessageMutator.setEciMessageField("AGVORD_ORDERVERSION", 1);
        eciMessageMutator.setEciMessageField("AGVORD_COMMANDVERSION", 0);
        eciMessageMutator.setEciMessageField("AGVORD_PLANNEDDESTINATION", "there");
        eciMessageMutator.setEciMessageField("AGVORD_AGVORDERTYPE", "DELIVER");

        return eciMessageMutator;
      }
    };

    // Randomly populate the collection with both ASC Orders & AGV Orders records:
    List<ITestMessageDirective> testMessageDirectiveList = new ArrayList<>();
    // Each draw is random, so the split between the tables varies per run (about 500 each); only
    // the total is asserted.
    for (int i = 0;  i < TOTAL_RECORDS_COUNT; i++) {

      if (Math.random() >= 0.5) {

        testMessageDirectiveList.add(testAscMessageDirective);

      } else {

        testMessageDirectiveList.add(testAgvMessageDirective);
      }
    }

    // Single-use iterator; the Monitor consumes it once, and nothing resets it.
    return testMessageDirectiveList.iterator();
  }

  /**
   * Multi-thread Monitor facilitates co-ordination across fully-concurrent slave threads
   * attempting to simultaneously insert a test record into ECI via the ESB Client.
   *
   */
  private static class Monitor implements ConcurrencyTestHarness.IMonitor  {

    /**
     * Constructs an instance of the multi-thread Monitor.
     *
     * @param inTestMessageDirectiveIterator  an iterator over the collection of test records to be inserted
     */
    Monitor(@NotNull Iterator<ITestMessageDirective> inTestMessageDirectiveIterator) {

      _testMessageDirectiveIterator = inTestMessageDirectiveIterator;
    }

    /**
     * Returns whether or not {@link #_testMessageDirectiveIterator} has any more records;
     *
     * @return  {@code true} if there are no more records in the collection
     */
    @Override
    public boolean isDone() {

      // Callers must hold the Monitor's lock when pairing this with next().
      return !_testMessageDirectiveIterator.hasNext();
    }

    /** Iterator over a collection of TEAMS test data records */
    final Iterator<ITestMessageDirective> _testMessageDirectiveIterator;

    /** The completion time of each record insertion, in milliseconds relative to the start of the test */
    final List<Long> _insertionTimesList = new ArrayList<>(TOTAL_RECORDS_COUNT);
  }

  /**
   * Returns {@code true} if setUp() completed with no errors, {@code false} otherwise.
   *
   * @return  {@code true} if setUp() completed with no errors, {@code false} otherwise.
   */
  private boolean isInitialized() {

    if (!_isInitialized) {

      LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: test(%s) not initialized; will not run", getName()));
      return false;
    }

    return true;
  }

  /**
   * Returns a BizViolation that wraps the input exception.
   *
   * @param inException   an unexpected exception that was encountered
   * @return an exception with a textual expression of the input exception
   */
  private BizViolation wrappedException(@NotNull Exception inException) {

    // Keeps the original exception as the cause and repeats its message in the text.
    return BizViolation.create(ControlPropertyKeys.INFO, inException, null, null,
                               String.format("unhandled exception encountered: '%s'", inException.getMessage()));
  }

  /**
   * Graphs the completion time (relative to the start of the test) of each slave thread's
   * insertion of a test record according to the insertion # and writes the result to a disk
   * file that's published as a test artifact.
   *
   * @param inInsertionTimesList  the completion time of each record insertion, in milliseconds (indexed from 0)
   * @throws IOException if the graph cannot be written
   */
  private void generateInsertionTimesGraph(@NotNull List<Long> inInsertionTimesList) throws IOException {

    String testName = getName();
    TestResultsHelper testResultsHelper = new TestResultsHelper(getClass(), testName, _testTimestamp);

    // Bail if, for some reason, there is no subfolder into which the graph can be written:
    File testArtifactFolder = testResultsHelper.getTestCaseResultsFolder();
    // A missing artifact folder only skips the graph; the test still passes.
    if (testArtifactFolder == null) {

      LOGGER.warn("no insertion time graph generated; could not determine test artifact folder");
      return;
    }

    // Determine the graph title and output file name:
    String testSuiteShortName = getClass().getSimpleName();
    String publishedTitle = testResultsHelper.getPublishedTitle(testSuiteShortName, testName, "TEAMS Record Insertion Performance");
    String outputFilename = testResultsHelper.getPublishedArtifactFilename(testSuiteShortName + "-InsertionTimes", "png");

    // Generate and write the completion times graph
    File insertionTimesGraphFile = new File(testArtifactFolder, outputFilename);
    // Points are plotted in list order, i.e. insertion completion order.
    EciPerformanceTestUtil.writeObservationRateGraph(inInsertionTimesList, insertionTimesGraphFile, publishedTitle, "insertion #", "time (msec)");
    LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: insertion times graph written to: %s", insertionTimesGraphFile.toString()));
  }

  /** Logger for this class */
  @NotNull
  private static final Logger LOGGER = Logger.getLogger(TeamsDbDeadlockTest.class);

  /** Reports test lifecycle events along with their timing */
  @NotNull
  private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

  /** Number of ASC Orders and AGV Orders records inserted by the test */
  private static final int TOTAL_RECORDS_COUNT = 1000;

  /** The datatype used to define the destination table */
  private static final String ASC_ORDERS_ECI_TABLE = "asc_orders";

  /** The datatype used to define the destination table */
  private static final String AGV_ORDERS_ECI_TABLE = "agv_orders";

  /** Defines the ECI adapter that's being tested in this test */
  private static final String TEAMS_ADPATER_ID = "teams1";

  /** The start time of the test */
  private Date _testTimestamp;

  /** Whether or not the test case's setUp(...) method completed succesfully */
  private boolean _isInitialized;
}
