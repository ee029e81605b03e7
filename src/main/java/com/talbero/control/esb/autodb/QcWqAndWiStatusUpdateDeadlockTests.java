/*
 * Exercises concurrent writes that could deadlock. A worker thread repeatedly triggers the QC
 * work-queue status refresh flow through an ESB endpoint. Meanwhile the test thread creates work
 * assignments that pair candidate work instructions from four discharge work queues with AGVs. The
 * scheduled refresh filter is switched off first, so only the local loop drives refreshes, and
 * test data is purged and reloaded inside its own Hibernate session. The shared AtomicBoolean is
 * the only link between the two threads: it stays true while the test checks AGV_ORDERS for the
 * expected count, and it is cleared in a finally block so the refresh loop stops.
 */
package com.talbero.control.esb.autodb;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.database.eci.EciDatabaseHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.eventbus.processors.EciOrderDispatchForwardingProcessor;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests etc for qc_wq_status update deadlock probs
 * <p/>
 *
 */


public class QcWqAndWiStatusUpdateDeadlockTests extends AutoDbTestCase {


    public QcWqAndWiStatusUpdateDeadlockTests(@NotNull final String inTestName) {
        super(inTestName);
    }

    /*
     * (minimalist) replication test job
     */
    @SuppressWarnings({"BooleanVariableAlwaysNegated"})
    public void testJobForConcurrentWiUpdates() throws InterruptedException {
        // The whole test is skipped, with nothing set up, when the auto-db environment is not
        // enabled.
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }
        LogUtils.forceLogAtInfo(LOGGER, "disabling event bus handling");
        // Event-bus handling stays off while data is purged and loaded; it is turned back on only
        // after that session ends, just before dispatching starts.
        AutomationTestUtils.disableAutomationFeatures();

        /*
         disable the qc wq status refresh job: replaced with local flow invocation
         */
        LogUtils.forceLogAtInfo(LOGGER, "disabling background job");
        // The scheduled refresh is deactivated, so refresh calls come only from runWqRefreshJob,
        // whose pace is set by its 500 ms pause.
        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState("updateQcWqStatusTableSchedulerFlowFilter", false);

        // This session covers purge and load only; it is closed before the worker thread starts,
        // and dispatching opens a separate one.
        startHibernateAtYard1111();

        /*
         delete previous WIs et al
         */
        if (ENABLE_DATA_RESET) {
            LogUtils.forceLogAtInfo(LOGGER, "purging existing WIs and AGVs");
            // Moves and history are purged before the AGV and ASC equipment, and then the
            // worksheet reload repopulates the yard.
            purgeMovesAndHistory();
            ControlTestUtils.purgeAllAgvs();
            ControlTestUtils.purgeAllAscs();
        }

        /*
         import data from test worksheet file
         */
        if (ENABLE_DATA_RESET) {
            LogUtils.forceLogAtInfo(LOGGER, "loading test data from worksheet");
            String excelDataWorksheetPath =
                    "testdata/excel/eci/QcWqAndWiStatusUpdateDeadlockTests/testJobForConcurrentWiUpdates-large.xlsx";
            DbEcsTestMethods.loadTestData(excelDataWorksheetPath);
        }

        endHibernate();

        /*
         the number of WAs expected when the test is done
         */
        final int nExpectedWAs = 168;

        /*
            setup the auto-dispatch etc
         */


        LogUtils.forceLogAtInfo(LOGGER, "enabling event bus handling");
        // Re-enabled here so that the work assignments created by runWiDispatchJob flow through
        // the event bus toward the shared database checked below.
        AutomationTestUtils.enableAutomationFeatures();

        /*
            spawn a thread to periodically invoke the refresh job
         */
        LogUtils.forceLogAtInfo(LOGGER, "spawning thread to invoke the 'background job' flow in a loop");
        // True means keep looping: runWqRefreshJob runs while the flag is true, and the finally
        // block sets it false to stop the loop.
        final AtomicBoolean backgroundJobExitFlag = new AtomicBoolean(true);

        final Executor execService = Executors.newSingleThreadExecutor();
        execService.execute(new Runnable() {
            @Override
            public void run() {
                runWqRefreshJob(backgroundJobExitFlag);
            }
        });

        // Runs on the test thread while the refresh loop runs on the executor thread; these
        // overlapping updates are what the test exercises. It returns after all four queues are
        // handled.
        runWiDispatchJob();

        LogUtils.forceLogAtInfo(LOGGER, "waiting for all of the work assignments to show up in the shared database");
        try {
            assertTrue(true);

            // The raw data source is cast to BasicDataSource only to read its JDBC driver class,
            // which selects the database dialect for the query below.
            final BasicDataSource dataSource = (BasicDataSource) getAutoDbEciAdapter().getJdbcEciDataSourceWrapper().getRawDataSource();
            final String driverClassName = dataSource.getDriverClassName();
            DatabaseType databaseTypeForJdbcDriver = EciDatabaseHelper.getDatabaseTypeForJdbcDriver(driverClassName);
            // Oracle needs FROM DUAL for a table-less select, so with nExpectedWAs = 168 the query
            // becomes "select '1' from dual where (select COUNT(*) from AGV_ORDERS) = 168"; other
            // databases get an empty suffix.
            String fromDualMaybe = DatabaseType.ORACLE.equals(databaseTypeForJdbcDriver) ? "from dual" : "";

            // The row comes back only when AGV_ORDERS holds exactly 168 rows; 600000 ms (ten
            // minutes) is passed to the assertion as its limit.
            getAutoDbEciTestMethods().assertNonEmptyResult(
                    String.format("select '1' %s where (select COUNT(*) from AGV_ORDERS) = %s", fromDualMaybe, nExpectedWAs),
                    600000L);
        } finally {
            // Clearing the flag in finally stops the refresh loop even when the assertion fails;
            // the loop notices after its current refresh and pause.
            backgroundJobExitFlag.set(false);
            // The forwarder bean is looked up only to log its state at the end of the run.
            final EciOrderDispatchForwardingProcessor eciEventForwarder =
                    (EciOrderDispatchForwardingProcessor) PortalApplicationContext.getBean("eciEventForwarder");
            LogUtils.forceLogAtInfo(LOGGER, String.format("eciEventForwarder(%s)", eciEventForwarder));
        }
    }

    /**
     * Sleeps for the given time and reports whether the sleep completed. On interrupt it restores
     * the thread's interrupt status and returns false, so both loops that call it break out
     * instead of continuing.
     */
    private static boolean canPause(final long inPauseMillis) {
        try {
            //noinspection CallToThreadSleep
            Thread.sleep(inPauseMillis);
            return true;
        } catch (InterruptedException ie) {
            LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(ie, "interrupted"), ie);
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /*
         setup some dispatches: WiStatus is updated by Refresh of qc wq status data, so start generating WiStatus changes
     */

    private void runWiDispatchJob() {
        LogUtils.forceLogAtInfo(LOGGER, "starting dispatch of work instructions");

        // Dispatching needs its own session, because the setup session was closed before the
        // refresh thread started.
        startHibernateAtYard1111();

            /*
         create dispatches for work queues one through four
          */
        int dispatchAgvNumber = 2;
        // qcNum 1 to 4 yields queue names DischargeB01 to DischargeB04; a missing queue is logged
        // and skipped.
        for (int qcNum = 1; qcNum <= 4; qcNum++) {
            final String wqName = "DischargeB0" + qcNum;
            final WorkQueue workQueue = WorkQueue.findWorkQueue(wqName);
            if (workQueue == null) {
                LOGGER.error(String.format("can't find WQ(%s)", wqName));
                continue;
            }
            LogUtils.forceLogAtInfo(LOGGER, String.format("findCandidateAgvWis(%s)", workQueue));
            Collection<WorkInstruction> candidateAgvWis = ControlTestUtils.findCandidateAhtWis(workQueue);
            LogUtils.forceLogAtInfo(LOGGER, String.format("WQ(%s), candidateAgvWis(%s)", wqName, candidateAgvWis));

            for (WorkInstruction candidateAgvWi : candidateAgvWis) {
                // The AGV counter starts at 2 and advances once per candidate WI across all
                // queues, giving AGV002, AGV003 and so on. Each WI gets a distinct AGV, and the
                // number is consumed even when that AGV is not found.
                final String dispatchAgvName = String.format(CHE_NAME_AGV_3D, dispatchAgvNumber++);
                final Che dispatchAgv = getControlFinder().findCheByShortName(dispatchAgvName, getYrd1111());
                if (dispatchAgv == null) {
                    LOGGER.error(String.format("can't find dispatchAgvName(%s); no dispatches will be done for(%s)", dispatchAgvName, candidateAgvWi));
                    continue;
                }

                LogUtils.forceLogAtInfo(LOGGER, String.format("dispatching WI(%s) to dispatchAgv(%s)", candidateAgvWi, dispatchAgv));
                try {
                    // A BizViolation is logged, and the loop moves on to the next WI, so one
                    // failed assignment does not stop the run.
                    WorkAssignment agvWa = ControlTestUtils.findOrCreateWorkAssignment(dispatchAgv, candidateAgvWi);
                    LogUtils.forceLogAtInfo(LOGGER, String.format("WA(%s) created for WI(%s)", agvWa, candidateAgvWi));
                } catch (BizViolation bizViolation) {
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(bizViolation, "caught"), bizViolation);
                }
            }

            // Pauses 100 ms between queues; an interrupt ends dispatching early but still falls
            // through to endHibernate.
            if (!canPause(100L)) {
                break;
            }
        }
        endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, "finished dispatch of all work instructions");

    }

    /**
     * Loops until the flag is cleared: each pass sends one notification to the refresh endpoint,
     * then pauses 500 ms.
     */
    private void runWqRefreshJob(@NotNull final AtomicBoolean inAtomicJobExitFlag) {
        LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job' loop: starting");
        while (inAtomicJobExitFlag.get()) {
            LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job': starting");
            try {
                final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
                // RuntimeExceptions from the call are logged and swallowed, so a failing refresh,
                // such as one hit by a database deadlock, does not end the loop.
                esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL,
                        ESBENDPOINT_INVOKE_BCKGROUND_JOB, null, null, -1);

            } catch (RuntimeException inAnyException) {
                LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(inAnyException, "caught"), inAnyException);
            }
            LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job': completed");

            LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job': pausing");
            // An interrupt during the pause ends the loop at once, without waiting for the flag.
            if (!canPause(500L)) {
                break;
            }

        }
        LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job' loop: completed");
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private void deleteN4WAs() {
        startHibernateAtYard1111();

        // Deletes every WorkAssignment in its own session through a domain query with no filter.
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment"));

        endHibernate();
    }

    // -------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(QcWqAndWiStatusUpdateDeadlockTests.class);

    /**
     * Pads the AGV number to three digits: 2 formats as AGV002, 15 as AGV015.
     */
    private static final String CHE_NAME_AGV_3D = "AGV%03d";

    /*
        these configuration settings used for debug: default is for everything to be TRUE
     */
    private static final boolean ENABLE_DATA_RESET = true;
    private static final boolean USE_LARGE_DATA = true;

    /**
     * In-VM endpoint whose invocation runs the QC work-queue status refresh flow in place of the
     * disabled scheduled job.
     */
    private static final String ESBENDPOINT_INVOKE_BCKGROUND_JOB = "vm://processQcWqStatusRefreshFlowEndPoint";

}
