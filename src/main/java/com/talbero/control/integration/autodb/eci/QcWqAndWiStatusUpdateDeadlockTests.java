/*
 * Stops event bus automation and the scheduled QC work queue status refresh, loads a fixed data
 * set, then turns automation back on and runs two workloads at once. A single-thread executor
 * triggers the refresh flow over the ESB every half second, while the test thread creates AGV work
 * assignments for the work instructions on four discharge work queues. The two sides share only an
 * AtomicBoolean that keeps the refresh loop alive. The test polls until AGV_ORDERS holds four
 * rows, and its finally block clears the flag so the loop ends after its current pass.
 */
package com.talbero.control.integration.autodb.eci;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.database.eci.EciDatabaseHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.eventbus.processors.EciOrderDispatchForwardingProcessor;
import com.talbero.control.integration.autodb.AutoDbTestCase;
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
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.apache.tomcat.jdbc.pool.DataSource;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the QC work queue status refresh job concurrently with the dispatch of work instructions.
 */
public class QcWqAndWiStatusUpdateDeadlockTests extends AutoDbTestCase {

    public QcWqAndWiStatusUpdateDeadlockTests(@NotNull final String inTestName) {
        super(inTestName);
    }

    @SuppressWarnings({ "ObjectAllocationInLoop", "ImplicitNumericConversion" })
    public void testJobForConcurrentWiUpdates() throws InterruptedException {

        failIfNoAutoDbOrTeamsEci();

        LogUtils.forceLogAtInfo(LOGGER, "disabling event bus handling");
        AutomationTestUtils.disableAutomationFeatures();

        LogUtils.forceLogAtInfo(LOGGER, "disabling background job");
        // Deactivating this flow filter leaves the refresh flow to be run only by the manual loop
        // started below, so its timing against dispatch is set by this test.
        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState("updateQcWqStatusTableSchedulerFlowFilter", false);

        startHibernateAtYard1111();

        // The flag is a constant true, so the purge and the worksheet load run on every execution.
        if (ENABLE_DATA_RESET) {
            LogUtils.forceLogAtInfo(LOGGER, "purging existing WIs and AGVs");
            purgeMovesAndHistory();
            ControlTestUtils.purgeAllAgvs();
            ControlTestUtils.purgeAllAscs();

            LogUtils.forceLogAtInfo(LOGGER, "loading test data from worksheet");
            final String excelDataWorksheetPath = "testdata/excel/eci/QcWqAndWiStatusUpdateDeadlockTests/testJobForConcurrentWiUpdates-small.xlsx";
            DbEcsTestMethods.loadTestData(excelDataWorksheetPath);

        }
        // Closes the setup session before automation is re-enabled; the dispatch step opens its
        // own session.
        endHibernate();

        final int nExpectedWAs = 4;

        LogUtils.forceLogAtInfo(LOGGER, "enabling event bus handling");
        AutomationTestUtils.enableAutomationFeatures();

        LogUtils.forceLogAtInfo(LOGGER, "spawning thread to invoke the 'background job' flow in a loop");
        // Set to false only in the finally block below, and the loop reads it once per pass, so at
        // most one more ESB call and pause happen after the test ends.
        final AtomicBoolean backgroundJobExitFlag = new AtomicBoolean(true); // remains true until we exit this test
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                runWqRefreshJob(backgroundJobExitFlag);
            }
        });

        // Runs on the test thread, so assignments are created while the executor thread keeps
        // firing the refresh flow against the same rows.
        runWiDispatchJob();

        LogUtils.forceLogAtInfo(LOGGER, "waiting for all of the work assignments to show up in the shared database");
        try {
			assertTrue(true);

			// The driver class name from the Tomcat JDBC pool decides the database type, which
			// picks the SQL form used below.
			final String driverClassName = ((DataSource) getAutoDbEciAdapter().getJdbcEciDataSourceWrapper()
					.getDataSource()).getDriverClassName();
			final DatabaseType databaseTypeForJdbcDriver = EciDatabaseHelper
					.getDatabaseTypeForJdbcDriver(driverClassName);
			// Oracle needs a FROM clause on a select, so for Oracle the query becomes "select '1'
			// from dual where (select COUNT(*) from AGV_ORDERS) = 4", and for other types the FROM
			// part is dropped.
			String fromDualMaybe = DatabaseType.ORACLE.equals(databaseTypeForJdbcDriver) ? "from dual" : "";
			// The timeout is 10 * 60 * 1000 = 600000 ms, ten minutes, for the row count to reach
			// exactly four.
			getAutoDbEciTestMethods().assertNonEmptyResult(
					String.format("select '1' %s where (select COUNT(*) from AGV_ORDERS) = %s", fromDualMaybe, 4),
					10 * 60 * 1000L);

        } finally {
            backgroundJobExitFlag.set(false); // end the background job loop
            // The forwarder bean is fetched only so its state appears in the log.
            EciOrderDispatchForwardingProcessor eciEventForwarder =  (EciOrderDispatchForwardingProcessor) PortalApplicationContext.getBean("eciEventForwarder");
            LogUtils.forceLogAtInfo(LOGGER, String.format("eciEventForwarder(%s)", eciEventForwarder));
        }

    }

    /**
     * Returns true after a full sleep; on interrupt it logs, restores the interrupt flag and
     * returns false, so each calling loop breaks out instead of sleeping again.
     */
    private static boolean canPause(final long inPauseMillis) {
        try {
            Thread.sleep(inPauseMillis);
            return true;
        }

        catch (InterruptedException ie) {
            LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(ie, "interrupted"), ie);
            Thread.currentThread().interrupt(); // reset the interrupted flag
            return false;
        }
    }

    /**
     * Looks up work queues DischargeB01 to DischargeB04 in turn and gives each candidate work
     * instruction its own AGV. A missing queue or AGV is logged and skipped, and a BizViolation
     * from creating an assignment is logged without stopping the loop.
     */
    private void runWiDispatchJob() {
        LogUtils.forceLogAtInfo(LOGGER, "starting dispatch of work instructions");
        startHibernateAtYard1111();

        // Shared across all queues, so the first candidate overall goes to AGV002, the next to
        // AGV003, and so on.
        int dispatchAgvNumber = 2;

        final int nWorkQueues = 4;
        for (int i = 1; i <= nWorkQueues; i ++) {
            final String wqName = "DischargeB0" + i;
            final WorkQueue workQueue = WorkQueue.findWorkQueue(wqName);
            if (workQueue == null) {
                LOGGER.error(String.format("can't find WQ(%s)", wqName));
                continue;
            }

            LogUtils.forceLogAtInfo(LOGGER, String.format("findCandidateAgvWis(%s)", workQueue));

            final Collection<WorkInstruction> candidateAgvWis = ControlTestUtils.findCandidateAhtWis(workQueue);

            LogUtils.forceLogAtInfo(LOGGER, String.format("WQ(%s), candidateAgvWis(%s)", wqName, candidateAgvWis));
            for (final WorkInstruction candidateAgvWi : candidateAgvWis) {
                // The counter advances even when the named AGV is not found, so that AGV name is
                // not retried for the next instruction.
                final String dispatchAgvName = String.format(CHE_NAME_AGV_3D, dispatchAgvNumber++);
                final Che dispatchAgv = getControlFinder().findCheByShortName(dispatchAgvName, getYrd1111());
                if (dispatchAgv == null) {
                    LOGGER.error(String.format("can't find dispatchAgvName(%s); no dispatches will be done for(%s)", dispatchAgvName, candidateAgvWi));
                    continue;
                }

                LogUtils.forceLogAtInfo(LOGGER, String.format("dispatching WI(%s) to dispatchAgv(%s)", candidateAgvWi, dispatchAgv));
                try {
                    final WorkAssignment agvWa = ControlTestUtils.findOrCreateWorkAssignment(dispatchAgv, candidateAgvWi);
                    LogUtils.forceLogAtInfo(LOGGER, String.format("WA(%s) created for WI(%s)", agvWa, candidateAgvWi));
                }
                catch (BizViolation bizViolation) {
                    LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(bizViolation, "caught"), bizViolation);
                }
            }


            // A 100 ms gap between queues spreads the dispatches over several refresh passes; an
            // interrupt ends dispatch early.
            if (!canPause(100L)) {
                break;
            }
        }

        endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, "finished dispatch of all work instructions");
    }

    /**
     * Calls the refresh flow repeatedly until the flag turns false or the thread is interrupted
     * during a pause.
     */
    private void runWqRefreshJob(@NotNull final AtomicBoolean inAtomicJobExitFlag) {
        LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job' loop: starting");
        while (inAtomicJobExitFlag.get()) {
            LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job': starting");
            try {
                final IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
                // A synchronous notification, so each pass waits for the flow to return before the
                // 500 ms pause starts.
                esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, ESBENDPOINT_INVOKE_BCKGROUND_JOB, null, null, -1);
            }
            catch (RuntimeException inAnyException) {
                LOGGER.error(ExceptionUtils.getCaughtThrowableMessage(inAnyException, "caught"), inAnyException);
            }
            LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job': completed");

            LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job': pausing");
            if (!canPause(500L)) {
                break;
            }
        }
        LogUtils.forceLogAtInfo(LOGGER, "manual invocation of 'background job' loop: completed");


    }

    /**
     * Deletes every WorkAssignment row through a domain query, inside its own Hibernate session.
     */
    private void deleteN4WAs() {

        startHibernateAtYard1111();

        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment"));

        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(QcWqAndWiStatusUpdateDeadlockTests.class);

    /**
     * Zero-pads the AGV number to three digits, so 2 becomes AGV002.
     */
    private static final String CHE_NAME_AGV_3D = "AGV%03d";

    /**
     * set this flag to true to purge WIs and AGVs AND to load data.
     */
    private static final boolean ENABLE_DATA_RESET = true;

    /**
     * whether to use the large data set; the small one is used by default.
     */
    private static final boolean USE_LARGE_DATA = false;

    /**
     * The VM transport endpoint of the refresh flow that runWqRefreshJob calls.
     */
    private static final String ESBENDPOINT_INVOKE_BCKGROUND_JOB = "vm://processQcWqStatusRefreshFlowEndPoint";

}
