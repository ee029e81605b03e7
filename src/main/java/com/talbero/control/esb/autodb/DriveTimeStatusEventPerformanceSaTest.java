/*
 * Measures the time and memory used to move drive time status rows into memory or into the
 * waterside drive time cache, by several routes: direct cache puts, one full table query,
 * hash-partitioned queries passed to a per-partition processor, a Mule flow, and events published
 * on the event bus. setUp clears the shared replicated cache and builds the JDBC database helper,
 * so it must run before any test body. Three database tests first rebuild DRIVE_TIME_STATUS with N
 * x N rows. Each database test then runs its loader inside
 * assertLoadAutoDbDriveTimeStatusTableDataUsedResources, which wraps the loader in a resource
 * monitor and fails on any rule violation. Cache sizes are always read through the key set
 * captured in setUp.
 */
package com.talbero.control.esb.autodb;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.cache.Caching;
import com.talbero.cache.ICache;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.atoms.TestBusEventTypeEnum;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.SqlTableInsertionHelper;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.DriveTimeStatusLoader;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.api.IDriveTimeStatusWriter;
import com.talbero.control.eci.util.EciEventHelper;
import com.talbero.control.esb.mule.MuleTestContextManager;
import com.talbero.control.eventbus.processors.AssertNoErrorsEventBusResponseHandler;
import com.talbero.control.eventbus.processors.IEventBusMessageProcessingTimeCallback;
import com.talbero.control.eventbus.processors.TimingEventBusResponseHandlerWrapper;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.control.util.SystemResourceUsageMonitor;
import com.talbero.control.util.SystemResourceUsageProbe;
import com.talbero.framework.eventbus.api.IEventBusBaseResponseHandler;
import com.talbero.framework.eventbus.api.IEventBusClient;
import com.talbero.framework.eventbus.api.IEventBusResponseHandler;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

/**
 * Measures the resources used when loading drive time status data from the AutoDb database into memory
 * and into the waterside drive time cache, directly, partitioned, through the event bus and through Mule.
 */
public class DriveTimeStatusEventPerformanceSaTest extends BaseControlTestCase {
    public DriveTimeStatusEventPerformanceSaTest(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Times N x N direct puts of generated pairs into the cache, with no database involved. It
     * allows at most 30000 ms of clock time and 650 MB of memory growth, then checks that exactly
     * N_SQUARED distinct keys are present.
     */
    public void testDirectHazelcastLoadPerformance() throws BizViolation {
        SystemResourceUsageMonitor systemResourceUsageMonitor =
                new SystemResourceUsageMonitor()
                        .registerMaximumDeltaAllowedRule("RESOURCE_CLOCK_TIME_MILLIS", 30000L)
                        .registerMaximumDeltaAllowedRule("RESOURCE_MEMORY_MB", 650.0);
        systemResourceUsageMonitor.start();

        // The value stored for each pair is its row-major index. For example, from 2 and to 3 with
        // N = 1000 stores 2003 under the key for TP2 and TP3.
        for (int from = 0; from < N; from++) {
            for (int to = 0; to < N; to++) {
                addEntryToWatersideDriveTimeCache(TP_NAME_PREFIX + from, TP_NAME_PREFIX + to, from * N + to);
            }
        }

        // Stopping the monitor before the size check keeps the key set scan out of the measured
        // interval.
        systemResourceUsageMonitor.stop();

        LogUtils.forceLogAtInfo(LOGGER, String.format("systemResourceUsageProbe(%s)", systemResourceUsageMonitor));
        Collection<String> violations = systemResourceUsageMonitor.getResourceUsageRuleViolations();
        // The violation messages become the assertion text, so only an empty collection passes.
        _assertionCollector.assertTrue(violations.toString(), violations.isEmpty());

        // Each of the 1000 x 1000 pairs gives a distinct compound key, so 1,000,000 entries are
        // expected. That count holds only because setUp emptied the cache first.
        int actualEntriesObserved = getCurrentWatersizeCacheSize();
        int expectedEntriesObserved = N_SQUARED;
        if (actualEntriesObserved != expectedEntriesObserved) {
            _assertionCollector.fail(String.format("wrong number of entries observed in hazelcast(%s != %s)",
                    actualEntriesObserved, expectedEntriesObserved));
        }

        assertTested();
    }

    /**
     * Publishes M x M drive time events from a separate thread, then waits for the cache to reach
     * M_SQUARED entries filled by whatever consumes those events.
     */
    public void notestEventBusHazelcastLoadPerformance() throws InterruptedException, BizViolation {
        // Passing 0 asks for 0 x 0 rows. This empties DRIVE_TIME_STATUS, or leaves it untouched if
        // it is already empty.
        repopulateAutoDbDriveTimeStatusTableData(0);
        // M is 20, so the publisher sends 400 events.
        TestDriveTimeStatusUpdateEventBusPublisher testPublisher = new TestDriveTimeStatusUpdateEventBusPublisher(M);
        Thread driveTimeEventThread = new Thread(testPublisher);

        // Only clock time has a rule here, capped at the same 420000 ms used as the polling
        // deadline below. start() returns the monitor, which keeps the chain intact.
        SystemResourceUsageMonitor systemResourceUsageMonitor =
                new SystemResourceUsageMonitor()
                        .registerMaximumDeltaAllowedRule("RESOURCE_CLOCK_TIME_MILLIS", MAX_WAIT_FOR_EB_LOAD_TEST_MILLIS)
                        .start();
        driveTimeEventThread.start();

        long timeoutTimeMillis = ArgoUtils.timeNowMillis() + MAX_WAIT_FOR_EB_LOAD_TEST_MILLIS;
        // Polls once a second until 400 entries are present. On timeout the loop logs and breaks,
        // so the assertions below still report the shortfall.
        while (getCurrentWatersizeCacheSize() < M_SQUARED) {
            if (ArgoUtils.timeNowMillis() > timeoutTimeMillis) {
                LOGGER.error("test timed out");
                break;
            }
            Thread.sleep(1000);
        }
        // join waits only for publication to finish, not for the published events to be processed.
        driveTimeEventThread.join();

        Collection<String> violations = systemResourceUsageMonitor.getResourceUsageRuleViolations();
        _assertionCollector.assertTrue(violations.toString(), violations.isEmpty());

        int actualEntriesObserved = getCurrentWatersizeCacheSize();
        int finalSize;
        // If the count is already complete, no extra wait is needed. Otherwise a 5000 ms grace
        // period lets late events land before the final read.
        if (M_SQUARED == actualEntriesObserved) {
            finalSize = M_SQUARED;
        } else {
            Thread.sleep(FINAL_TRICKLE_IN_WAIT_MILLIS);
            finalSize = getCurrentWatersizeCacheSize();
        }

        LogUtils.forceLogAtInfo(LOGGER,
                                String.format("finalSize(%s), systemResourceUsageMonitor(%s), testPublisher(%s)",
                                              finalSize,
                                              systemResourceUsageMonitor,
                                              testPublisher));

        // A change between the two reads shows events were still arriving. For example, 380 then
        // 400 means the last 20 came in during the grace period.
        if (finalSize != actualEntriesObserved) {
            LogUtils
                    .forceLogAtInfo(LOGGER,
                                    String.format(
                                            "NOTE: event bus messages are still being processed; cache size increased from(%s) to(%s) within the last(%s ms)",
                                            actualEntriesObserved, finalSize, FINAL_TRICKLE_IN_WAIT_MILLIS));
        }

        // M * M equals M_SQUARED, 400. The check uses finalSize rather than the earlier count, so
        // entries that arrive within the grace period still pass.
        _assertionCollector
                .assertEquals("cache was not filled with expected number of entries", M * M, finalSize);

        assertTested();
    }

    /**
     * Reads all N x N rows of DRIVE_TIME_STATUS in one query into _inMemoryDriveTimeData, with
     * limits of 120000 ms and 650 MB.
     */
    public void testNonPartitionedLoadOfDriveTimeDataFromAutoDb() throws BizViolation {
        repopulateAutoDbDriveTimeStatusTableData(N);
        assertLoadAutoDbDriveTimeStatusTableDataUsedResources(120000L,
                                                              650.0,
                                                              N,
                                                              new Runnable() {
                                                                  // toString names the loader in the start and finish
                                                                  // log lines of the resource check.
                                                                  @Override
                                                                  public String toString() {
                                                                      return "loadDriveTimeDataWithoutPartition";
                                                                  }

                                                                  @Override
                                                                  public void run() {
                                                                      loadDriveTimeDataWithoutPartition();
                                                                  }
                                                              });
    }

    /**
     * Runs the partitioned read with a processor that only logs each partition's size and drops
     * the rows. This measures the queries without any cache writes.
     */
    public void testPartitionedLoadOfDriveTimeDataFromAutoDbIntoMemory() throws BizViolation {
        Function<List<?>, Void> loadPartitionIntoBitBucketProcessor = new Function<List<?>, Void>() {
            @Override
            public @Nullable Void apply(List<?> inObjects) {
                LogUtils.forceLogAtDebug(LOGGER,
                                         String.format("discarding(%s) partition record(s) read",
                                                       inObjects.size()));
                // With Void as the result type, null is the only value that can be returned.
                return null;
            }
        };

        repopulateAutoDbDriveTimeStatusTableData(N);
        assertLoadAutoDbDriveTimeStatusTableDataUsedResources(120000L,
                                                              650.0,
                                                              N,
                                                              new Runnable() {
                                                                  @Override
                                                                  public String toString() {
                                                                      return "loadDriveTimeDataWithPartition";
                                                                  }

                                                                  @Override
                                                                  public void run() {
                                                                      loadDriveTimeDataWithPartition(
                                                                              loadPartitionIntoBitBucketProcessor);
                                                                  }
                                                              });
    }

    /**
     * Same partitioned read, but each partition's rows are copied into the waterside cache. Both
     * the query cost and the cache cost fall under the 120000 ms and 650 MB limits.
     */
    public void testPartitionedLoadOfDriveTimeDataFromAutoDbIntoHazelcast() throws BizViolation {
        Function<List<?>, Void> loadPartitionIntoHazelcastProcessor = new Function<List<?>, Void>() {
            private SystemResourceUsageProbe _systemResourceUsageProbe;

            @Override
            public @Nullable Void apply(List<?> inDriveTimePartition) {
                LogUtils.forceLogAtDebug(LOGGER,
                                         String.format("pushing(%s) records for partition into hazelcast",
                                                       inDriveTimePartition.size()));

                // The probe is created on the first partition and kept across calls. Each final
                // observation therefore shows usage accumulated since the first partition, not per
                // partition.
                if (_systemResourceUsageProbe == null) {
                    _systemResourceUsageProbe =
                            new SystemResourceUsageProbe()
                                    .registerObservedResources("RESOURCE_CLOCK_TIME_MILLIS", "RESOURCE_MEMORY_MB");
                    _systemResourceUsageProbe.observeInitialResourceUsage();
                    LogUtils.forceLogAtDebug(LOGGER, String.format("initial(%s)", _systemResourceUsageProbe));
                }

                for (Object driveTimeRecord : inDriveTimePartition) {
                    // Rows from queryForList are expected to be column-name maps. Anything else is
                    // logged and skipped, which leaves that pair out of the cache.
                    if (!(driveTimeRecord instanceof Map)) {
                        LOGGER.error(String.format("not a map entry(%s)", driveTimeRecord));
                        continue;
                    }

                    Map<?, ?> driveTimeRecordMap = (Map<?, ?>) driveTimeRecord;
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("processing(%s)", driveTimeRecordMap));
                    }

                    // These column names match the ones written by
                    // repopulateAutoDbDriveTimeStatusTableData. The stored value is the 15-bit
                    // drive time as an int.
                    Number driveTime = (Number) driveTimeRecordMap.get("DRIVE_TIME");
                    String fromTp = (String) driveTimeRecordMap.get("FROM_TP_ID");
                    String toTp = (String) driveTimeRecordMap.get("TO_TP_ID");
                    addEntryToWatersideDriveTimeCache(fromTp, toTp, driveTime.intValue());
                }

                _systemResourceUsageProbe.observeFinalResourceUsage();
                LogUtils.forceLogAtDebug(LOGGER, String.format("cumulative(%s)", _systemResourceUsageProbe));

                return null;
            }
        };

        repopulateAutoDbDriveTimeStatusTableData(N);
        assertLoadAutoDbDriveTimeStatusTableDataUsedResources(120000L,
                                                              650.0,
                                                              N,
                                                              new Runnable() {
                                                                  @Override
                                                                  public String toString() {
                                                                      return "loadDriveTimeDataWithPartition";
                                                                  }

                                                                  @Override
                                                                  public void run() {
                                                                      loadDriveTimeDataWithPartition(
                                                                              loadPartitionIntoHazelcastProcessor);
                                                                  }
                                                              });
    }

    /**
     * Loads through the Mule flow with a tighter 60000 ms clock limit and a looser 700 MB memory
     * limit. Unlike the other database tests it does not rebuild the table first, so it reads
     * whatever rows are present.
     */
    public void testPartitionedLoadIntoHazelcastUsingMule() throws Exception {
        assertLoadAutoDbDriveTimeStatusTableDataUsedResources(60000L,
                                                              700.0,
                                                              N,
                                                              new Runnable() {
                                                                  @Override
                                                                  public String toString() {
                                                                      return "loadDriveTimeDataWithPartitionUsingMule";
                                                                  }

                                                                  @Override
                                                                  public void run() {
                                                                      // Runnable.run cannot throw checked exceptions, so
                                                                      // they are logged and recorded as a failure here, and
                                                                      // the resource checks still run on whatever was done
                                                                      // before the failure.
                                                                      try {
                                                                          loadDriveTimeDataWithPartitionUsingMule();
                                                                      } catch (InterruptedException | MuleException | TimeoutException e) {
                                                                          LOGGER.error(ExceptionUtils
                                                                                               .getCaughtThrowableMessage(
                                                                                                       e,
                                                                                                       "failed"), e);
                                                                          _assertionCollector.fail(String.format(
                                                                                  "loadDriveTimeDataWithPartitionUsingMule failed(%s)",
                                                                                  e));
                                                                      }
                                                                  }
                                                              });
    }

    @Override
    protected void setUp() throws Exception {
        LogUtils.forceLogAtInfo(LOGGER, "invoking base setUp()");
        super.setUp();
        LogUtils.forceLogAtInfo(LOGGER, "returned from base setUp()");

        // Reset so that a loader which never sets the list is counted as 0 rows in memory by the
        // resource check.
        _inMemoryDriveTimeData = null;
        AutomationTestUtils.disableAutomationFeatures();
        // The replicated cache is emptied here so each test starts counting from zero entries.
        _watersideDriveTimeCache = getEmptyDriveTimeCache(CONTROL_DRIVE_TIMES_WATERSIDE);
        // The key set of the cache's Map form is kept, and getCurrentWatersizeCacheSize reads it
        // for each size check.
        _watersideDriveTimeCacheAsSet = ((Map<?, ?>) _watersideDriveTimeCache.unwrap(Map.class)).keySet();

        JdbcEciAdapter jdbcEciAdapter =
                EciAdapterHelper.getEciAdapterFactory()
                        .getEciAdapter(JdbcEciAdapter.class,
                                       EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
        final String adapterType = jdbcEciAdapter.getProperty("type");
        // Setup fails when the autodb adapter's type is among the enabled adapter types. The
        // adapter must be configured, which supplies its JDBC settings, but not enabled.
        if (EciConfigurationHelper.getEnabledEciAdapterTypes().contains(adapterType)) {
            fail("this test currently must be run with an AUTODB adapter configured but not enabled");
        }
        // Table counts, truncation, inserts and the JDBC queries all go through this helper.
        _databaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);

        LOGGER.debug(String.format("initial cache size(%s)", getCurrentWatersizeCacheSize()));
    }

    @Override
    protected void tearDown() throws Exception {
        // Stops the Mule context before the base teardown. This runs after every test, including
        // those that never load a context.
        _muleTestContextManager.stopMuleContext();
        super.tearDown();
    }

    private static void assertTested() {
    }

    @NotNull
    private static String getCompoundKey(String inFirstKey, String inSecondKey) {
        // Each name is left-padded with zeros to 7 characters, so TP1 and TP23 give
        // 0000TP1000TP23. Names longer than 7 are not cut, because leftPad only adds characters.
        int nameSize = 7; // fixed width of each zero padded name within the compound key

        return StringUtils.leftPad(inFirstKey, nameSize, "0") + StringUtils.leftPad(inSecondKey, nameSize, "0");
    }

    private void setMuleDriveTimeStatusWriter(@NotNull IDriveTimeStatusWriter inDriveTimeStatusWriter) {
        // Looks up the entry processor bean in the loaded Mule context. checkNotNull throws
        // NullPointerException, with the bean name in the message, when the lookup returns null.
        DriveTimeStatusLoader dtsEntryProcessorBean =
                Preconditions.checkNotNull(
                        (DriveTimeStatusLoader) _muleTestContextManager.lookupMuleObject(
                                MULE_DTS_ENTRY_PROCESSOR_BEAN_NAME),
                        "Mule bean(%s) not found",
                        MULE_DTS_ENTRY_PROCESSOR_BEAN_NAME);
        dtsEntryProcessorBean.setDriveTimeStatusWriter(inDriveTimeStatusWriter);
    }

    /**
     * Write path used by the direct loop, the cache partition processor and the Mule writer.
     */
    private void addEntryToWatersideDriveTimeCache(@NotNull String inFromTp, @NotNull String inToTp,
                                                   @Nullable Object inData) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("putting(%s,%s,%s)",
                                       inFromTp,
                                       inToTp,
                                       inData));
        }

        // A repeated from/to pair maps to the same key, so the cache size counts distinct pairs
        // rather than puts.
        _watersideDriveTimeCache.put(getCompoundKey(inFromTp, inToTp), inData);
    }

    @NotNull
    private IDriveTimeStatusWriter getHazelcastDriveTimeStatusWriter() {
        // Adapter that lets the Mule entry processor bean write straight into the waterside cache.
        return new IDriveTimeStatusWriter() {
            @Override
            public void putDriveTimeStatusEntry(@NotNull String inFromTpId,
                                                @NotNull String inToTpId,
                                                @Nullable Object inData) {
                addEntryToWatersideDriveTimeCache(inFromTpId, inToTpId, inData);
            }
        };
    }

    private void loadDriveTimeDataWithoutPartition() {
        // The whole table arrives as one list, so memory growth here reflects all N x N rows at
        // once.
        _inMemoryDriveTimeData =
                _databaseHelper.queryForList(String.format("select * from %s", "DRIVE_TIME_STATUS"));
    }

    /**
     * Splits the table by a hashed key and reads one partition at a time, passing each partition's
     * rows to the given processor. One probe is reused, and each initial/final pair of
     * observations measures one query.
     */
    private void loadDriveTimeDataWithPartition(@NotNull Function<List<?>, Void> inDriveTimeStatusPartitionListProcessor) {
        SystemResourceUsageProbe systemResourceUsageProbe =
                new SystemResourceUsageProbe()
                        .registerObservedResources("RESOURCE_CLOCK_TIME_MILLIS")
                        .registerObservedResources("RESOURCE_MEMORY_MB");

        //
        // strategy: perform these DB queries:
        //
        // query1:
        //  number of records in DRIVE_TIME_STATUS
        //
        // query2:
        //  select
        //      <mssql specific partition key>,
        //      count(<mssql specific partition key>) PARTITION_SIZE
        //      from (select <mssql specific partition key (hashBytes('md4', from_tp_id + to_tp_id) & <partition mask>)
        //         from DRIVE_TIME_STATUS)
        //      as b
        //      group by <mssql specific partition key>
        //
        // query3:
        //  select *
        //      from DRIVE_TIME_STATUS
        //      where (<mssql specific partition key (hashBytes('md4', from_tp_id + to_tp_id) & <partition mask>) = <partition id>)
        //

        systemResourceUsageProbe.observeInitialResourceUsage();
        // The row count decides how many partitions to aim for.
        long query1ResultCount = getNumberOfRecordsInDriveTimeStatusTable();
        systemResourceUsageProbe.observeFinalResourceUsage();
        LogUtils.forceLogAtInfo(LOGGER,
                                String.format("query1 result(%s), systemResourceUsage(%s)",
                                              query1ResultCount,
                                              systemResourceUsageProbe));

        // Integer division: 1,000,000 rows give 100 partitions, and fewer than 10000 rows give 0.
        final long numberOfPartitions = query1ResultCount / OPTIMAL_PARTITION_SIZE_RECORDS;
        LogUtils
                .forceLogAtInfo(LOGGER,
                                String.format("number of partitions(%s) calculated for size(%s) records",
                                              numberOfPartitions,
                                              query1ResultCount));

        // calculate the partitioning: the partition key is the hash of the key pair masked by the smallest
        //  power of two that is not below the desired number of partitions, minus one. for example, for
        //  6 partitions the mask is 7 (3 bits), giving partition ids 0,...,7.
        int partitionMask = 1;
        // For 100 partitions the mask doubles through 1, 2, 4, and so on, stopping at 128. With 0
        // or 1 partitions it stays 1, so the mask minus one is 0 and every row falls in partition
        // 0.
        while (partitionMask < numberOfPartitions) {
            partitionMask <<= 1;    // 1, 2, 4, 8, ...
        }
        // With mask 128 this gives hashBytes('md4', from_tp_id + to_tp_id) & 127, so partition ids
        // run from 0 to 127.
        String partitionPredicateExpression = String.format(DBQUERY_PARTITIONID_FN_SQLSERVER, partitionMask - 1);

        // Fills the placeholder left in DBQUERY_QUERY2_PARTITION_SIZES. The query returns one row
        // per partition id that has rows, together with its count.
        String query2PartitionSizesSql = String.format(DBQUERY_QUERY2_PARTITION_SIZES, partitionPredicateExpression);
        LogUtils.forceLogAtInfo(LOGGER, String.format("performing query2(%s)", query2PartitionSizesSql));
        systemResourceUsageProbe.observeInitialResourceUsage();
        List<?> query2PartitionSizesResults = _databaseHelper.queryForList(query2PartitionSizesSql);
        systemResourceUsageProbe.observeFinalResourceUsage();
        LogUtils.forceLogAtInfo(LOGGER, String.format("query2 systemResourceUsage(%s)", systemResourceUsageProbe));

        LogUtils
                .forceLogAtInfo(LOGGER, String.format("query3: %s partition(s)", query2PartitionSizesResults.size()));
        // Only ids returned by query2 are read, so empty partitions cost no query.
        for (Object query2PartitionSizesResult : query2PartitionSizesResults) {
            // The Java assert runs only when assertions are enabled. Otherwise a non-Map row fails
            // at the cast below with ClassCastException.
            assert query2PartitionSizesResult instanceof Map;
            Map<?, ?> query2PartitionSizesResultMap = (Map<?, ?>) query2PartitionSizesResult;
            LogUtils.forceLogAtInfo(LOGGER, String.format("query2PartitionSizesResult(%s)", query2PartitionSizesResult));

            // use partition id as a query predicate to read the data
            String query3Sql = String.format("select * from %s where %s = %s",
                                             "DRIVE_TIME_STATUS",
                                             partitionPredicateExpression,
                                             query2PartitionSizesResultMap.get(DBQUERY_COLUMN_PARTITION_ID));
            // The expression used in query2 also serves as the WHERE predicate, so each row
            // belongs to exactly one partition's query. For id 5 the predicate reads
            // hashBytes('md4', from_tp_id + to_tp_id) & 127 = 5.
            LogUtils.forceLogAtInfo(LOGGER, String.format("performing query3(%s)", query3Sql));
            systemResourceUsageProbe.observeInitialResourceUsage();
            // Overwritten for each partition, so after the loop it holds only the last partition's
            // rows. That is what the resource check later counts as in memory.
            _inMemoryDriveTimeData = _databaseHelper.queryForList(query3Sql);
            systemResourceUsageProbe.observeFinalResourceUsage();
            LogUtils
                    .forceLogAtInfo(LOGGER, String.format("query3 result(%s) records, systemResourceUsageProbe(%s)",
                                                          _inMemoryDriveTimeData.size(),
                                                          systemResourceUsageProbe));

            // hand the partition's records to the processor supplied by the caller
            inDriveTimeStatusPartitionListProcessor.apply(_inMemoryDriveTimeData);
        }
    }

    /**
     * Loads the drive time status data through a Mule flow whose entry processor writes into the waterside
     * drive time cache, and checks the number reported in the reply.
     */
    private void
    loadDriveTimeDataWithPartitionUsingMule()
            throws TimeoutException, InterruptedException, MuleException {
        // The context must be loaded before the bean lookup can succeed. The writer is installed
        // after loading, and before the context is started and sent the message.
        _muleTestContextManager.loadMuleContext("testdata/esb/autodb/drive-time-status.xml");
        setMuleDriveTimeStatusWriter(getHazelcastDriveTimeStatusWriter());
        _muleTestContextManager.startMuleContext();
        // Sends a null payload to the in-VM endpoint and takes the returned value as the flow's
        // reply.
        Object messageReply = _muleTestContextManager.sendMuleMessage("vm://testLoadDriveTimeStatusDataEndpoint",
                                                                      null);
        LogUtils.forceLogAtInfo(LOGGER, String.format("reply(%s)", messageReply));
        // A reply that is not a Number, including null, records one failure and skips the count
        // check.
        if (!(messageReply instanceof Number)) {
            _assertionCollector.fail(String.format("reply(%s) is not a Number", messageReply));
            return;
        }
        _assertionCollector.assertEquals(128, ((Number) messageReply).intValue());
    }

    private long getNumberOfRecordsInDriveTimeStatusTable() {
        // Used before and after the table rebuild, and to size the partitions.
        long recordCount = _databaseHelper.getNumberOfRecords("DRIVE_TIME_STATUS");
        LogUtils.forceLogAtInfo(LOGGER,
                                String.format("found(%s) drive time status records in the AutoDb database",
                                              recordCount));
        return recordCount;
    }

    /**
     * Makes the table hold one row per ordered pair of inNumberOfTps transfer points. It rebuilds
     * the table from empty whenever the row count differs.
     */
    private void repopulateAutoDbDriveTimeStatusTableData(int inNumberOfTps) {
        int requestedCount = inNumberOfTps * inNumberOfTps;
        long currentCount = getNumberOfRecordsInDriveTimeStatusTable();
        // Only the row count is compared, so a table with the right count but different contents
        // is kept as it is.
        if (currentCount == requestedCount) {
            LogUtils
                    .forceLogAtInfo(LOGGER,
                                    String.format(
                                            "not (re)populating AutoDb drive time table; already has data for(%s) transfer points...",
                                            inNumberOfTps));
            return;
        }

        LogUtils.forceLogAtInfo(LOGGER,
                                String.format("started (re)population of AutoDb drive time table for(%s) transfer points...",
                                              inNumberOfTps));
        // Truncating first means the inserts start from an empty table. The assertion stops the
        // run if rows remain after truncation.
        _databaseHelper.truncateTable("DRIVE_TIME_STATUS");
        assertEquals(0L, getNumberOfRecordsInDriveTimeStatusTable());

        // generate table rows using the "traditional"/direct row insertion mechanism
        SqlTableInsertionHelper sqlTableInsertionHelper =
                new SqlTableInsertionHelper(_databaseHelper.getDataSource(), "DRIVE_TIME_STATUS")
                        .setBatchBufferSize(10000)
                        .setQuietOperation(true);
        // The probe captures memory and clock time from here to the completion log line, covering
        // the whole insertion loop.
        SystemResourceUsageProbe systemResourceUsageProbe =
                new SystemResourceUsageProbe()
                        .registerObservedResources("RESOURCE_MEMORY_MB", "RESOURCE_CLOCK_TIME_MILLIS")
                        .observeInitialResourceUsage();

        // One map is reused for every row. Each put replaces the previous row's three values
        // before insertRecord is called.
        Map<String, Object> driveTimeStatusMap = new HashMap<>(4);
        LogUtils.forceLogAtDebug(LOGGER,
                                 String.format("starting population of AutoDb drive time table with(%s) entries...",
                                               inNumberOfTps));
        for (int from = 0; from < inNumberOfTps; from++) {
            for (int to = 0; to < inNumberOfTps; to++) {
                // drive times are kept within 15 bits
                driveTimeStatusMap.put("FROM_TP_ID", TP_NAME_PREFIX + from);
                driveTimeStatusMap.put("TO_TP_ID", TP_NAME_PREFIX + to);
                // Masking with 0x7fff keeps the low 15 bits, a range of 0 to 32767. For example,
                // from 40 and to 0 with 1000 points gives 40000 & 32767 = 7232.
                driveTimeStatusMap.put("DRIVE_TIME", (from * inNumberOfTps + to) & 0x7fff);
                sqlTableInsertionHelper.insertRecord(driveTimeStatusMap);
            }

            // Progress is logged after every 100 source transfer points, which is every 100 x
            // inNumberOfTps rows.
            if ((from + 1) % 100 == 0) {
                LogUtils.forceLogAtDebug(LOGGER, String.format("completed(%s)...", from + 1));
            }
        }
        // flush sends any rows still held in the 10000-row batch buffer before the final count is
        // checked.
        sqlTableInsertionHelper.flush();
        LogUtils.forceLogAtInfo(LOGGER,
                                String.format(
                                        "completed population of drive time table with(%s) entries, systemResourceUsageProbe(%s)",
                                        inNumberOfTps,
                                        systemResourceUsageProbe));

        // The final count must equal inNumberOfTps squared, for example 1,000,000 for N.
        assertEquals(requestedCount, getNumberOfRecordsInDriveTimeStatusTable());
    }

    /**
     * Runs the loader synchronously between the monitor's start and stop, then logs the in-memory
     * and cache counts. Any rule violation becomes a single collector failure.
     */
    private void assertLoadAutoDbDriveTimeStatusTableDataUsedResources(long inMaximumAllowedClockTimeMillis,
                                                                       double inMaximumAllowedMbUsed,
                                                                       int inNumberOfTps,
                                                                       @NotNull Runnable inDriveTimeDataLoader) {
        LogUtils
                .forceLogAtInfo(LOGGER, String.format("started loading AutoDb data into N4 using(%s)...",
                                                      inDriveTimeDataLoader));
        // The probe passed in observes CPU time, which has no limit. The two rules cap clock time
        // and memory growth.
        SystemResourceUsageMonitor systemResourceUsageMonitor =
                new SystemResourceUsageMonitor(new SystemResourceUsageProbe("RESOURCE_CPU_TIME_NANOS"))
                        .registerMaximumDeltaAllowedRule("RESOURCE_CLOCK_TIME_MILLIS", inMaximumAllowedClockTimeMillis)
                        .registerMaximumDeltaAllowedRule("RESOURCE_MEMORY_MB", inMaximumAllowedMbUsed);
        systemResourceUsageMonitor.start();
        // The loader runs on this thread, so everything it does falls inside the measured
        // interval.
        inDriveTimeDataLoader.run();
        systemResourceUsageMonitor.stop();
        LogUtils.forceLogAtInfo(LOGGER, String.format("finished loading AutoDb data into N4 using(%s)...",
                                                      inDriveTimeDataLoader));

        // A loader that never sets the list is counted as 0.
        int driveTimeStatusEntriesInMemory = _inMemoryDriveTimeData == null ? 0 : _inMemoryDriveTimeData.size();
        int driveTimeStatusEntriesInCache = getCurrentWatersizeCacheSize();
        LogUtils
                .forceLogAtInfo(LOGGER,
                                String.format(
                                        "assertLoadAutoDbDriveTimeStatusTableDataUsedResources(inNumberOfTps(%s), driveTimeStatusEntriesInMemory(%s), driveTimeStatusEntriesInCache(%s), systemResourceUsageProbe(%s))",
                                        inNumberOfTps,
                                        driveTimeStatusEntriesInMemory,
                                        driveTimeStatusEntriesInCache,
                                        systemResourceUsageMonitor));

        // The in-memory and cache counts above are only logged. Only rule violations fail the
        // test, with their messages joined into one string.
        Collection<String> systemResourceUsageViolations = systemResourceUsageMonitor.getResourceUsageRuleViolations();
        if (!systemResourceUsageViolations.isEmpty()) {
            _assertionCollector.fail(systemResourceUsageViolations.toString());
        }
    }

    /**
     * Returns the replicated drive time cache for the given identifier and the ECI yard, cleared of all entries.
     *
     * @param inDriveTimeCacheIdentifier identifier of the memory cache to retrieve
     * @return empty/newly cleared cache with this identifier
     * @throws BizViolation if the ECI yard key cannot be determined
     */
    @NotNull
    private ICache<Object, Object> getEmptyDriveTimeCache(@NotNull String inDriveTimeCacheIdentifier)
            throws BizViolation {
        // The cache name is the identifier followed by the ECI yard key. For the waterside cache
        // this is CONTROL:DRIVE_TIMES_WATERSIDE plus that key.
        ICache<Object, Object> driveTimeCache =
                Caching.getCacheManager()
                        .getReplicatedCache(inDriveTimeCacheIdentifier + _eciEventHelper.getEciYardGkey());
        // Clears entries left by earlier runs so counts start from zero.
        driveTimeCache.removeAll();
        return driveTimeCache;
    }

    private int getCurrentWatersizeCacheSize() {
        // Counts keys in the set captured in setUp, so it depends on setUp having run.
        return _watersideDriveTimeCacheAsSet.size();
    }

    // data management; N is the number of transfer points for the direct and database loads (N x N entries);
    //  M is the number of transfer points for the event bus load (M x M entries)
    private static final int N = 1000;
    /**
     * 1,000,000 pairs for the direct and database loads.
     */
    private static final int N_SQUARED = N * N;
    /**
     * 20 transfer points, giving 400 events for the event bus load.
     */
    private static final int M = N / 50;
    private static final int M_SQUARED = M * M;
    private static final String CONTROL_DRIVE_TIMES_WATERSIDE = "CONTROL:DRIVE_TIMES_WATERSIDE";
    /**
     * 420000 ms, used both as the polling deadline and as the clock time limit.
     */
    private static final long MAX_WAIT_FOR_EB_LOAD_TEST_MILLIS = 420000;
    /**
     * Extra wait before the final cache count in the event bus test.
     */
    private static final long FINAL_TRICKLE_IN_WAIT_MILLIS = 5000;
    /**
     * Target rows per partition. Dividing the row count by it gives the wanted number of
     * partitions.
     */
    private static final long OPTIMAL_PARTITION_SIZE_RECORDS = 10000;
    /**
     * Prefix for generated transfer point names, TP0 to TP999 for N.
     */
    private static final String TP_NAME_PREFIX = "TP";

    // partition query column aliases and the SQL Server specific partition id expression
    private static final String DBQUERY_COLUMN_PARTITION_ID = "PARTITION_ID";
    /**
     * Alias for the per-partition row count. The partition loop only logs it as part of the row
     * map.
     */
    private static final String DBQUERY_COLUMN_PARTITION_SIZE = "PARTITION_SIZE";
    /**
     * The %s takes the mask minus one, such as 127. ANDing the hash with it gives the partition
     * id.
     */
    private static final String DBQUERY_PARTITIONID_FN_SQLSERVER = "hashBytes('md4', from_tp_id + to_tp_id) & %s";
    /**
     * Name of the Mule bean, a DriveTimeStatusLoader, whose writer is replaced.
     */
    private static final String MULE_DTS_ENTRY_PROCESSOR_BEAN_NAME = "dtsEntryProcessorBean";

    // the resulting query keeps a %s placeholder in its inner select, to be filled with the partition id
    //  expression before it is passed to the database
    private static final String DBQUERY_QUERY2_PARTITION_SIZES =
            String.format("select %1$s, count(%1$s) %2$s from(select %%s %1$s from %3$s) as b group by %1$s",
                          DBQUERY_COLUMN_PARTITION_ID,
                          DBQUERY_COLUMN_PARTITION_SIZE,
                          "DRIVE_TIME_STATUS");

    private static final Logger LOGGER =
            Logger.getLogger(DriveTimeStatusEventPerformanceSaTest.class);

    /**
     * Built when the test object is created, from the same autodb adapter id that setUp resolves.
     * It supplies the yard key for the cache name and creates the published events.
     */
    private final EciEventHelper _eciEventHelper =
            new EciEventHelper(
                    EciConfigurationHelper
                            .getRequiredUniqueAdapterIdForType("autodb", "teams"));
    /**
     * Created once per test object. The Mule test loads its context, and tearDown stops it.
     */
    private final MuleTestContextManager _muleTestContextManager = new MuleTestContextManager();
    /**
     * Set in setUp. This field and the key set below back every size check.
     */
    private ICache<Object, Object> _watersideDriveTimeCache;
    private Collection<?> _watersideDriveTimeCacheAsSet;
    /**
     * Set in setUp from the autodb JDBC adapter.
     */
    private EcsDbDatabaseHelper _databaseHelper;
    /**
     * Holds the last list read by a loader, and is reset to null in setUp.
     */
    private List<?> _inMemoryDriveTimeData;

    /**
     * Publishes one drive time status updated event per ordered pair of transfer points. Through a
     * shared callback it records how many events were processed and their total processing time.
     */
    private class TestDriveTimeStatusUpdateEventBusPublisher implements Runnable {
        private TestDriveTimeStatusUpdateEventBusPublisher(int inNumberOfTps) {
            _numberOfTps = inNumberOfTps;
            // The no-errors handler is created once and wrapped by every timing handler this
            // publisher creates.
            _assertNoErrorsEventBusResponseHandler = new AssertNoErrorsEventBusResponseHandler();
        }

        @Override
        public String
        toString() {
            final double averageProcessingTime;
            final long cumulativeProcessingTime = getCumulativeProcessingTime();
            final long numberOfProcessedEvents = getNumberOfProcessedEvents();
            // The average is total time divided by processed events, as a double. Before any event
            // is processed this is 0.0 / 0, which gives NaN.
            averageProcessingTime = (double) cumulativeProcessingTime / numberOfProcessedEvents;

            return String.format(
                    "numberOfTps(%s),cumulativeProcessingTime(%s),numberOfProcessedEvents(%s),averageProcessingTime(%s)",
                    _numberOfTps, cumulativeProcessingTime, numberOfProcessedEvents, averageProcessingTime);
        }

        @Override
        public void run() {
            // Publishing uses the eventBusPublisher bean from the portal application context.
            IEventBusClient eventBusClient =
                    (IEventBusClient) PortalApplicationContext.getBean("eventBusPublisher");
            // With 20 transfer points this gives 400 messages.
            int totalNumberOfMessages = _numberOfTps * _numberOfTps;
            SystemResourceUsageProbe systemResourceUsageProbe =
                    new SystemResourceUsageProbe().registerObservedResources("RESOURCE_CLOCK_TIME_MILLIS");
            LogUtils.forceLogAtInfo(LOGGER,
                                    String.format("starting publication of(%s) drive time event bus messages",
                                                  totalNumberOfMessages));
            systemResourceUsageProbe.observeInitialResourceUsage();

            for (int from = 0; from < _numberOfTps; from++) {
                for (int to = 0; to < _numberOfTps; to++) {
                    // The drive time value is the row-major index. For example, from 3 and to 4
                    // with 20 points gives 64.
                    IBusEvent
                            eciDriveTimeStatusUpdatedEvent =
                            createEciDriveTimeStatusUpdatedEvent(TP_NAME_PREFIX + from,
                                                                 TP_NAME_PREFIX + to,
                                                                 from * _numberOfTps + to);
                    // A new timing wrapper per event passes its measured processing time to the
                    // shared accumulating callback.
                    IEventBusBaseResponseHandler timingEventBusResponseHandlerWrapper =
                            new TimingEventBusResponseHandlerWrapper(_assertNoErrorsEventBusResponseHandler,
                                                                     _accumulatingEventBusMessageProcessingTimeCallback);
                    eventBusClient.publish(eciDriveTimeStatusUpdatedEvent, null, timingEventBusResponseHandlerWrapper);
                    LogUtils.forceLogAtInfo(LOGGER, String.format("event(%s)", eciDriveTimeStatusUpdatedEvent));
                }
            }

            // The delta covers publication only, not the processing of the events.
            systemResourceUsageProbe.observeFinalResourceUsage();
            LogUtils.forceLogAtInfo(LOGGER, String.format("took(%s ms) to publish(%s) drive time event bus messages",
                                                          systemResourceUsageProbe.getDeltaResourceUsage(
                                                                  "RESOURCE_CLOCK_TIME_MILLIS"),
                                                          totalNumberOfMessages));
        }

        public long getCumulativeProcessingTime() {
            return _cumulativeProcessingTime;
        }

        public long getNumberOfProcessedEvents() {
            return _numberOfProcessedEvents;
        }

        @NotNull
        private IBusEvent createEciDriveTimeStatusUpdatedEvent(@NotNull Serializable inFromTpId,
                                                               @NotNull Serializable inToTpId,
                                                               int inDriveTimeValue) {
            // A fresh map per event, so one event's attributes never carry into the next.
            Map<MetafieldId, Serializable> baseAttributes = getEciEventAttributes();
            baseAttributes.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_FROM_TP_ID, inFromTpId);
            baseAttributes.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TO_TP_ID, inToTpId);
            baseAttributes.put(EciBizMetafield.ECI_DRIVE_TIME_STATUS_TIME, inDriveTimeValue);

            return _eciEventHelper.createEciYardEvent(TestBusEventTypeEnum
                                                              .getEnum("ECI_DRIVE_TIME_STATUS_UPDATED"),
                                                      baseAttributes);
        }

        @NotNull
        private Map<MetafieldId, Serializable> getEciEventAttributes() {
            return new HashMap<>(16);
        }

        /**
         * Synchronized on the callback object so concurrent calls do not lose counts. Each call
         * adds one event and its processing time.
         */
        private final IEventBusMessageProcessingTimeCallback _accumulatingEventBusMessageProcessingTimeCallback =
                new IEventBusMessageProcessingTimeCallback() {
                    @Override
                    synchronized
                    public void
                    registerEventBusMessageProcessingTime(@NotNull IBusEvent inBusEvent,
                                                          long inProcessingTimeMillis) {
                        ++_numberOfProcessedEvents;
                        _cumulativeProcessingTime += inProcessingTimeMillis;
                    }
                };

        /**
         * Written only by the callback above, and read by the getters and toString.
         */
        private long _cumulativeProcessingTime;
        private long _numberOfProcessedEvents;
        private final IEventBusResponseHandler _assertNoErrorsEventBusResponseHandler;
        private final int _numberOfTps;
    }
}
