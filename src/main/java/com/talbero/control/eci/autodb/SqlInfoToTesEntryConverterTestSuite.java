package com.talbero.control.eci.autodb;

import static java.lang.String.format;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.database.EciDataSourceFactory;
import com.talbero.control.database.SqlInfoParser;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.framework.util.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test suite for {@code SqlInfoToTesEntryConverter}.
 * <p>
 * These tests share an AutoDb database.
 */
public class SqlInfoToTesEntryConverterTestSuite extends BaseTestCase {

  public SqlInfoToTesEntryConverterTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * The test approximates a TRM with many nodes updating the TRIGGER_EVENT_STATUS
   * table concurrently.
   * <p>
   * A table named "TRIGGER_EVENT_STATUS" is assumed to exist in the AutoDb database.
   *
   * @throws InterruptedException        if this thread is interrupted while waiting
   *                                     for task completion
   */
  public void testManyConcurrentTesUpdates() throws InterruptedException {
    final DataSource dataSource = getAutoDbDataSource();
    final NotificationGenerator notificationGenerator = new NotificationGenerator();
    // Every name in the mix gets a row first, because an update that matches no row still executes
    // without error and would be counted as a success.
    prepopulateTable(notificationGenerator.getNotificationMixEntryIterator(), dataSource);
    final ExecutorService executorService = Executors.newFixedThreadPool(N_NODES);
    final AtomicInteger updateCounter = new AtomicInteger(0);
    final EcsDbDatabaseHelper ecsDbDatabaseHelper = new EcsDbDatabaseHelper(dataSource, "autodb", "dummy");
    // Any database type other than Oracle gets the SQL Server time function.
    final String timeValueFn = DatabaseType.ORACLE.equals(ecsDbDatabaseHelper.databaseType())
        ? SQLSYSDATETIMEVALUEFN_ORACLE : SQLSYSDATETIMEVALUEFN_SQLSERVER;
    // %%s survives this format as %s, so the template takes the entry name in a second format
    // call. On Oracle it reads "update TRIGGER_EVENT_STATUS set SEQ = SEQ + 1, updated =
    // systimestamp where NAME = '%s'".
    final String tesNotificationSqlTemplate =
        String.format("update %1$s set %2$s = %2$s + 1, updated = %4$s where %3$s = '%%s'",
            "TRIGGER_EVENT_STATUS", "SEQ", "NAME", timeValueFn);
    // This is a long, while the counter is an int that is widened when compared in the final
    // assertion.
    long updateRequestCount = 0;
    for (int updateNo = 0; updateNo < N_UPDATES; ++updateNo) {
      /*
       * Each iteration of this outer loop submits one task to the executor service for
       * each distinct TES entry identifier in the TES notification batch produced by
       * the current iteration.
       */
      for (final String tesEntryIdentifier : notificationGenerator.getTesEntryIdentifiers()) {
        executorService.submit(new JdbcSqlExecutor(updateNo,
                String.format(tesNotificationSqlTemplate, tesEntryIdentifier), dataSource, updateCounter));
        ++updateRequestCount;
      }
    }
    LogUtils.forceLogAtInfo(LOGGER, String.format("all tasks submitted; %s update(s) requested", updateRequestCount));
    executorService.shutdown();
    LogUtils.forceLogAtInfo(LOGGER, "executor service shutdown; waiting for task completion");
    // This returns false on timeout rather than throwing, so the outcome is only logged here and
    // left to the assertion below.
    final boolean isTerminated = executorService.awaitTermination(MAX_COMPLETION_WAIT_SECS, TimeUnit.SECONDS);
    LogUtils.forceLogAtInfo(LOGGER, String.format("all tasks %s", isTerminated ? "completed" : "not completed; timeout"));
    // Interrupts any tasks still running after a timeout so that pool threads do not outlive the
    // test.
    executorService.shutdownNow();
    // The counter only rises after a statement executes. Any task that hit an SQLException or a
    // RuntimeException, or never ran before the timeout, leaves it short of the request count.
    assertEquals("update(s) failed", updateRequestCount, updateCounter.get());
  }

  /**
   * Generates TES notification batches.
   */
  private static class NotificationGenerator {

    /**
     * Adds to the SQL info entries of the {@code SqlInfoToTesEntryConverter} a random
     * number (possibly 0) of SQL info entries taken in turn from the collection of SQL
     * info entries in {@code NOTIFICATION_MIX}.
     *
     * @return the unique TES entry identifiers produced by the SQL info entries that
     * were added to the {@code SqlInfoToTesEntryConverter}
     */
    @NotNull
    private Set<String> getTesEntryIdentifiers() {
      SortedSet<String> tesEntryIdentifiers;
      synchronized (NOTIFICATION_MIX) {
        // The bound is redrawn on every test, so the count varies per call. Since Math.random() is
        // below 1, ii never passes 4, so at most five entries are added.
        for (int ii = 0; ii < Math.random() * 5; ++ii) {
          // Restarts the iterator when it runs out, so successive calls cycle through
          // NOTIFICATION_MIX endlessly in list order.
          if (!_notificationMixEntryIterator.hasNext()) {
            _notificationMixEntryIterator = NOTIFICATION_MIX.iterator();
          }
          _sqlInfos.add(_notificationMixEntryIterator.next().getNotification());
        }
        // Draining happens under the same lock as the adds because the converter reads the very
        // list filled above. The returned set is sorted, so repeated entries in one batch yield
        // one identifier.
        tesEntryIdentifiers = _sqlInfoToTesEntryConverter.drainTesEntryIdentifiers();
      }
      return tesEntryIdentifiers;
    }

    @NotNull
    private Iterator<NotificationMixEntry> getNotificationMixEntryIterator() {
      return NOTIFICATION_MIX.iterator();
    }

    NotificationGenerator() {
      _sqlInfos = new ArrayList<>();
      // The converter holds _sqlInfos itself, not a copy taken here, so anything added to
      // _sqlInfos later is seen at the next drain.
      _sqlInfoToTesEntryConverter = new SqlInfoToTesEntryConverter(_sqlInfos, Collections.emptyList());
    }

    /*
     * The notifications that getTesEntryIdentifiers() cycles through, in order.
     */
    private static final Collection<NotificationMixEntry> NOTIFICATION_MIX =
        ImmutableList.<NotificationMixEntry>builder()
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "AGV_COMMANDS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "AGV_CONTAINER_UPDATE")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "AGV_ORDERS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "AGV_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "AREA_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "ASC_COMMANDS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "ASC_ORDERS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "ASC_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "BERTH_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "DRIVE_TIME_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "QC_COMMANDS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "QC_ORDERS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "QC_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "QC_WORK_QUEUE_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "SPARCS_APPLICATION_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "ECS_APPLICATION_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "TEAMS_APPLICATION_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "TRANSFER_POINT_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "WORK_INSTRUCTION_STATUS")))
            .add(new NotificationMixEntry(new SqlInfoParser.Info(SqlInfoParser.Type.UPDATE, "WORK_QUEUE_BUFFER_STATUS")))
            .build();
    private final Collection<SqlInfoParser.Info> _sqlInfos;
    private final SqlInfoToTesEntryConverter _sqlInfoToTesEntryConverter;
    private Iterator<NotificationMixEntry> _notificationMixEntryIterator
        = Collections.emptyIterator();
  }

  /**
   * Value for use as an element of {@code NOTIFICATION_MIX} in
   * {@code NotificationGenerator}.
   */
  private static final class NotificationMixEntry {

    private NotificationMixEntry(@NotNull final SqlInfoParser.Info inNotification) {
      _notification = inNotification;
    }

    @NotNull
    private SqlInfoParser.Info getNotification() {
      return _notification;
    }

    private final SqlInfoParser.Info _notification;
  }

  /**
   * Executes a single SQL statement and counts each successful execution.
   */
  private static class JdbcSqlExecutor implements Runnable {

    @Override
    public void run() {
      try {
        executeSql();
      } catch (final RuntimeException re) {
        // Catching here keeps one failing task from going unreported, since the executor's futures
        // are never inspected.
        LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(re, "caught"), re);
      }
    }

    JdbcSqlExecutor(final long inRequestId,
                    @Nullable final String inSql,
                    @NotNull final DataSource inDataSource,
                    @NotNull final AtomicInteger inOutUpdateCounter) {
      _requestId = inRequestId;
      _sql = inSql;
      _dataSource = inDataSource;
      _updateCounter = inOutUpdateCounter;
    }

    private void executeSql() {
      // The request id is printed in hex and is the batch number, so all tasks from one batch
      // share an id.
      LogUtils.forceLogAtInfo(LOGGER, String.format("%x: started sql(%s)", _requestId, _sql));
      final long startTimeMillis = System.currentTimeMillis();
      String status;
      // A null connection makes checkNotNull throw a NullPointerException, which skips the
      // SQLException handler and is logged by run() instead. Either way the counter is not
      // incremented.
      try (final Connection connection = Preconditions.checkNotNull(_dataSource.getConnection(), "no connection");
           final PreparedStatement preparedStatement = connection.prepareStatement(_sql)) {
        preparedStatement.execute();
        final int updateNo = _updateCounter.incrementAndGet();
        status = "completed#" + updateNo;
      } catch (final SQLException e) {
        LOGGER.error(String.format("%x: failed sql(%s)", _requestId, _sql), e);
        status = "failed";
      }
      LogUtils.forceLogAtInfo(LOGGER,
          String.format("%x: %s sql(%s) elapsed(%s)", _requestId, status, _sql, System.currentTimeMillis() - startTimeMillis));
    }


    private final DataSource _dataSource;
    private final long _requestId;
    private final String _sql;
    private final AtomicInteger _updateCounter;
  }

  @NotNull
  private static DataSource getAutoDbDataSource() {
    final String adapterId =
        EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams");
    return new EciDataSourceFactory()
        .createNewDataSource(EciConfigurationHelper.getEciConfiguration().adapterProperties(adapterId), adapterId);
  }

  /*
   * N.B. There is no guard to ensure that the database used to prepopulate the table
   * referred to below is an AutoDb database. A developer should take care to never run
   * this test class against an ECS database!
   */
  private static void prepopulateTable(@NotNull final Iterator<NotificationMixEntry> inNotificationMixEntryIterator,
                                       @NotNull final DataSource inDataSource) {
    int ddlNo = 0;
    final AtomicInteger ddlCounter = new AtomicInteger(0);
    // The truncate takes number 0 and is counted like the inserts, so with n inserts the final
    // check expects 1 + n.
    new JdbcSqlExecutor(ddlNo++, String.format("truncate table %s", "TRIGGER_EVENT_STATUS"), inDataSource, ddlCounter).run();
    while (inNotificationMixEntryIterator.hasNext()) {
      final String notificationTesName = getTesNameForInfo(inNotificationMixEntryIterator.next().getNotification());
      // Entries without a target table get no row and are left out of both ddlNo and the counter.
      if (notificationTesName == null) {
        continue;
      }
      final String sql = String.format("insert into %s(%s) values('%s')",
          "TRIGGER_EVENT_STATUS", "NAME", notificationTesName);
      new JdbcSqlExecutor(ddlNo, sql, inDataSource, ddlCounter).run();
      ddlNo++;
    }
    assertEquals("prepopulate failed", ddlNo, ddlCounter.get());
  }

  @Nullable
  private static String getTesNameForInfo(@NotNull final SqlInfoParser.Info inInfo) {
    final String targetTable = inInfo.getTargetTable();
    // The row name joins the target table and the type with an underscore, and it has to match the
    // identifiers the converter produces for the updates to hit a row.
    return targetTable == null ? null : String.format("%s_%s", targetTable, inInfo.getType());
  }

  private static final Logger LOGGER = Logger.getLogger(SqlInfoToTesEntryConverterTestSuite.class);

  /**
   * The number of nodes assumed to be connected to the TRM.
   */
  private static final int N_NODES = 67;
  /**
   * The number of TES notification batches generated by the test.
   */
  private static final int N_UPDATES = 100;
  /**
   * The time allotted for all submitted update tasks to complete.
   */
  private static final int MAX_COMPLETION_WAIT_SECS = Math.max(30, 1);
  private static final String SQLSYSDATETIMEVALUEFN_ORACLE = "systimestamp";
  private static final String SQLSYSDATETIMEVALUEFN_SQLSERVER = "sysdatetime()";
}
