/*
 * Measures how quickly, and with how much heap, the waterside drive-time cache fills from the
 * DRIVE_TIME_STATUS table, using a JUnit 3 suite against an emulated ECI. The table holds one
 * record per ordered pair of TPs. setUp derives clock and heap limits from the static TP count,
 * resolves the JDBC adapter and yard key, and empties the cache. Each test then fills the table
 * through createDriveTimes, sets a cache status, runs a SystemResourceUsageMonitor, and polls the
 * cache status or size until it matches or the wait runs out. Failures go to _assertionCollector
 * instead of being thrown. The tests share the table in a fixed order, and main reruns the suite
 * with random TP counts.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IEciAdapterFactory;
import com.talbero.control.eci.emulation.AutomationEciEmulationTestCase;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbDriveTimeEmulationHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.esb.mule.EciDriveTimeComponent;
import com.talbero.control.portal.dtm.DriveTimeCacheAccessor;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.SystemResourceUsageMonitor;
import com.talbero.control.util.SystemResourceUsageProbe;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test only makes sense in an AutoDB environment,
 * but it works against either the Teams or AutoDB emulations.
 */

public class EciDriveTimeCacheEfficiencySaTestSuite extends AutomationEciEmulationTestCase {

    private static final String TESTNAME_BULK = "testCacheInitializationInBulkMode";
    private static final String TESTNAME_MARGINAL_RECORDS_ADDED = "testCacheInitializationInMarginalModeWhenRecordsAreBeingAdded";
    private static final String TESTNAME_MARGINAL_ALL_RECORDS = "testCacheInitializationInMarginalModeForAllRecords";

    /**
     * Mutable and shared by every instance; setUp reads it to size the limits and the tests read
     * it to size the table, so main changes it between suite runs rather than during one.
     */
    private static int _numberOfTps = 100;

    /**
     * Hard ceilings applied after the per-size predictions: 300000 ms for clock time and 650 MB
     * for heap, however large the TP count.
     */
    private static final double GLOBALMAX_CLOCKMILLIS_CACHELOAD = 300000d;
    private static final double GLOBALMAX_HEAPMB_CACHELOAD = 650;

    private static final String TP_NAME_PREFIX = "TP";

    /**
     * Cache name passed to getDriveDataCacheStatus when polling; size queries use the
     * waterside-specific accessor instead.
     */
    private static final String WATERSIDE_CACHE_NAME = "CONTROL:DRIVE_TIMES_WATERSIDE";

    // OK to change from true to false only if the drive time table already holds data for the number of TPs being tested
    private static final boolean RECREATE_DRIVE_TIMES = true;

    /**
     * Tables above this many records log population progress every
     * LOGEVERYNTH_BIGSTEPMODE_CHUNKSIZE inserts, others every LOGEVERYNTH_SMALLSTEPMODE_CHUNKSIZE;
     * the big chunk size doubles as the insertion batch size.
     */
    private static final int LOGEVERYNTH_BIGSTEPMODE_SIZE_THRESHOLD = 100000;
    private static final int LOGEVERYNTH_BIGSTEPMODE_CHUNKSIZE = 10000;
    private static final int LOGEVERYNTH_SMALLSTEPMODE_CHUNKSIZE = 1000;

    private static final Logger LOGGER = Logger.getLogger(EciDriveTimeCacheEfficiencySaTestSuite.class);

    /**
     * Order matters: the records-added test empties and refills the table, and the next two tests
     * find the row count already correct, so createDriveTimes skips repopulating for them.
     */
    private static final String[] TEST_NAMES = {
            TESTNAME_MARGINAL_RECORDS_ADDED,
            TESTNAME_BULK,
            TESTNAME_MARGINAL_ALL_RECORDS
    };


    /**
     * Format argument is the wait limit in milliseconds; shared by the status and size polls.
     */
    private static final String FAILED_TO_INIT_WITHIN_REQUIRED_TIME_S_MS = "cache failed to initialize within the required time limit(%s ms)";

    /**
     * The name is the test method JUnit 3 runs on this instance.
     */
    public EciDriveTimeCacheEfficiencySaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * JUnit 3 entry point; runs only the three names in TEST_NAMES, so noTestInsertions never runs
     * here.
     */
    @NotNull
    public static Test suite() {
        return getTestSuite(TEST_NAMES);
    }

    /**
     * Runs the same suite object 50 times; each run's setUp recomputes the limits from the new
     * static TP count.
     */
    public static void main(final String[] inArgs) {

        LogUtils.forceLogAtDebug(LOGGER, "starting overall test");

        final Test testSuite = getTestSuite(TEST_NAMES);

        final int numberToIterate = 50;
        for (int iter = 0; numberToIterate > iter; iter++) {

            // Math.random() is in [0,1), so the cast gives 0..989 and the size falls in 10..999;
            // 999 TPs means 998001 records.
            final int size = 10 + (int) ( Math.random() * 990 );
            _numberOfTps = size;

            LogUtils.forceLogAtDebug(LOGGER, String.format("started running with randomSize(%s)", size));
            TestRunner.run(testSuite);
            LogUtils.forceLogAtDebug(LOGGER, String.format("finished running with randomSize(%s)", size));
        }

        LogUtils.forceLogAtDebug(LOGGER, "exiting overall test");
    }

    /**
     * Either adapter type is acceptable here; setupDatabaseHelperAndEciYard resolves the single
     * configured adapter among the same two types.
     */
    @Override
    @NotNull
    protected String[] getCandidateEciAdapterTypes() {
        return new String[]{
                "autodb",
                "teams"
        };
    }

    @Override
    @NotNull
    protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
        return AutoDbEmulationTestHelper.class;
    }

    /**
     * Bulk load: the table is filled first, then the cache is invalidated and the test times how
     * long it takes to report READY.
     */
    public void testCacheInitializationInBulkMode() throws Exception {

        failIfNoAutoDbOrTeamsEci();

        // The monitor is built here but started only after population and invalidation, so
        // insertion cost is not counted against the cache-load limits.
        final SystemResourceUsageMonitor systemResourceUsageMonitor =
                new SystemResourceUsageMonitor(new SystemResourceUsageProbe("RESOURCE_CPU_TIME_NANOS"))
                        .registerMaximumDeltaAllowedRule("RESOURCE_MEMORY_MB", _maxHeapMb)
                        .registerMaximumDeltaAllowedRule("RESOURCE_CLOCK_TIME_MILLIS", _maxMillisBulkCacheLoad);

        // With the default order this is a no-op, because the previous test left exactly n² rows.
        createDriveTimes(_numberOfTps);

        // invalidate the cache so that it gets reloaded in bulk
        DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(_eciYardGkey, DriveTimeCacheAccessor.CacheStatus.INVALID);

        systemResourceUsageMonitor.start();

        assertWatersideCacheBecomesState(_maxMillisBulkCacheLoad, DriveTimeCacheAccessor.CacheStatus.READY);

        // Stopped before the size check so the final size query is not included in the measured
        // delta.
        systemResourceUsageMonitor.stop();
        assertSystemResourceUsage(systemResourceUsageMonitor);

        final int watersideCacheSize = DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(_eciYardGkey);
        // A READY status alone is not enough; the cache must also hold exactly one entry per
        // record, for example 10000 for 100 TPs.
        _assertionCollector.assertEquals(getNumberOfRecords(), watersideCacheSize);
    }

    /**
     * Marginal load while inserting: the cache starts empty and READY, and each row added
     * afterward must reach it.
     */
    public void testCacheInitializationInMarginalModeWhenRecordsAreBeingAdded() throws Exception {

        failIfNoAutoDbOrTeamsEci();

        // This test must be able to empty and refill the table, so it returns without failing when
        // repopulation is disabled.
        if (RECREATE_DRIVE_TIMES == false) {
            LOGGER.warn("this test cannot run because (re)population of drive time data is disabled");
            return; //skip test
        }

        // With 0 TPs the desired count is 0, so a non-empty table is truncated and a table that is
        // already empty is left untouched.
        createDriveTimes(0); // Ensure the table really is empty.

        // mark the empty cache ready, so that records are loaded marginally as they are added
        DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(_eciYardGkey, DriveTimeCacheAccessor.CacheStatus.READY);

        // Set up monitor after setting expected status above, so memory usage monitoring
        // starts from known baseline
        final SystemResourceUsageMonitor systemResourceUsageMonitor =
                new SystemResourceUsageMonitor(new SystemResourceUsageProbe("RESOURCE_CPU_TIME_NANOS"))
                .registerMaximumDeltaAllowedRule("RESOURCE_MEMORY_MB", _maxHeapMb)
                        .registerMaximumDeltaAllowedRule("RESOURCE_CLOCK_TIME_MILLIS", _maxMillisMarginalCacheLoad)
                        .start();

        // Inserting happens while the monitor runs, so its clock and heap cost count toward the
        // marginal limits.
        createDriveTimes(_numberOfTps);

        // Completion is judged by size rather than status, because the cache is already READY
        // before any row exists.
        assertCacheBecomesSize(_maxMillisMarginalCacheLoad, getNumberOfRecords());

        assertSystemResourceUsage(systemResourceUsageMonitor);
    }

    /**
     * Marginal load of existing rows: every row's updated timestamp is refreshed, and then the
     * cache is marked READY with nothing loaded yet.
     */
    public void testCacheInitializationInMarginalModeForAllRecords() throws BizViolation {

        failIfNoAutoDbOrTeamsEci();

        // If start from existing data, let's just go with it, and not redo populate if already right size
        createDriveTimes(_numberOfTps);

        // touch the updated field of every record at once
        final EcsDbDatabaseHelper eciDbHelper = getEciDbHelper();
        // Chooses the current-timestamp function by database type: systimestamp for Oracle,
        // sysdatetime() for every other type.
        final String sysDateFn = DatabaseType.ORACLE.equals(eciDbHelper.databaseType()) ?
                "systimestamp" :
                "sysdatetime()";
        final String updateAllRecordsUpdateSql = "update drive_time_status set updated = " + sysDateFn;
        LogUtils.forceLogAtDebug(LOGGER, String.format("updateAllRecordsUpdateSql(%s)", updateAllRecordsUpdateSql));
        // The update runs before the monitor starts, so it is not counted; only the cache picking
        // up the touched rows is measured, against the bulk time limit.
        eciDbHelper.execute(updateAllRecordsUpdateSql);

        final SystemResourceUsageMonitor systemResourceUsageMonitor =
                new SystemResourceUsageMonitor(new SystemResourceUsageProbe("RESOURCE_CPU_TIME_NANOS"))
                .registerMaximumDeltaAllowedRule("RESOURCE_MEMORY_MB", _maxHeapMb)
                        .registerMaximumDeltaAllowedRule("RESOURCE_CLOCK_TIME_MILLIS", _maxMillisBulkCacheLoad)
                        .start();

        // Set after the monitor starts so that the whole reload of the touched rows falls inside
        // the measured window.
        DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(_eciYardGkey, DriveTimeCacheAccessor.CacheStatus.READY);

        assertCacheBecomesSize(_maxMillisBulkCacheLoad, getNumberOfRecords());

        assertSystemResourceUsage(systemResourceUsageMonitor);
    }

    /**
     * Times table population alone; its name lacks the test prefix and it is absent from
     * TEST_NAMES, so it runs only when invoked by name.
     */
    public void noTestInsertions() {
        failIfNoAutoDbOrTeamsEci();

        // Called explicitly so the helper exists even when setUp skipped it because the ECI was
        // not initialized.
        setupDatabaseHelperAndEciYard();

        // ensure table is empty of records
        createDriveTimes(0);

        final CodeTimer codeTimer = new CodeTimer(LOGGER, Level.INFO);

        final int numberOfTps = _numberOfTps;
        createDriveTimes(numberOfTps);

        codeTimer.reportInterval(String.format("create(%s) tps", numberOfTps));
    }

    /**
     * Order matters: logging and limits are set before super.setUp, and cache reset needs the
     * adapter that super.setUp initializes.
     */
    @Override
    protected void setUp() throws Exception {

        setLoggerLevelsDebug();

        setLoggerLevelsInfo();

        // Counts setUp calls across all instances and suite runs; every run after the first
        // enables the automation-feature testing option before the ECI starts.
        final int runNumber = ++_runNumber;
        if (LOGGER.isDebugEnabled()) LOGGER.debug(String.format("runNumber(%s)", runNumber));
        if (1 < runNumber) {
            setEciTestingOptions(TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
        }

        super.setUp();

        // The flag is false only for the records-added test, so the other two tests get the -7.43
        // MB adjustment in getMaximumAllowedResourceMb.
        setMaxHeapMb(getMaximumAllowedResourceMb(!TESTNAME_MARGINAL_RECORDS_ADDED.equals(getTestName())));
        // The bulk and marginal limits use the same formula and differ only in which tests read
        // them.
        setMaxMillisBulkCacheLoad(getMaximumAllowedMillis());
        setMaxMillisMarginalCacheLoad(getMaximumAllowedMillis());

        if (isEciInitialized()) {

            // These things all require ECI adapter to be initialized

            setupDatabaseHelperAndEciYard();

            // Ensure that (in case another test ran or is running in same app instance
            // with same adapter/yard) we always start at the "beginning" by intentionally
            // emptying drive time cache in each test method.
            DriveTimeCacheAccessor.setWatersideDriveDataCacheStatusUseForTestingOnly(_eciYardGkey, DriveTimeCacheAccessor.CacheStatus.INITIALIZING);
            // The status is moved to INITIALIZING before clearing, so no test inherits READY or
            // cached entries from an earlier test that used the same adapter and yard.
            DriveTimeCacheAccessor.clearWatersideDriveDataCache(_eciYardGkey);
        }

        LogUtils.forceLogAtDebug(LOGGER, "setup complete");
    }

    private static int _runNumber;

    /**
     * Set by setupDatabaseHelperAndEciYard and required non-null by createDriveTimes.
     */
    private EcsDbDatabaseHelper _databaseHelper;
    /**
     * Yard key passed to every DriveTimeCacheAccessor call; null until
     * setupDatabaseHelperAndEciYard runs.
     */
    private Serializable _eciYardGkey;
    private double _maxHeapMb;
    private long _maxMillisBulkCacheLoad;
    private long _maxMillisMarginalCacheLoad;

    /**
     * Builds a suite running the named tests in the given order.
     */
    @NotNull
    private static Test getTestSuite(@NotNull final String... inOrderedTestNames) {
        // A fresh instance is created per name, and the suite keeps them in the order given.
        final TestSuite result = new TestSuite(EciDriveTimeCacheEfficiencySaTestSuite.class.getName());

        for (final String testName : inOrderedTestNames) {
            result.addTest(new EciDriveTimeCacheEfficiencySaTestSuite(testName));
        }

        return result;
    }

    /**
     * Self-pairs are included, so 100 TPs give 10000; int arithmetic stays in range for the sizes
     * main uses (at most 998001).
     */
    private static int getNumberOfTpsSquared() {
        return _numberOfTps * _numberOfTps;
    }

    // one drive time record per ordered pair of TPs
    private static int getNumberOfRecords() {

        return getNumberOfTpsSquared();
    }

    private static long getMaximumAllowedMillis() {

        // Widened to long before cubing so that 999³ does not overflow int.
        final long tpSquared = getNumberOfTpsSquared();
        final long tpCubed = tpSquared * _numberOfTps;

        // cubic prediction of the clock time in the number of TPs
        final double constantTerm = -314.6;
        final double linearCoefficient = 128.7; // tp
        final double quadraticCoefficient = -0.2323; // tp ^ 2
        final double cubicCoefficient = 0.0006950; // tp ^ 3

        // Worked for 100 TPs: -314.6 + 12870 - 2323 + 695 = 10927.4 ms, then ×12 = 131128 ms; for
        // 10 TPs the prediction 949.9 is raised to 2000 and gives 24000; for 1000 TPs the
        // prediction 591085 ×12 is capped at 300000.
        final double predictedMillisUsed = constantTerm + (linearCoefficient * _numberOfTps)
                + (quadraticCoefficient * tpSquared) + (cubicCoefficient * tpCubed);

        final double reasonableMillisUsed =
                Math.max(predictedMillisUsed, SYSTEMRESOURCE_MINCLOCKMILLIS_REASONABLE);

        final double allowedMillisUsed =
                Math.min(SYSTEMRESOURCE_MAXCLOCKMILLIS_MULTIPLIER * reasonableMillisUsed, GLOBALMAX_CLOCKMILLIS_CACHELOAD);

        return (long) allowedMillisUsed;
    }

    /**
     * Limits allow 12 times the predicted clock time and twice the predicted heap, with floors of
     * 2000 ms and 20 MB on the prediction before multiplying.
     */
    private static final double SYSTEMRESOURCE_MAXCLOCKMILLIS_MULTIPLIER = 12d;
    private static final double SYSTEMRESOURCE_MAXHEAPMB_REASONABLE_MULTIPLIER = 2d;
    private static final double SYSTEMRESOURCE_MINHEAPMB_REASONABLE = 20d;
    private static final double SYSTEMRESOURCE_MINCLOCKMILLIS_REASONABLE = 2000d;

    /**
     * Worked for 100 TPs: -1.386 + 3.091 = 1.705 MB, or -5.725 MB with the adjustment; both are
     * raised to 20 and doubled to 40 MB. For 1000 TPs: 307.714 or 300.284 MB, doubled to about 615
     * or 601 MB, under the 650 cap.
     */
    private static double getMaximumAllowedResourceMb(final boolean inIsDuringPopulation) {

        final long tpSquared = getNumberOfTpsSquared();

        // linear prediction of the heap used in the number of records
        final double constantTerm = -1.386;
        final double recordCoefficient = 0.0003091;
        final double populationAdjustment = -7.43;

        final double modulusAdjustment = inIsDuringPopulation ? populationAdjustment : 0;

        final double predictedMbUsed = constantTerm + (recordCoefficient * tpSquared) + modulusAdjustment;

        final double reasonableMbUsed =
                Math.max(SYSTEMRESOURCE_MINHEAPMB_REASONABLE, predictedMbUsed);

        return Math.min(SYSTEMRESOURCE_MAXHEAPMB_REASONABLE_MULTIPLIER * reasonableMbUsed, GLOBALMAX_HEAPMB_CACHELOAD);
    }

    /**
     * Raises this suite, the esb package and the drive-time classes to DEBUG, which turns on the
     * progress and cache-size logging guarded by isDebugEnabled.
     */
    private static void setLoggerLevelsDebug() {

        final Level level = Level.DEBUG;

        LOGGER.setLevel(level);
        Logger.getLogger("com.talbero.control.esb").setLevel(level);

        Logger.getLogger(PbEnabledEciDriveDataProvider.class).setLevel(level);
        Logger.getLogger(EciDriveTimeComponent.class).setLevel(level);
        Logger.getLogger(SqlTableInsertionHelper.class).setLevel(level);
        Logger.getLogger(AutoDbDriveTimeEmulationHelper.class).setLevel(level);
    }

    /**
     * Runs after setLoggerLevelsDebug and keeps the flow-log category at INFO.
     */
    private static void setLoggerLevelsInfo() {

        final Level level = Level.INFO;

        Logger.getLogger("dev.com.navis.control.flowlog").setLevel(level);
    }

    private void setMaxHeapMb(final double inMaxHeapMb) {
        _maxHeapMb = inMaxHeapMb;
        LogUtils.forceLogAtInfo(LOGGER, String.format("maximumAllowedResourceMb(%s)", _maxHeapMb));
    }

    private void setMaxMillisBulkCacheLoad(final long inMaxResourceMillisBulkCacheLoad) {
        _maxMillisBulkCacheLoad = inMaxResourceMillisBulkCacheLoad;
        LogUtils.forceLogAtInfo(LOGGER, String.format("maxMillisBulkCacheLoad(%s)", _maxMillisBulkCacheLoad));
    }

    private void setMaxMillisMarginalCacheLoad(final long inMaxMillisMarginalCacheLoad) {
        _maxMillisMarginalCacheLoad = inMaxMillisMarginalCacheLoad;
        LogUtils.forceLogAtInfo(LOGGER, String.format("maxMillisMarginalCacheLoad(%s)", _maxMillisMarginalCacheLoad));
    }

    /**
     * Records a failure in the collector instead of throwing, then logs the monitor so the
     * measured deltas are visible either way.
     */
    private void assertSystemResourceUsage(@NotNull final SystemResourceUsageMonitor inSystemResourceUsageMonitor) {

        final List<String> resourceUsageViolations = inSystemResourceUsageMonitor.getResourceUsageRuleViolations();
        if (! resourceUsageViolations.isEmpty()) {
            _assertionCollector.fail(String.format("resource usage violations(%s)", resourceUsageViolations));
        }

        LogUtils.forceLogAtDebug(LOGGER, String.format("systemResourceUsageMonitor(%s)", inSystemResourceUsageMonitor));
    }


    /**
     * Sleeps; when interrupted, records a failure, restores the interrupt flag and returns false.
     */
    private boolean canPause(final long inSleepTimeMillis) {
        // Returning false makes both polling loops stop at once, and re-setting the interrupt flag
        // leaves it visible to code after the test.
        try {
            Thread.sleep(inSleepTimeMillis);
            return true;

        } catch (InterruptedException ignoredInterruptedException) {
            final String ignoredInterrupedComplaint = ExceptionUtils
                    .getCaughtThrowableMessage(ignoredInterruptedException, "ignored");
            _assertionCollector.fail( ignoredInterrupedComplaint);
            LOGGER.error(ignoredInterrupedComplaint, ignoredInterruptedException);
            Thread.currentThread().interrupt();

            return false;
        }
    }

    /**
     * Polls the waterside cache status until it reaches the expected status or the wait times out.
     */
    private void assertWatersideCacheBecomesState(final long inMaxWaitMillis,
                                                  @NotNull final DriveTimeCacheAccessor.CacheStatus inExpectedCacheStatus) {

        final CodeTimer codeTimer = new CodeTimer(LOGGER, Level.INFO);
        // The deadline is checked only before each 5-second sleep, so a run can take up to about 5
        // s longer than inMaxWaitMillis before failing.
        final long timeoutTimeMillis = ArgoUtils.timeNowMillis() + inMaxWaitMillis;

        DriveTimeCacheAccessor.CacheStatus watersideCacheStatus =
                DriveTimeCacheAccessor.getDriveDataCacheStatus(_eciYardGkey, WATERSIDE_CACHE_NAME);

        while (inExpectedCacheStatus != watersideCacheStatus) {

           // On timeout the failure is recorded and the method returns, so the caller goes on to
           // its resource and size checks.
           if (ArgoUtils.timeNowMillis() > timeoutTimeMillis) {
                final String complaint = String.format(FAILED_TO_INIT_WITHIN_REQUIRED_TIME_S_MS, inMaxWaitMillis);
                LOGGER.error(complaint);
                _assertionCollector.fail(complaint);

                return;
            }

            if (! canPause(5000)) {
                return;
            }

            watersideCacheStatus = DriveTimeCacheAccessor.getDriveDataCacheStatus(_eciYardGkey, WATERSIDE_CACHE_NAME);

            {
                // Read only for the debug line, which shows load progress while the status is
                // still wrong.
                final int currentNumberOfEntries = DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(_eciYardGkey);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("***** cache size(%s), state(%s) != target state(%s) ***",
                            currentNumberOfEntries, watersideCacheStatus, inExpectedCacheStatus));
                }
            }
        }

        // Reached only once the expected status is seen; the total interval shows the actual load
        // time.
        codeTimer.reportTotalInterval(String.format("***** watersideCacheStatus(%s) ***", watersideCacheStatus));
    }

    /**
     * Polls the waterside cache size until it reaches the expected size or the wait times out.
     */
    private void assertCacheBecomesSize(final long inMaxWaitMillis,
                                        final long inExpectedNumberOfEntries) {

        final CodeTimer codeTimer = new CodeTimer(LOGGER, Level.INFO);
        // Rounding down with two decimals keeps 9999 of 10000 at 99.99% instead of showing 100.00%
        // too early.
        final NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setRoundingMode(RoundingMode.DOWN);
        percentFormat.setMinimumFractionDigits(2);
        percentFormat.setMaximumFractionDigits(2);
        final long timeoutTimeMillis = ArgoUtils.timeNowMillis() + inMaxWaitMillis;

        int actualNumberOfEntries = DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(_eciYardGkey);

        // Stops once the size reaches or passes the target; a cache that overshoots leaves the
        // loop and is caught by the final assertEquals.
        while (actualNumberOfEntries < inExpectedNumberOfEntries) {

            if (ArgoUtils.timeNowMillis() > timeoutTimeMillis) {
                final String complaint = String.format(FAILED_TO_INIT_WITHIN_REQUIRED_TIME_S_MS, inMaxWaitMillis);
                LOGGER.error(complaint);
                _assertionCollector.fail(complaint);

                return;
            }

            if (!canPause(5000)) {
                return;
            }

            actualNumberOfEntries = DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(_eciYardGkey);
            if (LOGGER.isDebugEnabled()) {
                // For example, 2500 of 10000 entries gives 0.25, formatted as 25.00%.
                final double percentDone =
                        (double) actualNumberOfEntries / (double) inExpectedNumberOfEntries;
                LOGGER.debug(String.format("**** cache size(%s) is(%s) of target size(%s) ***",
                        actualNumberOfEntries, percentFormat.format(percentDone), inExpectedNumberOfEntries));
            }
        }

        codeTimer.reportTotalInterval(String.format("***** watersideCacheSize(%s) ***", actualNumberOfEntries));

        // Runs even after a timeout return is skipped only by the early returns above; on success
        // it also rejects sizes beyond the target.
        _assertionCollector.assertEquals(inExpectedNumberOfEntries, actualNumberOfEntries);
    }

    private void setupDatabaseHelperAndEciYard() {

        // Requires exactly one adapter configured among the autodb and teams types.
        final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(
                "autodb",
                "teams");

        final IEciAdapterFactory eciAdapterFactory = EciAdapterHelper.getEciAdapterFactory();
        final JdbcEciAdapter jdbcEciAdapter =
                eciAdapterFactory.getEciAdapter(JdbcEciAdapter.class, eciAdapterId);
        // The database helper and the yard key both come from the same adapter, so table writes
        // and cache queries refer to one yard.
        _databaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);

        final UserContext eciUserContext = jdbcEciAdapter.getUserContext();
        assertNotNull(eciUserContext);

        _eciYardGkey = ContextHelper.getYardKey(eciUserContext);
        assertNotNull(_eciYardGkey);
    }

    /**
     * Idempotent for a given size: a table already holding n² rows is left as is, otherwise it is
     * truncated and refilled, and with RECREATE_DRIVE_TIMES off this throws instead.
     */
    private void createDriveTimes(final int inNumberOfTps) {

        assertNotNull(_databaseHelper);

        final String tableDriveTimeStatus = "DRIVE_TIME_STATUS";
        // Only the row count is compared, not the contents, so any table with n² rows of any data
        // is accepted.
        final long count = _databaseHelper.getNumberOfRecords(tableDriveTimeStatus);
        final int desiredNumberOfRecords = inNumberOfTps * inNumberOfTps;

        // Decide whether we need to populate table or not, based on whether we have correct # records;
        // no re-inserts are done if the table already has the correct number of drive times.
        //
        if (count == desiredNumberOfRecords) {
            LogUtils.forceLogAtDebug(
                    LOGGER,
                    String.format("not (re)populating %s table; already has data for(%s) TPs",
                            tableDriveTimeStatus,
                            inNumberOfTps));

            return; // early exit, we're done
        }

        if (RECREATE_DRIVE_TIMES == false) {
            throw new UnsupportedOperationException("(re)population of drive time data disabled for test which needs it");
        }

        LogUtils.forceLogAtDebug(
                LOGGER,
                String.format("(re)populating %s table with data for(%s) TPs...",
                        tableDriveTimeStatus, inNumberOfTps));

        // Measures clock time for truncation, insertion and flush only, and is logged when
        // population ends.
        final SystemResourceUsageProbe systemResourceUsageProbe =
                new SystemResourceUsageProbe("RESOURCE_CLOCK_TIME_MILLIS").observeInitialResourceUsage();

        _databaseHelper.truncateTable(tableDriveTimeStatus);

        final SqlTableInsertionHelper sqlTableInsertionHelper =

                new SqlTableInsertionHelper(_databaseHelper.getDataSource(),
                        tableDriveTimeStatus,
                        "FROM_TP_ID",
                        "TO_TP_ID",
                        "DRIVE_TIME")

                        .setBatchBufferSize(LOGEVERYNTH_BIGSTEPMODE_CHUNKSIZE)
                        .setQuietOperation(true)
                ;

        // One map is reused for every row; each of its three keys is overwritten before every
        // insert.
        final Map<String, Object> driveTimeStatusMap = new HashMap<String, Object>(4);

        // log progress less often for large tables
        //
        final int logEveryNth = LOGEVERYNTH_BIGSTEPMODE_SIZE_THRESHOLD < (inNumberOfTps * inNumberOfTps) ?
                LOGEVERYNTH_BIGSTEPMODE_CHUNKSIZE
                :
                LOGEVERYNTH_SMALLSTEPMODE_CHUNKSIZE
                ;

        // Incremented only when debug logging is on, since && stops before ++k otherwise; k is
        // read only under that same condition.
        long k = 0; // number of records inserted so far
        for (int i = 0 ; i < inNumberOfTps ; i++) {

            for (int j = 0 ; j < inNumberOfTps ; j++) {

                // TP ids are the prefix plus the index, so with 3 TPs the rows run TP0→TP0,
                // TP0→TP1, up to TP2→TP2.
                driveTimeStatusMap.put("FROM_TP_ID", TP_NAME_PREFIX + i);
                driveTimeStatusMap.put("TO_TP_ID", TP_NAME_PREFIX + j);

                // arbitrary drive time derived from the indices of the pair
                driveTimeStatusMap.put("DRIVE_TIME", (i * inNumberOfTps + j) & 0x7fff);

                // Rows are buffered in batches of LOGEVERYNTH_BIGSTEPMODE_CHUNKSIZE, so the cache
                // only sees rows once a batch is written.
                sqlTableInsertionHelper.insertRecord(driveTimeStatusMap);

                if (LOGGER.isDebugEnabled() && 0 == ((++k) % logEveryNth)) {

                    // Unprocessed counts inserted rows that the cache has not yet picked up, which
                    // shows the lag during a marginal load.
                    final int cacheSize = DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(_eciYardGkey);

                    LOGGER.debug(String.format("**** progress: unprocessed(%s) = inserted(%s) - cached(%s) ***",
                            k - cacheSize, k, cacheSize));
                }
            }
        }

        {
            // write out any records still buffered in the batch

            sqlTableInsertionHelper.flush();
        }

        // Taken after the flush so that the last partial batch is included in the measured time.
        systemResourceUsageProbe.observeFinalResourceUsage();

        if (LOGGER.isDebugEnabled()) {
            // Shows the cache lag left at the end of population; the tests wait for the rest
            // through their polling.
            final int cacheSize = DriveTimeCacheAccessor.getWatersideDriveDataCacheSize(_eciYardGkey);
            LOGGER.debug(String.format("final: unprocessed(%s) = inserted(%s) - cached(%s)",
                    k - cacheSize, k, cacheSize));
        }

        LogUtils.forceLogAtDebug(LOGGER, String.format("(re)populated %s table with data for(%s) TPs; systemResourceUsageProbe(%s)",
                tableDriveTimeStatus, inNumberOfTps, systemResourceUsageProbe));
    }
}
