/*
 * Times and checks the AutoDB background job that fills WORK_INSTRUCTION_STATUS and
 * QC_WORK_QUEUE_STATUS from loaded yard data. setUp turns the job's flow filter on, purges moves
 * and history, and starts listening for WorkInstruction bus events. The test then loads a
 * worksheet, waits for the status tables to fill, and expects 1000 work instruction rows in one
 * work queue. Next it turns the flow filter off and calls the QC work queue refresh and the WI
 * lookup directly, expecting both to return nothing. tearDown stops the event listener. A
 * CodeTimer logs elapsed time at each stage.
 */
package com.talbero.control.eci.autodb;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.esb.mule.WorkInstructionStatusComponent;
import com.talbero.control.esb.util.BusEventMatcher;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Extends AutoDbTestCase for the Hibernate session helpers, the AutoDB skip check and the ECI
 * initialization check.
 */
public class PerformanceOfBackgroundJobForQcWqStatusAndWiStatusTestSuite extends AutoDbTestCase {

    public PerformanceOfBackgroundJobForQcWqStatusAndWiStatusTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    public void testJobForActivatedWq() throws BizViolation, InterruptedException {
        if (isTestSkippedBecauseAutoDbNotEnabled(LOGGER)) {
            return;
        }

        CodeTimer codeTimer = new CodeTimer(LOGGER);

        // The CodeTimer reports totals from its creation, so this pause shows up in the first
        // reported interval.
        sleep(1);
        codeTimer.reportTotalInterval("starting to load N4 data");

        //LOAD TEST DATA
        startHibernateAtYard1111();
        loadTestData();
        endHibernate();

        codeTimer.reportTotalInterval("finished loading N4 data");

        // Polls for up to 200 seconds until this query returns no rows.
        getAutoDbEciTestMethods().awaitEmptyResult("select work_queue from work_instruction_status", MAX_TEST_COMPLETION_TIME_SECS);

        codeTimer.reportTotalInterval("starting to wait for WORK_INSTRUCTION_STATUS to reflect N4 changes");

        // Waits up to 60 seconds for a bus event that matches "WorkInstruction". The result is
        // ignored, so a timeout does not fail the test but does add to the measured time.
        _futureEventBlockingQueue.poll(60, TimeUnit.SECONDS);

        codeTimer.reportTotalInterval("finished waiting for WORK_INSTRUCTION_STATUS to reflect N4 changes");

        Collection wiMaps = getAutoDbEciTestMethods().awaitNonEmptyResult("select * from WORK_INSTRUCTION_STATUS", MAX_TEST_COMPLETION_TIME_SECS);
        // The worksheet data is expected to yield exactly 1000 work instruction status rows once
        // the job has caught up.
        assertTrue("not all WI updates were reflected", wiMaps.size() == 1000);

        Collection wqNames = getAutoDbEciTestMethods().awaitNonEmptyResult("select WORK_QUEUE from QC_WORK_QUEUE_STATUS group by WORK_QUEUE", MAX_TEST_COMPLETION_TIME_SECS);

        assertEquals("unexpected number of work queues returned", 1, wqNames.size());

        codeTimer.reportTotalInterval("setting background job to 'not working'");

        //Turn the background job off
        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, false);

        codeTimer.reportTotalInterval("calling method 'processQcWqStatusRefreshFor()'");

        Collection<Map<String, Object>> qcWqList;
        String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType( "autodb", "teams");
        QcWorkQueueStatusComponent qcWorkQueueStatusComponent = new QcWorkQueueStatusComponent();
        // Called with only the adapter id. With the flow filter off, the refresh is expected to
        // return an empty collection.
        qcWqList= qcWorkQueueStatusComponent.processQcWqStatusRefreshFor(ImmutableMap.of("eciAdapterId", eciAdapterId));
        assertTrue("unexpected, non-empty result was returned from processQcWqStatusRefreshFor" , qcWqList.isEmpty());

        codeTimer.reportTotalInterval("call the method getWisEntriesToUpdateForAutoDbWqName");
        WorkInstructionStatusComponent wiComponent  = new WorkInstructionStatusComponent();
        Collection<Map<String, Object>> listOfWis;
        // Passes the single work queue found above under the key "WORKQUEUE", together with the
        // adapter id.
        listOfWis= wiComponent.getWisEntriesToUpdateForAutoDbWqName(ImmutableMap.of("eciAdapterId", eciAdapterId, "WORKQUEUE", wqNames.iterator().next()));
        assertTrue("unexpected, non-empty result was returned from getWisEntriesToUpdateForAutoDbWqName", listOfWis.isEmpty());

        codeTimer.reportTotalInterval("finish the test");
        LOGGER.debug("accessing and inspecting test data...");

        //Turn the background job back on
        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);
    }

    private void loadTestData() {
        // The test's own name fills the template. For testJobForActivatedWq the file is
        // ".../PerformanceOfBackGroundJobForQcWqStatusAndWiStatusSaTestSuite/testJobForActivatedWq.xlsx".
        DbEcsTestMethods.loadTestData(String.format(TESTDATA_WORKSHEET_FILENAME_TEMPLATE, getName()));
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // When ECI is not initialized, setup stops before touching the flow filter, the data or
        // the event bus. tearDown checks the same condition.
        if (!isEciInitialized()) {
            return;
        }


        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(FLOW_FILTER_NAME, true);

        startHibernateAtYard1111();

        // Purging inside a session at yard 1111 leaves no moves or history from earlier tests to
        // inflate the status tables.
        ControlTestUtils.purgeMovesAndHistory();

        endHibernate();

        _eventBusTestComponent = EventBusTestUtils.getTestComponent();
        // The queue is created before the component is activated, so no WorkInstruction event can
        // arrive before anyone is listening.
        _futureEventBlockingQueue = EsbTestUtils.getFutureEventBlockingQueue(_eventBusTestComponent, new BusEventMatcher("WorkInstruction"));
        _eventBusTestComponent.setActive(true);
    }

    @Override
    protected void tearDown() throws Exception {
        if (!isEciInitialized()) {
            return;
        }

        // The null check covers a setUp that failed before it assigned the component.
        if (_eventBusTestComponent!=null) {
            _eventBusTestComponent.setActive(false);
            // Clearing the callback detaches this test's queue, so later tests do not feed events
            // into it.
            _eventBusTestComponent.setEventCallback(null);
        }

        super.tearDown();
    }

    private static final Logger LOGGER = Logger.getLogger(PerformanceOfBackgroundJobForQcWqStatusAndWiStatusTestSuite.class);
    private static final String TESTDATA_WORKSHEET_FILENAME_TEMPLATE = "testdata/excel/eci/PerformanceOfBackGroundJobForQcWqStatusAndWiStatusSaTestSuite/%s.xlsx";
    private static final long MAX_TEST_COMPLETION_TIME_SECS = 200L;
    private static final String FLOW_FILTER_NAME = "updateQcWqStatusTableSchedulerFlowFilter";
    private static final String UNEXPECTED_NON_EMPTY_RESULT_WAS_RETURNED = "unexpected, non-empty result was returned";

    static {
        // Forced to DEBUG so the CodeTimer intervals and debug messages are logged whatever the
        // logging configuration says.
        LOGGER.setLevel(Level.DEBUG);
    }

    private MuleTestComponent _eventBusTestComponent;
    /**
     * Receives bus events that match "WorkInstruction" while the test component is active. Set in
     * setUp.
     */
    private BlockingQueue<IBusEvent> _futureEventBlockingQueue;
}
