/*
 * Runs a load test that sends TOTAL_RECORDS_COUNT randomly mixed ASC and AGV order insert messages
 * through the CONTROL ESB from several threads, then checks that both tables together hold exactly
 * that many rows. setUp must run first: it finds an enabled autodb or teams adapter, resets it,
 * waits for the CONTROL context, quiets ESB and ECI logging, and stamps the reference time that
 * every later timing is relative to. All worker threads share one Monitor. Under its lock each
 * worker waits, takes the next directive from the shared iterator and records completion times,
 * but it sends the insert outside the lock. testOne then logs throughput and draws a graph of the
 * completion times.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.collect.ImmutableList;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciConfiguration;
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
import com.talbero.framework.test.ManualHibernateTestCase;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AutoDbDeadlockTest extends ManualHibernateTestCase {

    // ----------------------------------------------------------------------
    // CONSTANTS
    // ----------------------------------------------------------------------
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(AutoDbDeadlockTest.class);

    /**
     * Both the number of directives generated and the row count expected afterwards, so the final
     * assertion holds only when ASC_ORDERS and agv_orders contain no other rows.
     */
    private static final int TOTAL_RECORDS_COUNT = 1000;

    // ----------------------------------------------------------------------
    // FIELDS
    // ----------------------------------------------------------------------
    @NotNull
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);

    /**
     * Set only at the end of a successful setUp; it is the zero point for thread log times, the
     * insertion times list and the total job duration.
     */
    private Date _testTimestamp;

    /**
     * Stays false when setUp returns early because neither candidate adapter type is enabled;
     * testOne checks it before touching any other field.
     */
    private boolean _isInitialized;

    /**
     * Resolved in setUp and used both to reset the adapter and to stamp ASC order messages.
     */
    private String _eciAdapterId;


    // ----------------------------------------------------------------------
    // CTOR
    // ----------------------------------------------------------------------
    public AutoDbDeadlockTest(@NotNull final String inTestName) {
        super(inTestName);

        // Logs through the code timer so instance creation shows up next to the BEGIN and END
        // reports of each test.
        _codeTimer.report(String.format("CREATED Test Suite(%s) Instance", inTestName));
    }

    // ----------------------------------------------------------------------
    // PUBLIC INSTANCE METHODS
    // ----------------------------------------------------------------------

    public void testOne() throws IOException, BizViolation {

        // Fails the test outright rather than skipping it when setUp found no usable adapter;
        // without this, _testTimestamp would be null below.
        assertTrue("this test expects an initialized AutoDb or TEAMS ECI adapter", isInitialized());

        // The Monitor owns the single iterator over all directives, so the total work is fixed
        // before any thread starts and threads only compete for the next item.
        final Monitor monitor = new Monitor(getTestMessageDirectiveIterator(_eciAdapterId));

        // This is how we create a list of threads, synchronize their execution, and wait for them to finish.
        final ConcurrencyTestHarness concurrencyTestHarness =
                new ConcurrencyTestHarness(monitor, getRecordInsertionRunnerFactory(monitor));

        // Interruption or timeout while running the threads is logged and rethrown as a
        // BizViolation, so the row count check is never reached in that case.
        try {
            concurrencyTestHarness.runThreads();
        } catch (InterruptedException | TimeoutException failureException) {
            LOGGER.error("failureException", failureException);
            throw wrappedException(failureException);
        }

        // A JDBC adapter is fetched again here so the test can query the database directly instead
        // of going through the ESB.
        final JdbcEciAdapter jdbcEciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(
                JdbcEciAdapter.class,
                EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));

        final EcsDbDatabaseHelper databaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);

        // One scalar query adds the two table counts, giving a single Long to compare with
        // TOTAL_RECORDS_COUNT.
        final Long totalRecordCountLong = databaseHelper.queryForObject(
            "select (select count(*) from ASC_ORDERS) + (select count(*) from agv_orders)",
            Long.class);

        assert totalRecordCountLong != null;
        final long totalRecordCount = totalRecordCountLong.longValue();

        // Measured from the end of setUp, so thread startup is included. For example, 1000 rows in
        // 12345 ms logs (12345 + 500) / 1000 = 12 seconds and (1000000 + 500) / 12345 = 81 records
        // per second.
        final long totalJobTimeMillis = System.currentTimeMillis() - _testTimestamp.getTime();
        LogUtils.forceLogAtInfo(LOGGER, String.format(
                "total of %d records written in %d seconds (%d records / sec)",
                totalRecordCount,
                ((totalJobTimeMillis + 500L) / 1000L), // round to the nearest second
                ((1000L * totalRecordCount + 500L) / totalJobTimeMillis)
                ));

        // Each entry is a completion time in milliseconds after the reference time, in the order
        // threads acquired the lock.
        LogUtils.forceLogAtInfo(LOGGER, "insertion times: " + monitor._insertionTimesList);

        // Compares an int constant with a long, so the long overload is used and the constant is
        // widened.
        assertEquals(
            "incorrect number of records were written",
            TOTAL_RECORDS_COUNT,
            totalRecordCount);

        // Reached only when the count assertion passes, so no graph is written for a failing run.
        generateInsertionTimesGraph(monitor._insertionTimesList);
    }

    // ----------------------------------------------------------------------
    // OVERRIDDEN METHODS
    // ----------------------------------------------------------------------

    @Override
    protected void setUp() throws Exception {

        super.setUp();

        // Becomes true as soon as either "autodb" or "teams" appears among the enabled adapter
        // types; the order of the candidates only affects when the loop stops.
        boolean found = false;
        final ImmutableList<String> candidateAdapterTypes = ImmutableList.of(
            "autodb",
            "teams"
            );

        final List<String> enabledEciAdapterTypes = EciConfigurationHelper.getEnabledEciAdapterTypes();

        for (final String eciAdapterType : candidateAdapterTypes) {
            if (enabledEciAdapterTypes.contains(eciAdapterType)) {
                found = true;
                break;
            }
        }

        if (!found) {
            LOGGER.warn(String.format(
                    "no enabled ECI adapter of type(%s) found - no test(s) can be performed (enabledEciAdapterTypes(%s))",
                    candidateAdapterTypes,
                    enabledEciAdapterTypes
                    ));
            // Returning here leaves _isInitialized false, which makes testOne fail on its first
            // assertion instead of throwing from a null field.
            return;
        }

        _eciAdapterId =
                EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
        final IEciConfiguration eciConfiguration = EciConfigurationHelper.getEciConfiguration();

        // reset the ECI adapters before waiting on the CONTROL/ESB context.
        final EciTestConfiguration eciTestConfiguration =
                new EciTestConfiguration(eciConfiguration, EciAdapterHelper.getEciAdapterFactory());
        eciTestConfiguration.resetEciAdapters(_eciAdapterId);

        // wait for the CONTROL/ESB context to start
        ControlEsbUtil.waitForEsbContextToStart(EsbConfigurationTypeEnum.CONTROL);

        // do this to reduce noise in log
        final Level myConfiguredLevel = LOGGER.getLevel();

        final String[] loggerPackagesToQuiesce = {
            "com.talbero.control.esb",
            "com.talbero.control.eci",
            "com.talbero.framework.esb"};
        for (final String loggerPackage : loggerPackagesToQuiesce) {
            Logger.getLogger(loggerPackage).setLevel(Level.WARN);
        }

        LOGGER.setLevel(myConfiguredLevel);

        // Taken last so that adapter reset, the context wait and the log changes are excluded from
        // the measured timings.
        _testTimestamp = new Date();
        _isInitialized = true;

        _codeTimer.report(String.format("BEGIN Test(%s)", getName()));
    }

    @Override
    protected void tearDown() throws BizViolation {
        // The END report comes before super.tearDown so it is logged even if the superclass
        // teardown throws.
        _codeTimer.report(String.format("END Test(%s)", getName()));

        try {
            super.tearDown();
        } catch (Exception exception) {
            // Any superclass failure becomes a BizViolation, the only checked exception this
            // override declares.
            throw wrappedException(exception);
        }
    }

    // ----------------------------------------------------------------------
    // PRIVATE STATIC METHODS
    // ----------------------------------------------------------------------

    /**
     * @param inTestMessageDirective - the mock message instance
     */
    private static void performRecordInsertion(@NotNull final ITestMessageDirective inTestMessageDirective) {

        // The ESB client bean is looked up on each insertion; each call runs on whichever worker
        // thread drew the directive.
        final IESBClient esbClient = (IESBClient)Roastery.getBean("esbClient");

        // Sends to the endpoint named by the directive. Because getEciMessageAccessor builds a new
        // message here, each send consumes one WAREF value from the shared sequence.
        esbClient.sendSynchronousNotification(
            EsbConfigurationTypeEnum.CONTROL,
            inTestMessageDirective.getDeliveryEndpoint(),
            inTestMessageDirective.getEciMessageAccessor().getEciMessage());
    }

    /**
     * @param inEciAdapterId - ECI Adapter ID to use in messages
     * @return an iterator over randomly mixed ASC Order and AGV Order message directives
     */
    @NotNull
    private static Iterator<ITestMessageDirective> getTestMessageDirectiveIterator(
        @NotNull final String inEciAdapterId) {

        // This iterator intermingles ASC Order and AGV Order messages so we should get
        // a flurry of inserts into two different tables.

        final LongAdder waGkeySequence = new LongAdder();
        // Each call increments and then reads the shared adder, so the first message gets 1, the
        // next 2, and ASC and AGV messages draw from the same sequence.
        final Supplier<Long> waGkeyGenerator = () -> {
            waGkeySequence.increment();
            return waGkeySequence.longValue();
        };

        // Only one instance of each directive exists; the list below holds up to 1000 references
        // to it, and a fresh message is built every time its accessor is asked for.
        final ITestMessageDirective testAscMessageDirective = new ITestMessageDirective() {

            @Override
            @NotNull
            public String getDeliveryEndpoint() {
                return "jdbc://insertAscOrderStmtKey";
            }

            @Override
            @NotNull
            public EciMessageAccessor getEciMessageAccessor() {
                return new EciMessageMutator("asc_orders")
                    .setEciMessageField("eciAdapterId", inEciAdapterId)
                    .setEciMessageField("ASCORD_CHEID", "CHE123")
                    .setEciMessageField("ASCORD_STATUS", "ENTERED")
                    .setEciMessageField("ASCORD_CONTAINERID", "XX1234567")
                    .setEciMessageField("ASCORD_ORDERVERSION", 1)
                    .setEciMessageField("ASCORD_PLANNEDDESTINATION", "there")
                    .setEciMessageField("ASCORD_ORIGVEHICLETYPE", (short)4)
                    .setEciMessageField("ASCORD_DESTVEHICLETYPE", (short)1)
                    .setEciMessageField("ASCORD_COMMANDVERSION", 0)
                    .setEciMessageField("ASCORD_WAREF", waGkeyGenerator.get());
            }
        };

        // The AGV counterpart targets a different statement key and table, so concurrent workers
        // insert into two tables at once.
        final ITestMessageDirective testAgvMessageDirective = new ITestMessageDirective() {

            @Override
            @NotNull
            public String getDeliveryEndpoint() {
                return "jdbc://insertAgvOrderStmtKey";
            }

            @Override
            @NotNull
            public EciMessageAccessor getEciMessageAccessor() {
                return new EciMessageMutator("agv_orders")
                    .setEciMessageField("AGVORD_CHEID", "CHE124")
                    .setEciMessageField("AGVORD_STATUS", "ENTERED")
                    .setEciMessageField("AGVORD_CONTAINERID1", "XX1234567")
                    .setEciMessageField("AGVORD_ORDERVERSION", 1)
                    .setEciMessageField("AGVORD_COMMANDVERSION", 0)
                    .setEciMessageField("AGVORD_PLANNEDDESTINATION", "there")
                    .setEciMessageField("AGVORD_AGVORDERTYPE", "DELIVER")
                    .setEciMessageField("AGVORD_WAREF", waGkeyGenerator.get());
            }
        };

        final Collection<ITestMessageDirective> testMessageDirectiveList =
                new ArrayList<>(TOTAL_RECORDS_COUNT);

        // Each slot is ASC when Math.random() returns at least 0.5, so the split between tables
        // varies from run to run while the total stays fixed at TOTAL_RECORDS_COUNT.
        for (int i = 0; i < TOTAL_RECORDS_COUNT; i++) {
            if (Math.random() >= 0.5) {
                testMessageDirectiveList.add(testAscMessageDirective);
            } else {
                testMessageDirectiveList.add(testAgvMessageDirective);
            }
        }

        // A plain ArrayList iterator, which is why every hasNext and next call is made while
        // holding the Monitor lock.
        return testMessageDirectiveList.iterator();
    }

    /**
     * Wraps any throwable as an INFO BizViolation that keeps the cause and repeats its message in
     * the parameter text.
     */
    private static BizViolation wrappedException(@NotNull final Throwable inException) {
        return BizViolation.create(
            ControlPropertyKeys.INFO,
            inException,
            null,
            null,
            new Object[]{String.format("unhandled exception encountered: '%s'", inException.getMessage())});
    }

    // ----------------------------------------------------------------------
    // PRIVATE INSTANCE METHODS
    // ----------------------------------------------------------------------

    @NotNull
    private ConcurrencyTestHarness.IThreadRunnerFactory getRecordInsertionRunnerFactory(
        @NotNull final Monitor inOutMonitor) {

        // Read once when the factory is built, so all threads log against the same zero point as
        // the insertion times list.
        final long referenceTime = _testTimestamp.getTime();

        // One Runnable is shared by every thread; all of its mutable state lives in locals or in
        // the Monitor, so sharing it is consistent with each thread running its own loop.
        final Runnable insertionRunner = new Runnable() {

            @Override
            public void run() {
                final String threadName = Thread.currentThread().getName();
                final long startTime = System.currentTimeMillis() - referenceTime;
                LOGGER.debug(String.format("%06d.%s running...", startTime, threadName));

                while (true) {

                    final ITestMessageDirective testMessageDirective;
                    final long startInsertionTime;

                    synchronized (inOutMonitor) {

                        try {
                            // Each iteration blocks until the monitor is notified. An interrupt is
                            // logged, the flag is set again, and the loop goes on to the isDone
                            // check instead of exiting.
                            inOutMonitor.wait();
                        } catch (InterruptedException interruptedException) {
                            LOGGER.error("interrupted", interruptedException);
                            Thread.currentThread().interrupt();
                        }

                        // Leaving the loop here also releases the lock, so the remaining waiting
                        // threads can each wake and reach the same exit.
                        if (inOutMonitor.isDone()) {
                            break;
                        }

                        // Calling next in the same lock as the isDone check keeps two threads from
                        // both seeing one remaining element and one of them failing on next.
                        testMessageDirective = inOutMonitor._testMessageDirectiveIterator.next();
                        startInsertionTime = System.currentTimeMillis() - referenceTime;

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%06d.%s start insertion", startInsertionTime, threadName));
                        }
                    }

                    // Insert the record outside of the synchronization block.
                    performRecordInsertion(testMessageDirective);

                    // Taken outside the lock, so it reflects when this send returned and not when
                    // the thread later got the lock.
                    final long endInsertionTime = System.currentTimeMillis() - referenceTime;

                    synchronized (inOutMonitor) {
                        // The list is a plain ArrayList shared by all threads, so appends happen
                        // only while holding the lock.
                        inOutMonitor._insertionTimesList.add(endInsertionTime);

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%06d.%s end insertion (%d)",
                                endInsertionTime,
                                threadName,
                                (endInsertionTime - startInsertionTime)));
                        }
                    }
                }

                // The done time is logged relative to the same reference so thread lifetimes can
                // be lined up with insertion times.
                final long endTime = System.currentTimeMillis() - referenceTime;
                LOGGER.debug(String.format("%06d.%s done", endTime, threadName));
            }
        };

        // The harness monitor passed to the factory is ignored; every thread gets the same
        // Runnable, which closes over the Monitor passed in here.
        return new ConcurrencyTestHarness.IThreadRunnerFactory() {

            @Override
            @NotNull
            public Runnable getThreadRunner(@NotNull final ConcurrencyTestHarness.IMonitor inOutMonitorUnused) {
                return insertionRunner;
            }
        };
    }

    /**
     * Logs at forced info level so a skipped run is visible even when this logger is quieted.
     */
    private boolean isInitialized() {
        if (!_isInitialized) {
            LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: test(%s) not initialized; will not run", getName()));
            return false;
        }

        return true;
    }

    /**
     * Writes a PNG of the collected completion times into the results folder for this test case
     * and time stamp.
     */
    private void generateInsertionTimesGraph(@NotNull final Collection<Long> inInsertionTimes) throws IOException {

        final String testName = getName();
        final TestResultsHelper testResultsHelper = new TestResultsHelper(getClass(), testName, _testTimestamp);
        final File testArtifactFolder = testResultsHelper.getTestCaseResultsFolder();
        // With no artifact folder the method only warns and returns, so a missing folder never
        // fails the test.
        if (testArtifactFolder == null) {
            LOGGER.warn("no insertion time graph generated; could not determine test artifact folder");
            return;
        }
        final String testSuiteShortName = getClass().getSimpleName();
        final String publishedTitle =
                testResultsHelper.getPublishedTitle(
                    testSuiteShortName,
                    testName,
                    "AUTODB Record Insertion Performance");
        // The base name is the class simple name plus "-InsertionTimes"; the helper decides the
        // final published filename.
        final String outputFilename = testResultsHelper.getPublishedArtifactFilename(testSuiteShortName + "-InsertionTimes", "png");
        final File insertionTimesGraphFile = new File(testArtifactFolder, outputFilename);

        // The x axis is the insertion index and the y axis is the completion time in milliseconds.
        EciPerformanceTestUtil.writeObservationRateGraph(
            inInsertionTimes,
            insertionTimesGraphFile,
            publishedTitle,
            "insertion #",
            "time (msec)");

        LogUtils.forceLogAtInfo(LOGGER, String.format("NOTE: insertion times graph written to: %s", insertionTimesGraphFile.toString()));
    }

    // ----------------------------------------------------------------------
    // INNER CLASSES
    // ----------------------------------------------------------------------

    // -----------------------------------------------------------------------------
    // INNER INTERFACE: ITestMessageDirective
    // -----------------------------------------------------------------------------

    private interface ITestMessageDirective {

        /**
         * Gets the delivery endpoint to use in delivering
         * the message produced by the accessor; e.g.
         * "jdbc://insertAscOrderStmtKey"
         */
        @NotNull
        String getDeliveryEndpoint();

        /**
         * In both implementations above, each call builds and returns a new message, so callers
         * should call it once per insert.
         */
        @NotNull
        EciMessageAccessor getEciMessageAccessor();

    }

    // -----------------------------------------------------------------------------
    // (private) CLASS: Monitor
    //
    // Note that there is only one instantiation of Monitor and that all worker threads acquire its monitor
    // in insertion processing.
    // -----------------------------------------------------------------------------

    private static class Monitor implements ConcurrencyTestHarness.IMonitor {

        /**
         * The iterator is not copied; the Monitor and the test share the same iterator object.
         */
        Monitor(@NotNull final Iterator<ITestMessageDirective> inTestMessageDirectiveIterator) {
            _testMessageDirectiveIterator = inTestMessageDirectiveIterator;
        }

        /**
         * Reports done once the iterator is exhausted. Callers check it under the Monitor lock
         * just before calling next, so the two steps act as one.
         */
        @Override
        public boolean isDone() {
            return !_testMessageDirectiveIterator.hasNext();
        }

        /**
         * Shared work queue for every worker thread; it is only advanced while holding this
         * object's lock.
         */
        final Iterator<ITestMessageDirective> _testMessageDirectiveIterator;

        // Collects the times that all insertions completed.
        final List<Long> _insertionTimesList = new ArrayList<>(TOTAL_RECORDS_COUNT);
    }

}
